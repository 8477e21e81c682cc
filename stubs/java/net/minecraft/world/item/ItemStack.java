// Stand-in for Minecraft's ItemStack: an item with its data (name and lore).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public boolean isEmpty() {
        // Only the EMPTY instance counts as empty here, while Minecraft also treats air or a count
        // of zero or less as empty.
        return this == EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : Component.literal(isEmpty() ? "Air" : "Item");
    }
}
