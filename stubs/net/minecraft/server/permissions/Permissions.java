// Stand-in for the game's Permissions: the gamemaster (operator) right the mod checks.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission();

    private Permissions() {
    }
}
