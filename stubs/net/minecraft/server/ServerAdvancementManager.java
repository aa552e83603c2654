// Stand-in for the game's ServerAdvancementManager: the server's advancements by id.
package net.minecraft.server;

import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private final AdvancementTree tree = new AdvancementTree();

    public AdvancementHolder get(Identifier id) {
        AdvancementNode node = tree.get(id);
        return node == null ? null : node.holder();
    }

    /**
     * The game's manager fills its tree only from datapacks on reload.
     */
    public void add(AdvancementHolder holder) {
        tree.addAll(List.of(holder));
    }

    public AdvancementTree tree() {
        return tree;
    }
}
