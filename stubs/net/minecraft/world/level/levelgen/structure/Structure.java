// Stand-in for the game's Structure: an entry of the structure registry.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
