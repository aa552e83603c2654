// Stand-in for the game's Item: an item kind; toString gives its registry id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The game's Item is built from an Item.Properties object, but here the constructor takes only the
 * max stack size.
 */
public class Item {
    private final int maxStackSize;

    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public Component getName(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        String[] words = id.getPath().split("_");
        StringBuilder name = new StringBuilder();
        for (String w : words) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        // The game's name is a plain translatable key, but this stub adds a fallback built from
        // the id path, so oak_sapling reads Oak Sapling.
        return Component.translatableWithFallback("item." + id.getNamespace() + "." + id.getPath(), name.toString());
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }
}
