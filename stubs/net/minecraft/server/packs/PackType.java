// Stand-in for the game's PackType: data packs (server).
package net.minecraft.server.packs;

public enum PackType {
    SERVER_DATA
}
