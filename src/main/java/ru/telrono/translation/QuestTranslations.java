/*
 * Translates quest and objective text through a dictionary loaded once at construction, with exact
 * entries keyed by normalized source text and, for keys that contain variables, numeric templates
 * tried in the dictionary's iteration order. line() resolves a single string, and component() uses
 * it to rewrite a styled chat component. component() flattens the component, trims its outer
 * whitespace, splits off an optional "Objective:" or "Quest:" header and, if needed, a trailing
 * progress counter. It then rebuilds the text, keeping the untranslated pieces as slices of the
 * original with their styles.
 */
package ru.telrono.translation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;

public final class QuestTranslations {
    private static final Pattern HEADER = Pattern.compile("(?i)^(Objective:|Quest:)\\s*");
    private static final Pattern COUNTER = Pattern.compile("\\s+(?:\\([0-9,]+\\s*/\\s*[0-9,]+\\)|[0-9,]+\\s*/\\s*[0-9,]+)\\s*$");

    private final Map<String, String> exact;
    private final List<NumericTranslation> numeric;

    public QuestTranslations(Map<String, String> dictionary) {
        Map<String, String> indexed = new LinkedHashMap<>();
        List<NumericTranslation> templates = new ArrayList<>();
        dictionary.forEach((key, value) -> {
            // Keys starting with an underscore and blank values are dropped from both the exact
            // and the template lookup.
            if (key.startsWith("_") || value.isBlank()) return;
            indexed.put(TranslationManager.normalize(key), value);
            // A template key is also put in the exact map, so a source equal to the template text
            // itself matches exactly first.
            if (NumericTranslation.hasVariables(key)) templates.add(new NumericTranslation(key, value));
        });
        this.exact = Map.copyOf(indexed);
        this.numeric = List.copyOf(templates);
    }

    public String line(String source) {
        String normalized = TranslationManager.normalize(source);
        String value = this.exact.get(normalized);
        if (value != null) return value;
        for (NumericTranslation template : this.numeric) {
            NumericTranslation.Match match = template.match(normalized, false);
            if (match != null) return match.translation();
        }
        // Retries without a single trailing period: "Done." with no entry looks up "Done". A text
        // ending in ".." is excluded, and the stripped text cannot end in "." again, so this
        // recursion goes at most one level deep.
        if (normalized.endsWith(".") && !normalized.endsWith("..")) {
            value = line(normalized.substring(0, normalized.length() - 1));
            if (value != null) {
                String visible = ManualTextFormatting.parse(value, Style.EMPTY).getString();
                // The punctuation test runs on the visible text after formatting is parsed, so a
                // translation already ending in "!" is kept as is, and "Done" becomes "Done.".
                return visible.matches("(?s).*[.!?]$") ? value : value + ".";
            }
        }
        return null;
    }

    public Component component(Component original) {
        // Every template key is also in the exact map, so an empty exact map means nothing can
        // match.
        if (this.exact.isEmpty() || !isPlainTextOnly(original)) return original;
        MutableComponent rendered = Component.empty();
        // Flattens each styled segment, parsing its formatting into styled parts, so that all
        // offsets below index into the visible string of rendered.
        original.visit((style, text) -> {
            rendered.append(ManualTextFormatting.parse(text, style));
            return Optional.empty();
        }, Style.EMPTY);
        String raw = rendered.getString();
        int left = 0;
        int right = raw.length();
        while (left < right && Character.isWhitespace(raw.charAt(left))) left++;
        while (right > left && Character.isWhitespace(raw.charAt(right - 1))) right--;
        Matcher header = HEADER.matcher(raw.substring(left, right));
        int body = left;
        String label = null;
        if (header.find()) {
            // If the header word has no translation, label stays null and the header is copied
            // unchanged by the else branch.
            label = line(header.group(1));
            body += header.end();
        }
        int end = right;
        String translated = line(raw.substring(body, end));
        if (translated == null) {
            // For example, in "Kill zombies (3/10)" the counter " (3/10)" is cut off, "Kill
            // zombies" is looked up, and the counter survives in the tail slice.
            Matcher counter = COUNTER.matcher(raw.substring(body, end));
            if (counter.find()) {
                end = body + counter.start();
                translated = line(raw.substring(body, end));
            }
        }
        if (translated == null && label == null) return original;

        // The result is built from the leading whitespace, the header, the text between the header
        // word and the body, the body and the tail, so offsets outside the translated parts keep
        // their original styles.
        MutableComponent result = ManualTextFormatting.slice(rendered, 0, left);
        if (label != null) {
            result.append(ManualTextFormatting.parse(label, styleAt(rendered, left)));
            result.append(ManualTextFormatting.slice(rendered, left + header.group(1).length(), body));
        } else {
            result.append(ManualTextFormatting.slice(rendered, left, body));
        }
        result.append(translated == null
                ? ManualTextFormatting.slice(rendered, body, end)
                : ManualTextFormatting.parse(translated, styleAt(rendered, body)));
        result.append(ManualTextFormatting.slice(rendered, end, raw.length()));
        return result;
    }

    /**
     * Finds the style of the character at index through a one-character slice, falling back to the
     * component's own style when the slice holds no text, for example at the end.
     */
    private static Style styleAt(Component component, int index) {
        return ManualTextFormatting.slice(component, index, index + 1)
                .visit((style, text) -> text.isEmpty() ? Optional.empty() : Optional.of(style), Style.EMPTY)
                .orElse(component.getStyle());
    }

    /**
     * Recursive, so every sibling at any depth must also hold literal text.
     */
    private static boolean isPlainTextOnly(Component component) {
        if (!(component.getContents() instanceof PlainTextContents)) return false;
        return component.getSiblings().stream().allMatch(QuestTranslations::isPlainTextOnly);
    }
}
