// Stand-in for Minecraft's AbstractContainerScreen: a screen showing a menu's slots; it draws its title and the
// player inventory's label.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    private final T menu;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, Font font) {
        super.render(graphics, font);
        graphics.text(font, "Inventory", 8, 72, 0x404040, false);
    }
}
