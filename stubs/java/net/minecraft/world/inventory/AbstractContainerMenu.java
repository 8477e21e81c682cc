// Stand-in for Minecraft's AbstractContainerMenu: a menu's slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    private final List<Slot> slots = new ArrayList<>();

    /**
     * Creates all slots up front, unlike Minecraft.
     */
    protected AbstractContainerMenu(int size) {
        for (int i = 0; i < size; i++) slots.add(new Slot());
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }
}
