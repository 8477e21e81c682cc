// Stand-in for Minecraft's ChatComponent: the chat on the HUD. Each message is laid out at the chat width and
// its lines are printed.
package net.minecraft.client.gui.components;

import java.io.PrintStream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ChatComponent {
    private final Font font;
    private final PrintStream out;
    private int added;

    public ChatComponent(Font font, PrintStream out) {
        this.font = font;
        this.out = out;
    }

    public int getWidth() {
        return 320;
    }

    public void addMessage(Component message) {
        GuiMessage line = new GuiMessage(added++, message, null, null);
        for (FormattedCharSequence visual : line.splitLines(font, getWidth())) {
            out.println("[chat] " + ChatFormatting.stripFormatting(visual.text().getString()));
        }
    }

    public void addClientSystemMessage(Component message) {
        addMessage(message);
    }
}
