// Stand-in for the game's AdvancementTree: the known advancements by id.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class AdvancementTree {
    private final Map<Identifier, AdvancementNode> nodes = new LinkedHashMap<>();

    /**
     * Adds each holder without linking it; the game's tree also places it under its parent.
     */
    public void addAll(Collection<AdvancementHolder> holders) {
        for (AdvancementHolder holder : holders) nodes.put(holder.id(), new AdvancementNode(holder));
    }

    public AdvancementNode get(Identifier id) {
        return nodes.get(id);
    }

    public Collection<AdvancementNode> nodes() {
        return Collections.unmodifiableCollection(nodes.values());
    }
}
