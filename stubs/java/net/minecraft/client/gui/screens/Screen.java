// Stand-in for Minecraft's Screen: a screen with a title, which it draws.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Screen {
    private final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public void render(GuiGraphicsExtractor graphics, Font font) {
        graphics.text(font, title, 8, 6, 0x404040, false);
    }
}
