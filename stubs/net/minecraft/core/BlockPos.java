// Stand-in for the game's BlockPos: integer block coordinates.
package net.minecraft.core;

/**
 * Unlike the game's BlockPos, there is no equals or hashCode here, so two positions with the same
 * coordinates are not equal.
 */
public final class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
}
