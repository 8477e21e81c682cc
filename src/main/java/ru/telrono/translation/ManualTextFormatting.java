package ru.telrono.translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.ObjectContents;
import net.minecraft.network.chat.contents.PlainTextContents;

public final class ManualTextFormatting {
    /**
     * Gray with every decoration explicitly off; applied over a style it forces these attributes
     * while leaving the others, such as font, untouched.
     */
    private static final Style GRAY_RESET = Style.EMPTY
        .withColor(ChatFormatting.GRAY)
        .withBold(false)
        .withItalic(false)
        .withUnderlined(false)
        .withStrikethrough(false)
        .withObfuscated(false);

    private ManualTextFormatting() {
    }

    /**
     * True for object contents or text drawn with an atlas-sprite or player-sprite font.
     */
    public static boolean isInlineGraphic(Component component) {
        FontDescription font = component.getStyle().getFont();
        return component.getContents() instanceof ObjectContents
            || font instanceof FontDescription.AtlasSprite
            || font instanceof FontDescription.PlayerSprite;
    }

    /**
     * Depth-first over siblings, so a graphic anywhere in the tree counts.
     */
    public static boolean hasInlineGraphics(Component component) {
        return isInlineGraphic(component) || component.getSiblings().stream().anyMatch(ManualTextFormatting::hasInlineGraphics);
    }

    /**
     * Jumps from one '§' to the next and stops at the first one followed by a known formatting
     * code or by 's' in either case; a '§' at the very end or before any other character does not
     * count.
     */
    public static boolean hasCodes(String text) {
        for (int i = text.indexOf('§'); i >= 0; i = text.indexOf('§', i + 1)) {
            if (formattingAt(text, i) != null || isSourceResetAt(text, i)) return true;
        }
        return false;
    }

    public static boolean hasSourceReset(String text) {
        for (int i = 0; i + 1 < text.length(); i++) if (isSourceResetAt(text, i)) return true;
        return false;
    }

    /**
     * Matches "§s" or "§S", the source-reset marker, which is not a vanilla formatting code.
     */
    private static boolean isSourceResetAt(String text, int index) {
        return text.charAt(index) == '§' && index + 1 < text.length() && Character.toLowerCase(text.charAt(index + 1)) == 's';
    }

    /**
     * Returns null for a lone trailing '§', so callers can test any index without bounds checks.
     */
    private static ChatFormatting formattingAt(String text, int index) {
        return text.charAt(index) == '§' && index + 1 < text.length() ? ChatFormatting.getByCode(Character.toLowerCase(text.charAt(index + 1))) : null;
    }

    /**
     * Gray, undecorated base that still keeps the original's other attributes.
     */
    public static MutableComponent parseLore(String text, Style original) {
        Style base = original.withColor(ChatFormatting.GRAY)
            .withBold(false).withItalic(false).withUnderlined(false).withStrikethrough(false).withObfuscated(false);
        return parse(text, base);
    }

    /**
     * Collects plain characters into a chunk and flushes it with the style in force whenever a
     * code appears. For example "§eA§lB" gives "A" yellow, then "B" yellow and bold, because the
     * bold code adds to the current style while a color code would replace it.
     */
    public static MutableComponent parse(String text, Style base) {
        MutableComponent result = Component.empty().withStyle(base);
        Style current = base;
        StringBuilder chunk = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            ChatFormatting code = formattingAt(text, i);
            boolean sourceReset = isSourceResetAt(text, i);
            if (code != null || sourceReset) {
                if (!chunk.isEmpty()) {
                    result.append(Component.literal(chunk.toString()).withStyle(current));
                    chunk.setLength(0);
                }
                // Both the reset code and "§s" go back to the caller's base, not to an empty
                // style.
                if (sourceReset) current = base;
                else if (code == ChatFormatting.RESET) current = base;
                else if (TextColor.fromLegacyFormat(code) != null) {
                    current = current.withColor(code).withBold(false).withItalic(false).withUnderlined(false).withStrikethrough(false).withObfuscated(false);
                } else current = current.applyFormat(code);
                // Also skips the code letter, so it never reaches the output.
                i++;
                continue;
            }
            // A '§' that starts no recognized code falls through here and is kept as visible text.
            chunk.append(text.charAt(i));
        }
        if (!chunk.isEmpty()) result.append(Component.literal(chunk.toString()).withStyle(current));
        return result;
    }

    private record NativeToken(int start, int end, String text) {
    }

    /**
     * Splits text into tokens that should keep their source style: single icon code points,
     * standalone Roman numerals, and signed numbers with '.' or ',' groups and an optional '%'.
     * Any other character is skipped one position at a time.
     */
    private static List<NativeToken> tokenize(String text) {
        List<NativeToken> result = new ArrayList<>();
        if (text == null || text.isEmpty()) return result;
        int index = 0;
        while (index < text.length()) {
            char value = text.charAt(index);
            int start = index;
            int cp = text.codePointAt(index);
            if (TranslationManager.isHypixelIcon(value) || Character.getType(cp) == Character.OTHER_SYMBOL || Character.getType(cp) == Character.PRIVATE_USE || value == '❣' || value == '\u24b7') {
                int end = start + Character.charCount(cp);
                result.add(new NativeToken(start, end, text.substring(start, end)));
                index = end;
                continue;
            }
            // A Roman-numeral run counts only when letters or digits bound neither side and
            // NumericTranslation accepts it; otherwise the code falls through to the number check,
            // which then skips that one letter.
            if ("IVXLCDM".indexOf(value) >= 0 && (start == 0 || !Character.isLetterOrDigit(text.charAt(start - 1)))) {
                int end = start + 1;
                while (end < text.length() && "IVXLCDM".indexOf(text.charAt(end)) >= 0) end++;
                String rank = text.substring(start, end);
                if ((end == text.length() || !Character.isLetterOrDigit(text.charAt(end))) && NumericTranslation.isRomanNumeral(rank)) {
                    result.add(new NativeToken(start, end, rank));
                    index = end;
                    continue;
                }
            }
            // A sign joins the token only when a digit follows, so "+1,250.5%" is one token while
            // "-x" moves on by one.
            if ((value == '+' || value == '-') && index + 1 < text.length() && Character.isDigit(text.charAt(index + 1))) index++;
            if (index >= text.length() || !Character.isDigit(text.charAt(index))) {
                index = start + 1;
                continue;
            }
            while (index < text.length() && Character.isDigit(text.charAt(index))) index++;
            // A separator is absorbed only when a digit follows it, so a trailing comma after a
            // number stays outside the token.
            while (index + 1 < text.length() && (text.charAt(index) == '.' || text.charAt(index) == ',') && Character.isDigit(text.charAt(index + 1))) {
                index++;
                while (index < text.length() && Character.isDigit(text.charAt(index))) index++;
            }
            if (index < text.length() && text.charAt(index) == '%') index++;
            result.add(new NativeToken(start, index, text.substring(start, index)));
        }
        return result;
    }

    /**
     * Rewrites each target number to the grouping NumericTranslation derives for the source, but
     * only when a source token has exactly that grouped text; the builder is created lazily, so
     * with no rewrite the original target string is returned.
     */
    private static String alignGroupedNumbers(String target, List<NativeToken> originals) {
        StringBuilder aligned = null;
        Matcher numbers = NumericTranslation.TARGET_NUMBER.matcher(target);
        while (numbers.find()) {
            int start = numbers.start();
            int end = numbers.end();
            if (end < target.length() && target.charAt(end) == '%') end++;
            String literal = target.substring(start, end);
            String grouped = NumericTranslation.sourceGrouping(literal);
            if (literal.equals(grouped)) continue;
            for (NativeToken from : originals) {
                if (from.text.equals(grouped)) {
                    if (aligned == null) aligned = new StringBuilder(target);
                    aligned.replace(start, end, grouped);
                    break;
                }
            }
        }
        return aligned == null ? target : aligned.toString();
    }

    public record TokenMatch(int sourceStart, int sourceEnd, int targetStart, int targetEnd) {
    }

    /**
     * Pairs target tokens with source tokens left to right: each target token takes the first
     * unused source token with equal text, or, for two single chars, the same icon identity. A
     * source token is used at most once, so a repeated target number beyond the source count stays
     * unmatched.
     */
    public static List<TokenMatch> matchStyleTokens(String source, String target) {
        List<NativeToken> originals = tokenize(source);
        if (originals.isEmpty()) return List.of();
        // Grouping is aligned only when a source token itself contains a comma.
        if (source.indexOf(',') >= 0) {
            for (NativeToken token : originals) if (token.text.indexOf(',') >= 0) {
                target = alignGroupedNumbers(target, originals);
                break;
            }
        }
        boolean[] used = new boolean[originals.size()];
        List<TokenMatch> matches = new ArrayList<>();
        for (NativeToken to : tokenize(target)) {
            for (int i = 0; i < originals.size(); i++) {
                NativeToken from = originals.get(i);
                if (!used[i] && (from.text.equals(to.text) || (from.text.length() == 1 && to.text.length() == 1
                    && TranslationManager.iconIdentity(from.text.charAt(0)) == TranslationManager.iconIdentity(to.text.charAt(0))))) {
                    used[i] = true;
                    matches.add(new TokenMatch(from.start, from.end, to.start, to.end));
                    break;
                }
            }
        }
        return matches;
    }

    /**
     * The source is rendered first and no body style or slots are given, so body and styles come
     * from the source alone.
     */
    public static MutableComponent parseSource(String text, Component source) {
        return renderTranslated(text, StyledTextLayout.rendered(source), null, List.of());
    }

    public static MutableComponent translateLabel(String text, Component source) {
        if (text.isEmpty()) return Component.empty();
        // Fast path: an unstyled, single plain-text source without surrounding whitespace and a
        // code-free translation need only the source's own style.
        if (source.getSiblings().isEmpty() && source.getContents() instanceof PlainTextContents plain
            && !hasCodes(plain.text()) && plain.text().equals(plain.text().strip()) && !hasCodes(text)) {
            return Component.literal(text).withStyle(source.getStyle());
        }
        Component rendered = StyledTextLayout.rendered(source);
        String raw = rendered.getString();
        // Bounds of the non-blank part of the source. For "  Foo " start is 2 and end is 5; for a
        // translation "Bar" both sides are kept, so the result is slice 0..2, the translated slice
        // 2..5, then slice 5..6, each padding slice in its own source style.
        int start = raw.length() - raw.stripLeading().length();
        int end = raw.stripTrailing().length();
        // Blank sources and sources without padding skip this, and padding is only borrowed on a
        // side where the translation has no whitespace of its own.
        if (start < end && (start > 0 || end < raw.length())) {
            boolean leading = start > 0 && !Character.isWhitespace(text.charAt(0));
            boolean trailing = end < raw.length() && !Character.isWhitespace(text.charAt(text.length() - 1));
            if (leading || trailing) {
                int left = leading ? start : 0;
                int right = trailing ? end : raw.length();
                return Component.empty()
                    .append(slice(rendered, 0, left))
                    .append(translatedLore(text, slice(rendered, left, right), List.of(), true))
                    .append(slice(rendered, right, raw.length()));
            }
        }
        return translatedLore(text, rendered, List.of(), true);
    }

    static MutableComponent translateDialogue(String text, Component rendered, Style body) {
        return renderTranslated(text, rendered, body, List.of());
    }

    private static MutableComponent renderTranslated(String text, Component rendered, Style body, List<TokenMatch> slots) {
        return renderWithStyles(text, rendered, body, slots, false, false);
    }

    /**
     * Manual codes only count when the text has codes but no "§s". In lore they start from gray;
     * in ability text (ability true) a reset returns to source styles instead of gray.
     */
    public static MutableComponent translatedLore(String text, Component rendered, List<TokenMatch> slots, boolean ability) {
        boolean manual = hasCodes(text) && !hasSourceReset(text);
        return renderWithStyles(text, rendered, null, slots, manual && !ability, manual && ability);
    }

    /**
     * Builds the styled translation; grayBase starts overrides from GRAY_RESET, and resetToSource
     * makes the reset code clear overrides rather than restore gray.
     */
    private static MutableComponent renderWithStyles(String text, Component rendered, Style body, List<TokenMatch> slots, boolean grayBase, boolean resetToSource) {
        if (grayBase) {
            // Style of the first non-empty chunk, falling back to the component's own style.
            Style first = rendered.visit((style, chunk) -> chunk.isEmpty() ? Optional.empty() : Optional.of(style), Style.EMPTY).orElse(rendered.getStyle());
            Style reset = GRAY_RESET.applyTo(first);
            // If every chunk equals the first style once color and decorations are replaced by
            // gray, the source holds nothing worth carrying over and a plain parse from that gray
            // style is enough.
            if (rendered.visit((style, chunk) -> !chunk.isEmpty() && style != first && !GRAY_RESET.applyTo(style).equals(reset)
                ? Optional.of(true) : Optional.empty(), Style.EMPTY).isEmpty()) return parse(text, reset);
        }
        String original = rendered.getString();
        List<Style> originalStyles = new ArrayList<>();
        // One entry per char of the rendered string, so indexes into original and originalStyles
        // line up.
        rendered.visit((style, chunk) -> {
            for (int i = 0; i < chunk.length(); i++) originalStyles.add(style);
            return Optional.empty();
        }, Style.EMPTY);
        if (body == null) {
            body = originalStyles.isEmpty() ? rendered.getStyle() : originalStyles.getFirst();
            // With no body given, the style of the first letter is used, so leading icons or
            // numbers do not set the body.
            for (int i = 0; i < original.length(); i++) if (Character.isLetter(original.charAt(i))) {
                body = originalStyles.get(i);
                break;
            }
        }
        // A uniformly styled source with no slots and no "§s" only needs the codes parsed on top
        // of it.
        if (slots.isEmpty() && originalStyles.stream().allMatch(body::equals) && !hasSourceReset(text)) {
            return grayBase ? parseLore(text, body) : parse(text, body);
        }
        // Code-free text, whose char indexes match nativeStyles and the token and slot ranges.
        String plain = parse(text, Style.EMPTY).getString();
        List<Style> nativeStyles = new ArrayList<>();
        for (int i = 0; i < plain.length(); i++) nativeStyles.add(body);
        alignStyles(original, plain, originalStyles, nativeStyles);
        for (TokenMatch match : matchStyleTokens(original, plain)) for (int j = 0; j < match.targetEnd - match.targetStart; j++) {
            nativeStyles.set(match.targetStart + j, originalStyles.get(match.sourceStart + j));
        }
        // Slots are written last, so they override both alignment and token matches.
        for (TokenMatch slot : slots) for (int j = 0; j < slot.targetEnd - slot.targetStart; j++) {
            nativeStyles.set(slot.targetStart + j, originalStyles.get(slot.sourceStart + j));
        }
        MutableComponent result = Component.empty();
        // Walks the text again with codes in place; position advances only on visible chars,
        // keeping it in step with nativeStyles.
        Style override = grayBase ? GRAY_RESET : null;
        Style previous = null;
        Style lastNative = null;
        Style lastOverride = null;
        StringBuilder chunk = new StringBuilder();
        for (int i = 0, position = 0; i < text.length(); i++) {
            ChatFormatting code = formattingAt(text, i);
            if (isSourceResetAt(text, i)) {
                override = null; i++; continue;
            }
            if (code != null) {
                // In ability text the reset clears overrides back to source styles; otherwise it
                // restores gray.
                if (code == ChatFormatting.RESET) override = resetToSource ? null : GRAY_RESET;
                else if (TextColor.fromLegacyFormat(code) != null) {
                    // A color code clears decorations; a format code adds to what is already
                    // overridden.
                    override = (override == null ? Style.EMPTY : override)
                        .withColor(code).withBold(false).withItalic(false).withUnderlined(false).withStrikethrough(false).withObfuscated(false);
                } else override = (override == null ? Style.EMPTY : override).applyFormat(code);
                i++; continue;
            }
            Style nativeStyle = nativeStyles.get(position++);
            // When both the native style and the override are the same objects as for the previous
            // char, that char's merged style is reused instead of merging again.
            Style style = override == null ? nativeStyle : nativeStyle == lastNative && override == lastOverride
                ? previous : override.applyTo(nativeStyle);
            lastNative = nativeStyle;
            lastOverride = override;
            // A chunk is flushed only when the style changes, so runs of equal style become one
            // literal.
            if (previous != null && !previous.equals(style)) {
                result.append(Component.literal(chunk.toString()).withStyle(previous));
                chunk.setLength(0);
            }
            previous = style;
            chunk.append(text.charAt(i));
        }
        if (!chunk.isEmpty()) result.append(Component.literal(chunk.toString()).withStyle(previous));
        return result;
    }

    /**
     * Index of the next '(', ')', '[' or ']' at or after start, or the text length if none.
     */
    private static int skipToBracket(String text, int start) {
        while (start < text.length() && "()[]".indexOf(text.charAt(start)) < 0) start++;
        return start;
    }

    /**
     * If source and target hold the same sequence of bracket chars, styles are copied segment by
     * segment between brackets and each bracket takes its source style; otherwise only the common
     * prefix and suffix of the whole strings are copied.
     */
    private static void alignStyles(String source, String target, List<Style> sourceStyles, List<Style> targetStyles) {
        int sourceStart = 0, targetStart = 0, sourceEnd, targetEnd;
        while (true) {
            sourceEnd = skipToBracket(source, sourceStart);
            targetEnd = skipToBracket(target, targetStart);
            // Stops at the first pair of differing brackets or when either string runs out of
            // brackets.
            if (sourceEnd == source.length() || targetEnd == target.length() || source.charAt(sourceEnd) != target.charAt(targetEnd)) break;
            sourceStart = sourceEnd + 1;
            targetStart = targetEnd + 1;
        }
        // Brackets matched only if both strings ran out together.
        if (sourceEnd != source.length() || targetEnd != target.length()) {
            copyMatchingStyleRun(source, 0, source.length(), target, 0, target.length(), sourceStyles, targetStyles);
            return;
        }
        boolean bracketed = sourceStart != 0;
        sourceStart = 0;
        targetStart = 0;
        while (true) {
            int sourceNext = skipToBracket(source, sourceStart);
            int targetNext = skipToBracket(target, targetStart);
            // If all letters in a source segment share one style, the whole target segment takes
            // it, so a translated word inside "[...]" keeps that style even with no char in
            // common; mixed styles or no letters leave the body.
            if (bracketed) {
                Style field = null;
                for (int i = sourceStart; i < sourceNext; i++) if (Character.isLetter(source.charAt(i))) {
                    if (field != null && !field.equals(sourceStyles.get(i))) {
                        field = null;
                        break;
                    }
                    field = sourceStyles.get(i);
                }
                if (field != null) {
                    Collections.fill(targetStyles.subList(targetStart, targetNext), field);
                }
            }
            copyMatchingStyleRun(source, sourceStart, sourceNext, target, targetStart, targetNext, sourceStyles, targetStyles);
            if (sourceNext == source.length()) return;
            targetStyles.set(targetNext, sourceStyles.get(sourceNext));
            sourceStart = sourceNext + 1;
            targetStart = targetNext + 1;
        }
    }

    /**
     * Copies styles for the chars the ranges share at the start, then for those they share at the
     * end. For source "+50 Health" and target "+50 Zdorovye", the four chars "+50 " take their
     * source styles; the suffix pass then stops at the first differing char.
     */
    private static void copyMatchingStyleRun(String source, int sourceStart, int sourceEnd, String target, int targetStart, int targetEnd, List<Style> sourceStyles, List<Style> targetStyles) {
        while (sourceStart < sourceEnd && targetStart < targetEnd && source.charAt(sourceStart) == target.charAt(targetStart)) {
            targetStyles.set(targetStart++, sourceStyles.get(sourceStart++));
        }
        // Bounded by the advanced starts, so the suffix pass never rewrites chars the prefix pass
        // handled.
        while (sourceStart < sourceEnd && targetStart < targetEnd && source.charAt(sourceEnd - 1) == target.charAt(targetEnd - 1)) {
            targetStyles.set(--targetEnd, sourceStyles.get(--sourceEnd));
        }
    }

    /**
     * Renders the translation over the unstyled source, then writes each non-empty chunk back as
     * legacy codes: "§r", the ChatFormatting whose color equals the chunk's color, then one code
     * per active decoration. A color with no matching constant is left out.
     */
    public static String sourceLegacy(String translation, String source) {
        StringBuilder result = new StringBuilder();
        parseSource(translation, Component.literal(source)).visit((style, text) -> {
            if (text.isEmpty()) return Optional.empty();
            result.append("§r");
            for (ChatFormatting code : ChatFormatting.values()) {
                if (style.getColor() != null && style.getColor().equals(TextColor.fromLegacyFormat(code))) {
                    result.append(code); break;
                }
            }
            if (style.isBold()) result.append("§l");
            if (style.isItalic()) result.append("§o");
            if (style.isUnderlined()) result.append("§n");
            if (style.isStrikethrough()) result.append("§m");
            if (style.isObfuscated()) result.append("§k");
            result.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return result.toString();
    }

    /**
     * Copies chars start to end, exclusive, of the visible text with their styles. For chunks "ab"
     * red and "cde" blue, slice 1..3 gives "b" red and "c" blue; ranges outside the text give an
     * empty component.
     */
    public static MutableComponent slice(Component formatted, int start, int end) {
        MutableComponent result = Component.empty();
        // One-element array so the lambda can advance the running offset of the chunk being
        // visited.
        int[] offset = {0};
        formatted.visit((style, text) -> {
            int from = Math.max(0, start - offset[0]);
            int to = Math.min(text.length(), end - offset[0]);
            if (from < to) result.append(Component.literal(text.substring(from, to)).withStyle(style));
            offset[0] += text.length();
            return Optional.empty();
        }, Style.EMPTY);
        return result;
    }
}
