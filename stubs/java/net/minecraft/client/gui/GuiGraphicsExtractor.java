// Stand-in for Minecraft's GuiGraphicsExtractor: collects what a frame draws. There is no renderer here: text
// that is drawn is printed as a line, and filled rectangles are dropped.
package net.minecraft.client.gui;

import java.io.PrintStream;

import org.joml.Matrix3x2fStack;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final PrintStream out;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private String label = "screen";

    public GuiGraphicsExtractor(int width, int height, PrintStream out) {
        this.width = width;
        this.height = height;
        this.out = out;
    }

    /** Names the part of the frame being drawn, printed before each line of text. */
    public void label(String value) {
        label = value;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int left, int top, int right, int bottom, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        text(font, FormattedCharSequence.of(Component.literal(text)), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        String plain = ChatFormatting.stripFormatting(text.text().getString());
        if (!plain.isBlank()) out.println("[" + label + "] " + plain);
    }
}
