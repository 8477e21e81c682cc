// Stand-in for Minecraft's GUI holder: the open screen and the HUD.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    public final Hud hud;
    private Screen screen;

    public Gui(Hud hud) {
        this.hud = hud;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen value) {
        screen = value;
    }
}
