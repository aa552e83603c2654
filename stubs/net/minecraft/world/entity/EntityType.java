// Stand-in for the game's EntityType: an entity kind that can create its entities; registered in the entity type registry.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<PathfinderMob> PIG = register("pig", PathfinderMob::new);
    public static final EntityType<PathfinderMob> COW = register("cow", PathfinderMob::new);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new);
    public static final EntityType<Monster> ZOMBIE = register("zombie", Monster::new);
    public static final EntityType<ZombieVillager> ZOMBIE_VILLAGER = register("zombie_villager", ZombieVillager::new);
    public static final EntityType<Monster> SKELETON = register("skeleton", Monster::new);
    public static final EntityType<Monster> CREEPER = register("creeper", Monster::new);
    public static final EntityType<Player> PLAYER = register("player", null);
    /**
     * Items have no factory in this stub, so create gives null for them, unlike the game, where
     * ITEM builds an ItemEntity.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", null);

    static {
        // These tags hold only the types listed, far fewer than the game's tags of the same names.
        BuiltInRegistries.ENTITY_TYPE.tag(Identifier.withDefaultNamespace("undead"), ZOMBIE, ZOMBIE_VILLAGER, SKELETON);
        BuiltInRegistries.ENTITY_TYPE.tag(Identifier.withDefaultNamespace("zombies"), ZOMBIE, ZOMBIE_VILLAGER);
        BuiltInRegistries.ENTITY_TYPE.tag(Identifier.withDefaultNamespace("skeletons"), SKELETON);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;

    private EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), new EntityType<>(factory));
    }

    /** A new entity of this kind, not yet added to the level; null for kinds not created this way (players, items). */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.getHolder(this);
    }

    public Component getDescription() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        String path = id.getPath().replace('_', ' ');
        // The fallback text, such as "Zombie villager" from zombie_villager, is this stub's own.
        return Component.translatableWithFallback("entity." + id.getNamespace() + "." + id.getPath(),
                Character.toUpperCase(path.charAt(0)) + path.substring(1));
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(this).toString();
    }
}
