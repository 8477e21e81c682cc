// Stand-in for Minecraft's TextColor: the RGB value of a legacy § colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Makes a new instance per call, unlike Minecraft, which keeps one per legacy colour.
     */
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format == null || !format.isColor() ? null : new TextColor(format.getColor(), format.name().toLowerCase());
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && color.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
