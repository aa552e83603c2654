// Stand-in for the game's ServerLevel: a level of the stand-in server (a flat world; every chunk loaded).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    /** The ground height of the flat stand-in world. */
    public static final int SURFACE_Y = 64;
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess());
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** Adds the entity and fires Fabric's ENTITY_LOAD. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        if (server.modded) ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        // Always reports success, while the game returns false when it refuses an entity, for one
        // whose UUID is already in the level.
        return true;
    }

    public Iterable<Entity> getAllEntities() {
        return getEntities();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && box.intersects(e.getBoundingBox()) && filter.test(type.cast(e))) result.add(type.cast(e));
        }
        return result;
    }

    /**
     * Ignores the heightmap type and the column, so every column is 64 high here, unlike the game,
     * which reads the chunk's heightmaps.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return SURFACE_Y;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public boolean isVillage(BlockPos pos) {
        return !marksAt("village", pos).isEmpty();
    }

    public StructureManager structureManager() {
        return new StructureManager(this);
    }
}
