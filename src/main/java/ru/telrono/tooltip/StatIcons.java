/*
 * Adds an icon glyph right after the numeric value of a tooltip stat row such as "Strength: +50",
 * keeping the line's styling. Colour codes are stripped before matching, and the label is
 * lowercased and looked up in a fixed table. decorate then splits the rendered line at the end of
 * the value and inserts the icon between the halves. isStatRow is a looser test that needs only a
 * known label before the first colon, with no check of the value.
 */
package ru.telrono.tooltip;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import ru.telrono.translation.ManualTextFormatting;
import ru.telrono.translation.MenuTranslations;
import ru.telrono.translation.StyledTextLayout;

final class StatIcons {
    /**
     * Keys are lowercased labels, and aliases share a glyph, for example "crit damage" and
     * "critical damage".
     */
    private static final Map<String, String> ICONS = Map.ofEntries(
            Map.entry("damage", "\ue050"), Map.entry("strength", "\ue00d"), Map.entry("crit damage", "\ue007"),
            Map.entry("critical damage", "\ue007"), Map.entry("crit chance", "\ue02c"),
            Map.entry("critical chance", "\ue02c"), Map.entry("attack speed", "\ue001"),
            Map.entry("bonus attack speed", "\ue001"), Map.entry("intelligence", "\ue003"),
            Map.entry("health", "\ue010"), Map.entry("defense", "\ue008"),
            Map.entry("true defense", "\ue027"), Map.entry("speed", "\ue022"), Map.entry("ferocity", "\ue00b"),
            Map.entry("vitality", "\ue028"), Map.entry("mining speed", "\ue015"),
            Map.entry("mining fortune", "\ue053"), Map.entry("farming fortune", "\ue051"),
            Map.entry("foraging fortune", "\ue054"), Map.entry("rift damage", "\ue01e"),
            Map.entry("gemstone fortune", "\ue053"), Map.entry("pristine", "\u2727"),
            Map.entry("mining wisdom", "☯"), Map.entry("farming wisdom", "☯"),
            Map.entry("foraging wisdom", "☯"), Map.entry("combat wisdom", "☯"),
            Map.entry("fishing wisdom", "☯"), Map.entry("enchanting wisdom", "☯"),
            Map.entry("alchemy wisdom", "☯"));
    /**
     * Accepts an optional sign, comma groups of exactly three digits, a decimal part and a
     * trailing percent, so "+1,250.5%" matches.
     */
    private static final String NUMBER = "[+-]?[0-9]+(?:,[0-9]{3})*(?:\\.[0-9]+)?%?";
    /**
     * Group 1 is the label and group 2 the first number, and any run of parenthesised or bracketed
     * numbers may follow; "Damage: +120 (+20) [+5]" yields label "Damage" and value "+120".
     */
    private static final Pattern STAT = Pattern.compile(
            "^\\s*([A-Za-z ]+):\\s*(" + NUMBER + ")(?:\\s+(?:\\(" + NUMBER
                    + "\\)|\\[" + NUMBER + "\\]))*\\s*$");
    /**
     * Legacy section-sign colour and format codes, removed so they cannot split labels or numbers.
     */
    private static final Pattern LEGACY = Pattern.compile("§[0-9a-fk-or]",
            Pattern.CASE_INSENSITIVE);

    private StatIcons() {
    }

    static boolean isStatRow(Component line) {
        String text = LEGACY.matcher(line.getString()).replaceAll("");
        int labelEnd = text.indexOf(':');
        // A colon at index 0 or no colon at all gives false.
        return labelEnd > 0 && ICONS.containsKey(
                text.substring(0, labelEnd).strip().toLowerCase(Locale.ROOT));
    }

    static Component decorate(Component line) {
        // Lines with opaque contents or inline graphics are returned untouched.
        if (MenuTranslations.hasOpaqueContents(line) || ManualTextFormatting.hasInlineGraphics(line)) {
            return line;
        }
        String text = LEGACY.matcher(line.getString()).replaceAll("");
        Matcher matcher = STAT.matcher(text);
        if (!matcher.matches()) {
            return line;
        }
        String icon = ICONS.get(matcher.group(1).trim().toLowerCase(Locale.ROOT));
        if (icon == null) {
            return line;
        }
        // Match offsets from the code-stripped string are used as character positions in this
        // rendered component.
        Component logical = StyledTextLayout.rendered(line);
        // For "Strength: +50" the value spans 10 to 13, so the icon style comes from the slice 12
        // to 13, the "0".
        int valueEnd = matcher.end(2);
        // The icon takes the style of the last character of the value
        Style iconStyle = ManualTextFormatting.slice(logical, valueEnd - 1, valueEnd)
                .visit((style, ignored) -> Optional.of(style), Style.EMPTY)
                .orElse(line.getStyle());
        // Head through the value, then the icon, then the rest up to the stripped text length,
        // wrapped in the line's own style.
        return Component.empty()
                .withStyle(line.getStyle())
                .append(ManualTextFormatting.slice(logical, 0, valueEnd))
                .append(Component.literal(icon).withStyle(iconStyle))
                .append(ManualTextFormatting.slice(logical, valueEnd, text.length()));
    }
}
