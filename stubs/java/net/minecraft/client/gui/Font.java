// Stand-in for Minecraft's Font: text measuring with one fixed width per character and the usual line height.
package net.minecraft.client.gui;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;

public final class Font {
    public final int lineHeight = 9;
    /**
     * Every character is 6 wide here; Minecraft's font measures each glyph.
     */
    private final StringSplitter splitter = new StringSplitter(6);

    public StringSplitter getSplitter() {
        return splitter;
    }

    public int width(String text) {
        return splitter.stringWidth(text);
    }

    public int width(FormattedText text) {
        return splitter.stringWidth(text);
    }
}
