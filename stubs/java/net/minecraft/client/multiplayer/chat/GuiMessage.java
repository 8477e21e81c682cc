// Stand-in for Minecraft's GuiMessage: one message in the chat, laid out into lines at the chat's width.
package net.minecraft.client.multiplayer.chat;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public record GuiMessage(int addedTime, Component content, MessageSignature signature, GuiMessageTag tag) {
    public List<FormattedCharSequence> splitLines(Font font, int width) {
        return font.getSplitter().splitLines(content, width, Style.EMPTY).stream().map(FormattedCharSequence::of).toList();
    }
}
