/*
 * Localizes a two-cell grid row made of a caption and its value. The caption is translated only
 * when its stripped text ends in a colon and the manager knows it as a grid word. The value is
 * then handled in one of two ways: for "Obtained:" its date is rewritten in Russian order, and
 * otherwise a fixed vocabulary is replaced word by word. Localized rows are cached by manager and
 * source cells, and rows that cannot be localized come back unchanged.
 */
package ru.telrono.translation;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class SkyblockerGridTranslations
{
    /**
     * Shared by every call; entries are keyed on the manager and the original cell list.
     */
    private static final ComponentListCache cache = new ComponentListCache(128);

    /**
     * Because matching is leftmost, a match starting at "Not" takes the whole phrase "Not
     * Donated", so its "Donated" is never translated on its own.
     */
    private static final Pattern WORDS = Pattern.compile("\\b(?:Coins|each|Not Donated|Donated|No data)\\b");

    /**
     * Group 1 is the month name, group 2 the day and group 3 the year, as in "March 5, 2021".
     */
    private static final Pattern DATE = Pattern.compile("(January|February|March|April|May|June|July|August|September|October|November|December) (\\d{1,2}), (\\d{4})");

    private static final Locale RUSSIAN = Locale.forLanguageTag("ru");

    private SkyblockerGridTranslations()
    {
    }

    public static Component[] translate(Component[] cells, TranslationManager manager)
    {
        // Only caption/value pairs are handled; any other row shape passes through untouched.
        if (cells.length != 2) {
            return cells;
        }

        List<Component> source = List.of(cells);
        List<Component> hit = cache.get(manager, null, source);

        if (hit != null) {
            return hit.toArray(Component[]::new);
        }

        for (Component cell : cells) {
            // Cells with opaque contents or inline graphics are never sliced, so the row is
            // returned as given.
            if (MenuTranslations.hasOpaqueContents(cell) || ManualTextFormatting.hasInlineGraphics(cell)) {

                return cells;
            }
        }

        Component label = StyledTextLayout.rendered(cells[0]);
        String raw = label.getString();
        String key = raw.strip();
        // For example, "  Obtained: " strips to the key "Obtained:". A key without a trailing
        // colon, or one the manager cannot translate, leaves the row unchanged.
        String translated = key.endsWith(":") ? manager.gridWord(key) : null;

        if (translated == null) {
            return cells;
        }

        // This locates the stripped key inside the raw text, so the padding on both sides is kept
        // with its own styling.
        int start = raw.indexOf(key);
        int end = start + key.length();

        MutableComponent caption = Component.empty().append(ManualTextFormatting.slice(label, 0, start))
                .append(translateSpan(label, start, end, translated)).append(ManualTextFormatting.slice(label, end, raw.length()));

        Component value = StyledTextLayout.rendered(cells[1]);
        Component translatedValue = translateValue(value, key.equals("Obtained:"), manager);

        List<Component> localized = List.of(caption, translatedValue);

        cache.put(manager, null, source, localized);

        return localized.toArray(Component[]::new);
    }

    private static Component translateValue(Component source, boolean obtained, TranslationManager manager)
    {
        String text = source.getString();

        if (obtained) {
            Matcher date = DATE.matcher(text);

            // A value with no recognizable date is left as is.
            if (!date.find()) {
                return source;
            }

            // Month.valueOf needs the uppercase enum name. For "March 5, 2021" the output is "5",
            // then the space, then the Russian month, then " 2021" taken from just before the
            // year, which drops the comma.
            String month = Month.valueOf(date.group(1).toUpperCase(Locale.ROOT)).getDisplayName(TextStyle.FULL, RUSSIAN);

            // reorder "Month D, YYYY" into "D month YYYY"
            return Component.empty().append(ManualTextFormatting.slice(source, 0, date.start())).append(ManualTextFormatting.slice(source, date.start(2), date.end(2)))
                    .append(ManualTextFormatting.slice(source, date.end(1), date.start(2))).append(translateSpan(source, date.start(1), date.end(1), month))
                    .append(ManualTextFormatting.slice(source, date.start(3) - 1, text.length()));
        }

        Matcher words = WORDS.matcher(text);

        MutableComponent result = Component.empty();

        int offset = 0;

        while (words.find()) {
            // An unknown word does not advance offset, so it stays in the next plain slice.
            String replacement = manager.gridWord(words.group());

            if (replacement == null) {
                continue;
            }

            result.append(ManualTextFormatting.slice(source, offset, words.start()));
            result.append(translateSpan(source, words.start(), words.end(), replacement));

            offset = words.end();
        }

        // An offset of zero means no word was replaced, so the original component is returned.
        return offset == 0 ? source : result.append(ManualTextFormatting.slice(source, offset, text.length()));
    }

    private static Component translateSpan(Component source, int start, int end, String translation)
    {
        // The English span is sliced out and passed to translateLabel together with its
        // replacement text.
        Component span = ManualTextFormatting.slice(source, start, end);

        return ManualTextFormatting.translateLabel(translation, span);
    }
}
