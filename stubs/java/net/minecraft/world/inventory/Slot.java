// Stand-in for Minecraft's Slot: one place for an item in a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public final class Slot {
    private ItemStack item = ItemStack.EMPTY;

    public ItemStack getItem() {
        return item;
    }

    public void set(ItemStack stack) {
        item = stack;
    }
}
