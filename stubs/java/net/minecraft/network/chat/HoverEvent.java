// Stand-in for Minecraft's HoverEvent: text shown when the pointer rests on chat text.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
