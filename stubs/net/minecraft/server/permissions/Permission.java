// Stand-in for the game's Permission: a right.
package net.minecraft.server.permissions;

public record Permission() {
}
