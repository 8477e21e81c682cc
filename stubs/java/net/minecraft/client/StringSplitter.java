// Stand-in for Minecraft's StringSplitter: measures and wraps styled text. Every character is the same width
// here (no glyph data); § codes take no room.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    public int stringWidth(String text) {
        String plain = ChatFormatting.stripFormatting(text);
        return plain.codePointCount(0, plain.length()) * charWidth;
    }

    public int stringWidth(FormattedText text) {
        return stringWidth(text.getString());
    }

    /** Splits at line breaks and wraps at the last space that keeps a line within {@code width}. */
    public List<FormattedText> splitLines(FormattedText text, int width, Style style) {
        List<Style> styles = new ArrayList<>();
        StringBuilder chars = new StringBuilder();
        text.visit((piece, value) -> {
            chars.append(value);
            for (int i = 0; i < value.length(); i++) styles.add(piece);
            return Optional.empty();
        }, style);
        List<FormattedText> lines = new ArrayList<>();
        int start = 0;
        while (start <= chars.length()) {
            int end = start;
            int space = -1;
            int used = 0;
            while (end < chars.length() && chars.charAt(end) != '\n') {
                // Each UTF-16 unit is measured on its own and counts one full character width, so
                // both halves of a surrogate pair take room here, where Minecraft's splitter steps
                // by code point and takes the width from each glyph and its style.
                int added = stringWidth(String.valueOf(chars.charAt(end)));
                if (used + added > width && end > start) break;
                if (chars.charAt(end) == ' ') space = end;
                used += added;
                end++;
            }
            boolean wrapped = end < chars.length() && chars.charAt(end) != '\n';
            if (wrapped && space > start) end = space;
            lines.add(line(chars, styles, start, end));
            if (end >= chars.length()) break;
            start = wrapped && space != end ? end : end + 1;
        }
        return lines;
    }

    private static FormattedText line(CharSequence chars, List<Style> styles, int start, int end) {
        List<FormattedText> runs = new ArrayList<>();
        int run = start;
        for (int i = start + 1; i <= end; i++) {
            if (i == end || !styles.get(i).equals(styles.get(run))) {
                runs.add(FormattedText.of(chars.subSequence(run, i).toString(), styles.get(run)));
                run = i;
            }
        }
        return FormattedText.composite(runs);
    }
}
