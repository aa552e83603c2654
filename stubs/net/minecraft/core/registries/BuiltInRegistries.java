// Stand-in for the game's built-in registries: items, entity types and villager professions and types.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final DefaultedMappedRegistry<Item> ITEM = new DefaultedMappedRegistry<>("minecraft:air", Registries.ITEM);
    public static final DefaultedMappedRegistry<EntityType<?>> ENTITY_TYPE = new DefaultedMappedRegistry<>("minecraft:pig", Registries.ENTITY_TYPE);
    public static final DefaultedMappedRegistry<VillagerProfession> VILLAGER_PROFESSION = new DefaultedMappedRegistry<>("minecraft:none", Registries.VILLAGER_PROFESSION);
    public static final DefaultedMappedRegistry<VillagerType> VILLAGER_TYPE = new DefaultedMappedRegistry<>("minecraft:plains", Registries.VILLAGER_TYPE);

    static {
        for (String name : new String[]{"none", "armorer", "butcher", "cartographer", "cleric", "farmer", "fisherman",
                "fletcher", "leatherworker", "librarian", "mason", "nitwit", "shepherd", "toolsmith", "weaponsmith"}) {
            VILLAGER_PROFESSION.register(Identifier.withDefaultNamespace(name), new VillagerProfession());
        }
        for (String name : new String[]{"plains", "desert", "jungle", "savanna", "snow", "swamp", "taiga"}) {
            VILLAGER_TYPE.register(Identifier.withDefaultNamespace(name), new VillagerType());
        }
        // Loading these classes fills the item and entity type registries.
        Object item = Items.AIR;
        Object entityType = EntityType.PIG;
    }

    private BuiltInRegistries() {
    }
}
