// Stand-in for Minecraft's Item: only the tooltip context type handed to tooltip listeners.
package net.minecraft.world.item;

public final class Item {
    private Item() {
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }
}
