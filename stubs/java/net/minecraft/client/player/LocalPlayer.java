// Stand-in for Minecraft's LocalPlayer: present while the client is in a world, holding the item in hand.
package net.minecraft.client.player;

import net.minecraft.world.item.ItemStack;

public final class LocalPlayer {
    private ItemStack mainHand = ItemStack.EMPTY;

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public void setMainHandItem(ItemStack stack) {
        mainHand = stack;
    }
}
