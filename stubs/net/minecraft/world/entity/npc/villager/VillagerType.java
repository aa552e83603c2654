// Stand-in for the game's VillagerType: an entry of the villager type registry.
package net.minecraft.world.entity.npc.villager;

public class VillagerType {
}
