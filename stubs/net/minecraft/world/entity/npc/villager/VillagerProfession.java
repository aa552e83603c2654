// Stand-in for the game's VillagerProfession: an entry of the profession registry.
package net.minecraft.world.entity.npc.villager;

public class VillagerProfession {
}
