// Stand-in for Minecraft's Style: colour, decorations, click and hover events and font of a piece of text.
// Unset (null) properties are taken from the parent style when text is walked.
package net.minecraft.network.chat;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;

public final class Style {
    /**
     * Unlike Minecraft's Style, this stub has no insertion or shadow colour properties, so those
     * are never inherited, compared or written out.
     */
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final FontDescription font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent, FontDescription font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return strikethrough == Boolean.TRUE;
    }

    public boolean isObfuscated() {
        return obfuscated == Boolean.TRUE;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public FontDescription getFont() {
        return font != null ? font : FontDescription.DEFAULT;
    }

    public Style withColor(TextColor value) {
        return new Style(value, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    public Style withColor(ChatFormatting value) {
        return withColor(TextColor.fromLegacyFormat(value));
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    public Style withStrikethrough(Boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated, clickEvent, hoverEvent, font);
    }

    public Style withObfuscated(Boolean value) {
        return new Style(color, bold, italic, underlined, strikethrough, value, clickEvent, hoverEvent, font);
    }

    public Style withClickEvent(ClickEvent value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, value, hoverEvent, font);
    }

    public Style withHoverEvent(HoverEvent value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, value, font);
    }

    public Style withFont(FontDescription value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent,
                FontDescription.DEFAULT.equals(value) ? null : value);
    }

    /** A § code applied on top of this style: a colour sets the colour, a decoration turns it on, RESET clears all. */
    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style result = this;
        for (ChatFormatting format : formats) result = result.applyFormat(format);
        return result;
    }

    /** This style with every unset property taken from {@code parent}. */
    public Style applyTo(Style parent) {
        // The with methods here always build a new object, so a style whose properties have all
        // been unset is not EMPTY by identity, whereas Minecraft's give back EMPTY in that case;
        // the merge below returns an equal result either way.
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(pick(color, parent.color), pick(bold, parent.bold), pick(italic, parent.italic),
                pick(underlined, parent.underlined), pick(strikethrough, parent.strikethrough),
                pick(obfuscated, parent.obfuscated), pick(clickEvent, parent.clickEvent),
                pick(hoverEvent, parent.hoverEvent), pick(font, parent.font));
    }

    private static <T> T pick(T own, T inherited) {
        return own != null ? own : inherited;
    }

    /** Visits each set property by name; used to write the style out. */
    public void forEachProperty(BiConsumer<String, Object> sink) {
        if (color != null) sink.accept("color", color);
        if (bold != null) sink.accept("bold", bold);
        if (italic != null) sink.accept("italic", italic);
        if (underlined != null) sink.accept("underlined", underlined);
        if (strikethrough != null) sink.accept("strikethrough", strikethrough);
        if (obfuscated != null) sink.accept("obfuscated", obfuscated);
        if (clickEvent != null) sink.accept("click_event", clickEvent);
        if (hoverEvent != null) sink.accept("hover_event", hoverEvent);
        if (font != null) sink.accept("font", font);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Style style && Objects.equals(color, style.color)
                && Objects.equals(bold, style.bold) && Objects.equals(italic, style.italic)
                && Objects.equals(underlined, style.underlined) && Objects.equals(strikethrough, style.strikethrough)
                && Objects.equals(obfuscated, style.obfuscated) && Objects.equals(clickEvent, style.clickEvent)
                && Objects.equals(hoverEvent, style.hoverEvent) && Objects.equals(font, style.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        forEachProperty((name, value) -> text.append(text.length() > 1 ? "," : "").append(name).append('=').append(value));
        return text.append('}').toString();
    }
}
