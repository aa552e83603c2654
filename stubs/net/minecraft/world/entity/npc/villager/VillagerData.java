// Stand-in for the game's VillagerData: immutable type, profession and level.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * The game's VillagerData raises any level below 1 to 1, but this stub keeps whatever level it is
 * given, so withLevel(0) gives level 0.
 */
public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {
    public static VillagerData initial() {
        return new VillagerData(
                BuiltInRegistries.VILLAGER_TYPE.wrapAsHolder(BuiltInRegistries.VILLAGER_TYPE.getValue(Identifier.withDefaultNamespace("plains"))),
                BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(BuiltInRegistries.VILLAGER_PROFESSION.getValue(Identifier.withDefaultNamespace("none"))),
                1);
    }

    public VillagerData withType(Holder<VillagerType> newType) { return new VillagerData(newType, profession, level); }
    public VillagerData withProfession(Holder<VillagerProfession> newProfession) { return new VillagerData(type, newProfession, level); }
    public VillagerData withLevel(int newLevel) { return new VillagerData(type, profession, newLevel); }
}
