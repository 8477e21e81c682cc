// Stand-in for Minecraft's window: a fixed GUI-scaled size.
package net.minecraft.client;

public final class Window {
    public int getGuiScaledWidth() {
        // The size is fixed here; Minecraft's value follows the window size and the GUI scale.
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }
}
