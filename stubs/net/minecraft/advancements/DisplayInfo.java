// Stand-in for the game's DisplayInfo: an advancement's icon, title and description.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStackTemplate;

public class DisplayInfo {
    private final ItemStackTemplate icon;
    private final Component title;
    private final Component description;

    public DisplayInfo(ItemStackTemplate icon, Component title, Component description) {
        this.icon = icon;
        this.title = title;
        this.description = description;
    }

    public ItemStackTemplate getIcon() { return icon; }
    public Component getTitle() { return title; }
    public Component getDescription() { return description; }
}
