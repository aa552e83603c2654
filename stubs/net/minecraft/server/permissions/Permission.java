// Stand-in for the game's Permission: a named right.
package net.minecraft.server.permissions;

public record Permission(String name) {
}
