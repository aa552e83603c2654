// Stand-in for the game's ClientAdvancements: the advancement tree the client was sent.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.resources.Identifier;

public class ClientAdvancements {
    private final AdvancementTree tree;

    public ClientAdvancements(AdvancementTree tree) { this.tree = tree; }

    public AdvancementHolder get(Identifier id) {
        AdvancementNode node = tree.get(id);
        return node == null ? null : node.holder();
    }

    public AdvancementTree getTree() { return tree; }
}
