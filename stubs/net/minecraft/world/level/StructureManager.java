// Stand-in for the game's StructureManager: the structures whose marked boxes hold a position.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

public class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Map<Structure, LongSet> result = new LinkedHashMap<>();
        for (Level.Mark mark : level.marksAt("structure", pos)) {
            Structure structure = registry.getValue(mark.id());
            // The game lists the chunks holding each structure's start, but here the set holds
            // only the queried position's own chunk, packed as ChunkPos packs it, with x in the
            // low 32 bits.
            if (structure != null) result.put(structure, new LongOpenHashSet(new long[]{(pos.getX() >> 4) & 0xFFFFFFFFL | ((long) (pos.getZ() >> 4) << 32)}));
        }
        return result;
    }
}
