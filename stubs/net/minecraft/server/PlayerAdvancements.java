// Stand-in for the game's PlayerAdvancements: one player's advancement progress.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;

public class PlayerAdvancements {
    private final Map<Identifier, AdvancementProgress> progress = new LinkedHashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder.id(), id -> new AdvancementProgress());
    }

    /**
     * The whole advancement is granted at once here, while the game's award grants one named
     * criterion.
     */
    public void award(AdvancementHolder holder) {
        getOrStartProgress(holder).grant();
    }

    public Map<Identifier, AdvancementProgress> all() {
        return progress;
    }
}
