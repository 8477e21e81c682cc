// Stand-in for Minecraft's GuiMessageTag: the marker beside a chat line, with an optional icon.
package net.minecraft.client.multiplayer.chat;

/**
 * The text is a String and there is no log tag here; Minecraft's tag holds a Component and a log
 * tag.
 */
public record GuiMessageTag(int indicatorColor, Icon icon, String text) {
    public static final class Icon {
        public final int width;

        public Icon(int width) {
            this.width = width;
        }
    }
}
