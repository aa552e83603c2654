// Stand-in for the game's item stack template (an advancement icon): makes a fresh stack.
package net.minecraft.world.item;

public record ItemStackTemplate(Item item, int count) {
    public ItemStack create() {
        return new ItemStack(item, count);
    }
}
