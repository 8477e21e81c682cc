/*
 * Rewrites chat components whose plain text starts with an NPC-style tag ([NPC], [BOSS], [STATUE],
 * [MOB], [FEAR], CROWD: or the security prefix), replacing the dialogue after the speaker's colon
 * with a dictionary translation while keeping the surrounding styles. translate re-renders the
 * component, splits it on newlines and hands each line to translateSingleLine, which looks the
 * dialogue up in manager.getNpcDialogues() and rebuilds the line from slices of the source. Lines
 * without a tag go to the system-chat translator, and every tagged message finally passes through
 * translateHints. Object identity is the "unchanged" signal: helpers return their own argument
 * when nothing was translated, and callers compare with == or != to fall back to the original
 * component.
 */
package ru.telrono.translation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class NpcMessageTranslator {
    private static final String SECURITY_PREFIX = "[SECURITY] Sloth:";

    private NpcMessageTranslator() {
    }

    /**
     * Only the start after leading whitespace is tested, so callers pass text whose formatting
     * codes are already removed; a leading § code would hide the tag.
     */
    private static boolean isNpcMessage(String text) {
        String start = text.stripLeading();
        return start.startsWith("[NPC]") || start.startsWith("[BOSS]") || start.startsWith("[STATUE]")
                || start.startsWith("[MOB]") || start.startsWith("[FEAR]") || start.startsWith("CROWD:")
                || start.startsWith(SECURITY_PREFIX);
    }

    /**
     * Each visited segment is re-parsed by ManualTextFormatting.parse with its style, and every
     * later offset is computed on this rendered form, not on original.
     */
    public static Component translate(Component original, TranslationManager manager) {
        if (manager == null || !isNpcMessage(ChatFormatting.stripFormatting(original.getString()))) {
            return original;
        }
        MutableComponent rendered = Component.empty();
        original.visit((style, text) -> {
            rendered.append(ManualTextFormatting.parse(text, style));
            return Optional.empty();
        }, Style.EMPTY);
        // When translateSingleLine hands back the same object, the original component is passed on
        // instead of the re-rendered copy, so untouched messages keep their exact structure.
        if (!rendered.getString().contains("\n")) {
            Component translated = translateSingleLine(rendered, manager);
            return manager.getSystemChat().translateHints(translated == rendered ? original : translated, manager);
        }

        MutableComponent result = Component.empty();
        boolean changed = false;
        String raw = rendered.getString();
        // Each newline-separated segment is translated on its own, and each newline is copied as a
        // one-character slice so its style survives. Example "A\nB": slices [0,1), newline [1,2),
        // then [2,3); offset becomes 4 and the loop ends. A trailing "\n" produces no empty last
        // line because offset reaches the length.
        for (int offset = 0; offset < raw.length(); ) {
            int newline = raw.indexOf('\n', offset);
            int end = newline < 0 ? raw.length() : newline;
            Component line = ManualTextFormatting.slice(rendered, offset, end);
            Component translated = translateSingleLine(line, manager);
            // If no line changed by reference, the original component is returned rather than the
            // rebuilt copy.
            changed |= translated != line;
            result.append(translated);
            if (newline >= 0) result.append(ManualTextFormatting.slice(rendered, end, end + 1));
            offset = end + 1;
        }
        return manager.getSystemChat().translateHints(changed ? result : original, manager);
    }

    /**
     * The prefix is chosen in a fixed order: security first, then CROWD, [BOSS], [STATUE], [MOB],
     * [FEAR], and [NPC] as the default.
     */
    private static Component translateSingleLine(Component rendered, TranslationManager manager) {
        String text = rendered.getString();
        if (!isNpcMessage(text)) return manager.getSystemChat().translate(rendered, manager);
        boolean security = text.stripLeading().startsWith(SECURITY_PREFIX);
        boolean crowd = text.stripLeading().startsWith("CROWD:");
        String prefix = security ? SECURITY_PREFIX : crowd ? "CROWD" : text.stripLeading().startsWith("[BOSS]")
                ? "[BOSS]" : text.stripLeading().startsWith("[STATUE]") ? "[STATUE]"
                : text.stripLeading().startsWith("[MOB]") ? "[MOB]"
                : text.stripLeading().startsWith("[FEAR]") ? "[FEAR]" : "[NPC]";
        // indexOf on the unstripped text makes prefixStart include any leading whitespace; because
        // the CROWD prefix has no colon, the colon search below finds the one right after it.
        int prefixStart = text.indexOf(prefix);
        // CROWD lines are translated only when styled as expected; otherwise they are returned
        // unchanged.
        if (crowd && !hasCrowdStyling(rendered, prefixStart)) return rendered;

        int colon = text.indexOf(':', prefixStart);
        if (colon < 0) return rendered;

        // start and end trim whitespace around the dialogue and are reused as slice bounds, so the
        // padding outside them is kept from the source; a colon followed only by whitespace leaves
        // nothing to translate.
        int start = colon + 1;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        if (start == end) return rendered;

        String dialogue = text.substring(start, end);
        // Example "[NPC] Farmhand: Hi": prefixStart 0, the prefix ends at 5, the colon is at 14,
        // and the speaker is "Farmhand".
        String speaker = security ? "Security Sloth" : crowd ? "CROWD" : text.substring(prefixStart + prefix.length(), colon).strip();
        // The dictionary is consulted only when the speaker's entry declares the same tag as the
        // one seen; security lines skip this check.
        String translated = security || manager.getNpcDialogues().matchesPrefix(speaker, prefix)
                ? manager.getNpcDialogues().translate(speaker, dialogue) : null;
        // Fallback for unlisted single-word [NPC] speakers with the yellow/red/white color scheme
        if (translated == null && prefix.equals("[NPC]") && speaker.matches("[A-Za-z]{1,16}")
                && hasColorRange(rendered, prefixStart, prefixStart + 5, ChatFormatting.YELLOW)
                && hasColorRange(rendered, colon - speaker.length(), colon, ChatFormatting.RED)
                && (hasColorRange(rendered, start, start + 1, ChatFormatting.WHITE)
                || hasColorRange(rendered, start, start + 1, ChatFormatting.RED))) {
            // Every checked range must also carry no click or hover event (see hasColorRange), and
            // the dialogue is then looked up under the fixed "Three Weirdos" entry.
            translated = manager.getNpcDialogues().translate("Three Weirdos", dialogue);
        }
        // A missing translation, a blank one or one that sameText reports equal to the source
        // returns the argument itself, which callers read as "unchanged".
        if (translated == null || translated.isBlank() || TranslationManager.sameText(dialogue, translated)) return rendered;

        Component sourceDialogue = ManualTextFormatting.slice(rendered, start, end);
        Component replacement;
        // For option menus, the found translation only acts as a gate; the text actually comes
        // from the system-chat translator. The one-character "✆" plus its space gives menuStart 2,
        // and that prefix slice is put back in front. If the menu comes back as the same object,
        // the line is left as it is.
        if (dialogue.startsWith("Select an option: ") || dialogue.startsWith("✆ Select an option: ")) {
            int menuStart = dialogue.startsWith("✆ ") ? 2 : 0;
            Component menu = menuStart == 0 ? sourceDialogue
                    : ManualTextFormatting.slice(sourceDialogue, menuStart, dialogue.length());
            Component translatedMenu = manager.getSystemChat().translate(menu, manager);
            if (translatedMenu == menu) return rendered;
            replacement = menuStart == 0 ? translatedMenu
                    : ManualTextFormatting.slice(sourceDialogue, 0, menuStart).append(translatedMenu);
        } else {
            // Otherwise the translated string is laid over the source styles, then a button label
            // and the Farmhand recipe link get their source styling back.
            replacement = applyDialogueTranslation(sourceDialogue, translated);
            replacement = translateButtonLabels(sourceDialogue, replacement);
            replacement = translateWheatMinionLink(speaker, dialogue, sourceDialogue, replacement);
        }
        // The line is rebuilt as tag and speaker [0,start), the replacement, and the trailing
        // slice [end,length).
        MutableComponent result = ManualTextFormatting.slice(rendered, 0, start);
        result.append(replacement);
        result.append(ManualTextFormatting.slice(rendered, end, text.length()));
        return result;
    }

    /**
     * body is the first non-whitespace index after "CROWD:"; with nothing after it the line is
     * rejected. The five letters of CROWD must be aqua and the first body character white.
     */
    private static boolean hasCrowdStyling(Component rendered, int offset) {
        String text = rendered.getString();
        int body = offset + "CROWD:".length();
        while (body < text.length() && Character.isWhitespace(text.charAt(body))) body++;
        if (body == text.length()) return false;
        return hasColorRange(rendered, offset, offset + "CROWD".length(), ChatFormatting.AQUA)
                && hasColorRange(rendered, body, body + 1, ChatFormatting.WHITE);
    }

    /**
     * The visitor stops with false at the first segment that has no color, a different color, or a
     * click or hover event. Colors are compared by RGB value against the legacy color.
     */
    private static boolean hasColorRange(Component value, int start, int end, ChatFormatting color) {
        return ManualTextFormatting.slice(value, start, end).visit((style, text) -> style.getColor() != null
                && style.getColor().getValue() == TextColor.fromLegacyFormat(color).getValue()
                && style.getClickEvent() == null && style.getHoverEvent() == null
                ? Optional.empty() : Optional.of(false), Style.EMPTY).orElse(true);
    }

    /**
     * For each label pair, English and Russian labels must each occur exactly once (indexOf equals
     * lastIndexOf), and bracketed labels must end both texts. The first pair that qualifies
     * replaces the translated label with a literal in the style of the first non-empty source
     * segment, click events included, and returns, so at most one label is restyled.
     */
    private static Component translateButtonLabels(Component source, Component translated) {
        for (String[] labels : new String[][]{{"[CLICK]", "[НАЖМИТЕ]"}, {"[I GET IT]", "[ПОНЯТНО]"},
                {"CLICK HERE", "НАЖМИ ЗДЕСЬ"}}) {
            String from = labels[0];
            String to = labels[1];
            int sourceStart = source.getString().indexOf(from);
            int targetStart = translated.getString().indexOf(to);
            if (sourceStart < 0 || targetStart < 0 || from.startsWith("[") && !(source.getString().endsWith(from)
                    && translated.getString().endsWith(to)) || sourceStart != source.getString().lastIndexOf(from)
                    || targetStart != translated.getString().lastIndexOf(to)) {
                continue;
            }
            Component button = ManualTextFormatting.slice(source, sourceStart, sourceStart + from.length());
            Style style = button.visit((s, text) -> text.isEmpty() ? Optional.empty() : Optional.of(s),
                    Style.EMPTY).orElse(Style.EMPTY);
            MutableComponent result = ManualTextFormatting.slice(translated, 0, targetStart);
            result.append(Component.literal(to).withStyle(style));
            return result.append(ManualTextFormatting.slice(translated, targetStart + to.length(),
                    translated.getString().length()));
        }
        return translated;
    }

    /**
     * Applies only to this one Farmhand line. Click and hover events of the source "Wheat Minion"
     * segment are copied onto every segment of the translated phrase, whose other style parts
     * stay.
     */
    private static Component translateWheatMinionLink(String speaker, String dialogue, Component source,
                                                      Component translated) {
        if (!speaker.equals("Farmhand") || !dialogue.equals("Did you craft a Wheat Minion yet? Here's the recipe!")) {
            return translated;
        }
        String from = "Wheat Minion";
        String to = "Пшеничного миньона";
        int sourceStart = source.getString().indexOf(from);
        int targetStart = translated.getString().indexOf(to);
        if (sourceStart < 0 || targetStart < 0) return translated;
        MutableComponent link = ManualTextFormatting.slice(source, sourceStart, sourceStart + from.length());
        Style original = link.visit((style, text) -> text.isEmpty() ? Optional.empty() : Optional.of(style),
                Style.EMPTY).orElse(Style.EMPTY);
        MutableComponent target = ManualTextFormatting.slice(translated, targetStart, targetStart + to.length());
        MutableComponent result = ManualTextFormatting.slice(translated, 0, targetStart);
        target.visit((style, text) -> {
            result.append(Component.literal(text).withStyle(style
                    .withClickEvent(original.getClickEvent())
                    .withHoverEvent(original.getHoverEvent())));
            return Optional.empty();
        }, Style.EMPTY);
        return result.append(ManualTextFormatting.slice(translated, targetStart + to.length(),
                translated.getString().length()));
    }

    /**
     * Each distinct style is weighted by its code-point count, and the heaviest wins; ties keep
     * the first-seen style, since the map keeps insertion order and Stream.max keeps the earlier
     * element on ties. A white style with at least 2 code points then takes over. Example: 3 gray
     * and 2 white characters give white as base.
     */
    private static Component applyDialogueTranslation(Component source, String translated) {
        Map<Style, Integer> weights = new LinkedHashMap<>();
        source.visit((style, text) -> {
            weights.merge(style, text.codePointCount(0, text.length()), Integer::sum);
            return Optional.empty();
        }, Style.EMPTY);
        Style base = weights.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
                .orElse(Style.EMPTY);
        base = weights.entrySet().stream().filter(e -> e.getValue() >= 2 && e.getKey().getColor() != null
                        && e.getKey().getColor().getValue() == TextColor.fromLegacyFormat(ChatFormatting.WHITE).getValue())
                .max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(base);
        // Translations without formatting codes go to translateDialogue with the source; ones with
        // codes are parsed onto the base style.
        if (!ManualTextFormatting.hasCodes(translated)) {
            return ManualTextFormatting.translateDialogue(translated, source, base);
        }
        Component parsed = ManualTextFormatting.parse(translated, base);

        // For each symbol or private-use code point in the source, the font of its first
        // occurrence is remembered. Each such code point found in the parsed translation is split
        // into its own literal in that font, while the text around it keeps the parsed style.
        Map<Integer, FontDescription> fonts = new HashMap<>();
        source.visit((style, text) -> {
            text.codePoints().filter(NpcMessageTranslator::isSpecialGlyph)
                    .forEach(cp -> fonts.putIfAbsent(cp, style.getFont()));
            return Optional.empty();
        }, Style.EMPTY);
        if (fonts.isEmpty()) return parsed;

        MutableComponent result = Component.empty();
        parsed.visit((style, text) -> {
            int start = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                int next = i + Character.charCount(cp);
                if (fonts.containsKey(cp)) {
                    if (i > start) result.append(Component.literal(text.substring(start, i)).withStyle(style));
                    result.append(Component.literal(text.substring(i, next))
                            .withStyle(style.withFont(fonts.get(cp))));
                    start = next;
                }
                i = next;
            }
            if (start < text.length()) result.append(Component.literal(text.substring(start)).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return result;
    }

    /**
     * These are the Unicode categories So and Co, the same classes the template capture
     * \p{S}\p{Co} accepts.
     */
    private static boolean isSpecialGlyph(int cp) {
        int type = Character.getType(cp);
        return type == Character.OTHER_SYMBOL || type == Character.PRIVATE_USE;
    }
}
