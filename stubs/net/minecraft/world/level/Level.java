// Stand-in for the game's Level: one dimension with its entities, game time, and boxes marked as biome, structure or village.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    /** A box of this level marked as a biome, a structure or a village (kind "biome", "structure" or "village"). */
    public record Mark(String kind, Identifier id, AABB box) {
    }

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private long gameTime;
    protected final List<Entity> entities = new ArrayList<>();
    public final List<Mark> marks = new ArrayList<>();

    public Level(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }
    public MinecraftServer getServer() { return null; }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    /**
     * This gives true even for an entity already in the list, whereas the game's server level
     * turns down an entity whose UUID it already holds.
     */
    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != null && entity.level() != this) entity.level().removeEntity(entity);
        entity.setLevel(this);
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Mark> marksAt(String kind, BlockPos pos) {
        List<Mark> found = new ArrayList<>();
        for (Mark m : marks) {
            if (m.kind().equals(kind) && m.box().contains(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) found.add(m);
        }
        return found;
    }

    /** The last biome box marked at the position, else the dimension's plain biome. */
    public Holder<Biome> getBiome(BlockPos pos) {
        List<Mark> found = marksAt("biome", pos);
        // The game reads the biome from the generated chunk, but here it comes only from marked
        // boxes, where the last one added wins, or else a fixed biome per dimension, such as
        // nether_wastes for the_nether.
        Identifier id = !found.isEmpty() ? found.getLast().id() : Identifier.withDefaultNamespace(switch (dimension.identifier().getPath()) {
            case "the_nether" -> "nether_wastes";
            case "the_end" -> "the_end";
            default -> "plains";
        });
        Registry<Biome> biomes = registryAccess.lookupOrThrow(Registries.BIOME);
        return biomes.wrapAsHolder(biomes.getValue(id));
    }
}
