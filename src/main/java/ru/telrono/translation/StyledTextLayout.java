/*
 * Layout helpers for styled components: resolving § codes into styles, trimming, splitting at
 * newlines, wrapping to a width with StringSplitter, and centering. Trim and wrap return a text
 * unchanged when whitespace in it is underlined or struck through, and wrap does the same for
 * non-text contents, because cutting such text would change what is drawn.
 */
package ru.telrono.translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class StyledTextLayout
{
    private StyledTextLayout()
    {
    }

    /**
     * Checks the piece's own style first, then parses any § codes so that formatting turned on
     * inside the string is also seen.
     */
    public static boolean hasVisibleWhitespace(Component source)
    {
        return source.visit((style, text) -> {
            if ((style.isStrikethrough() || style.isUnderlined()) && text.chars().anyMatch(Character::isWhitespace)) {
                return Optional.of(true);
            }

            if (text.indexOf('§') < 0) {
                return Optional.empty();
            }

            Component parsed = ManualTextFormatting.parse(text, style);

            return parsed.visit((resolved, chunk) -> !resolved.isStrikethrough() && !resolved.isUnderlined() || !chunk.chars().anyMatch(Character::isWhitespace) ? Optional.empty() : Optional.of(true), Style.EMPTY);
        }, Style.EMPTY).orElse(false);
    }

    public static Component rendered(Component source)
    {
        MutableComponent result = Component.empty();

        source.visit((style, text) -> {
            result.append(ManualTextFormatting.parse(text, style));
            return Optional.empty();
        }, Style.EMPTY);

        return result;
    }

    /**
     * Counts whitespace at both ends of the plain string and slices that many characters off,
     * keeping the styles of the rest.
     */
    public static Component trim(Component text)
    {
        if (hasVisibleWhitespace(text)) {
            return text;
        }

        String value = text.getString();
        int start = 0;
        int end = value.length();

        while (start < end && Character.isWhitespace(value.charAt(start))) {
            start++;
        }

        while (end > start && Character.isWhitespace(value.charAt(end - 1))) {
            end--;
        }

        return ManualTextFormatting.slice(text, start, end);
    }

    public static List<Component> wrap(Component text, StringSplitter splitter, int width)
    {
        return wrap(text, splitter, width, false);
    }

    public static List<Component> wrap(Component text, StringSplitter splitter, int width, boolean preservePadding)
    {
        if (MenuTranslations.hasOpaqueContents(text) || hasVisibleWhitespace(text)) {
            return List.of(text);
        }

        List<Component> result = new ArrayList<>();

        // The width is clamped to at least 1, and each visual line is rebuilt from literal pieces.
        List<FormattedText> visual = splitter.splitLines(text, Math.max(1, width), Style.EMPTY);

        for (FormattedText line : visual) {
            MutableComponent component = Component.empty();

            line.visit((style, value) -> {
                component.append(Component.literal(value).withStyle(style));
                return Optional.empty();
            }, Style.EMPTY);

            if (preservePadding) {
                String raw = component.getString();

                // keep leading space on the first line and trailing space on the last one
                int start = result.isEmpty() ? 0 : raw.length() - raw.stripLeading().length();
                // With three visual lines, the first keeps its leading space, the last keeps its
                // trailing space, and the middle line loses both.
                int end = result.size() + 1 == visual.size() ? raw.length() : raw.stripTrailing().length();

                result.add(start == 0 && end == raw.length() ? component : ManualTextFormatting.slice(component, start, end));
            } else {
                result.add(trim(component));
            }
        }

        // When the splitter returns no lines, callers still get a single empty line.
        return result.isEmpty() ? List.of(Component.empty()) : result;
    }

    public static boolean hasLineBreak(Component text)
    {
        return text.visit(value -> value.indexOf('\n') >= 0 ? Optional.of(true) : Optional.empty()).orElse(false);
    }

    /**
     * Each '\n' ends a slice and is dropped, so "a\n\nb" gives "a", "" and "b", and a trailing
     * newline gives a final empty line.
     */
    public static List<Component> logicalLines(Component text)
    {
        String plain = text.getString();

        if (plain.indexOf('\n') < 0) {
            return List.of(text);
        }

        List<Component> result = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= plain.length(); i++) {
            if (i == plain.length() || plain.charAt(i) == '\n') {
                result.add(ManualTextFormatting.slice(text, start, i));
                start = i + 1;
            }
        }
        return result;
    }

    /**
     * The width loses 2 as a margin. Padding is (safeWidth - lineWidth) / (2 × space width),
     * rounded down: with a width of 100, a line of 60 and a space of 4, that is 5 spaces. A space
     * width of zero gives no padding.
     */
    public static List<Component> centered(Component text, StringSplitter splitter, int width)
    {
        int safeWidth = Math.max(1, width - 2);
        float space = splitter.stringWidth(Component.literal(" "));

        return wrap(trim(text), splitter, safeWidth).stream().<Component>map(line -> {
            int padding = space <= 0.0F ? 0 : Math.max(0, (int) ((safeWidth - splitter.stringWidth(line)) / (2.0F * space)));

            return Component.empty().append(" ".repeat(padding)).append(line);
        }).toList();
    }
}
