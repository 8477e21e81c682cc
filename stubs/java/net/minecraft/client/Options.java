// Stand-in for Minecraft's Options: only the text background colour is read.
package net.minecraft.client;

public final class Options {
    public int getBackgroundColor(float opacity) {
        return Math.round(opacity * 255) << 24;
    }
}
