// Stand-in for the game's DisplayInfo: an advancement's icon and title.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStackTemplate;

public class DisplayInfo {
    private final ItemStackTemplate icon;
    private final Component title;

    /**
     * Drops the description, which the game's DisplayInfo keeps.
     */
    public DisplayInfo(ItemStackTemplate icon, Component title, Component description) {
        this.icon = icon;
        this.title = title;
    }

    public ItemStackTemplate getIcon() { return icon; }
    public Component getTitle() { return title; }
}
