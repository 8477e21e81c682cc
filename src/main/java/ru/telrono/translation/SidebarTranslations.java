/*
 * Translates scoreboard sidebar lines and caches each result per manager in a shared
 * ComponentListCache. Lines holding non-text contents are split into text runs, and each run is
 * translated on its own through line. Other lines are first re-rendered with § codes resolved and
 * invisible characters removed. They are then tried in turn as a season date, a 12-hour time, an
 * area name, a quest, and finally against the general sidebar table. isSkyBlock compares the
 * normalized title with "skyblock".
 */
package ru.telrono.translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;

public final class SidebarTranslations
{
    /**
     * Matches lines such as "Late Spring 3rd" followed only by symbols, private-use characters,
     * marks or spaces (icons). Group 1 is the season phrase, group 2 the day number and group 3
     * the trailing decoration, which is kept as it is.
     */
    private static final Pattern DATE = Pattern.compile("^((?:Early\\s+|Late\\s+)?(?:Spring|Summer|Autumn|Winter))\\s+([0-9]{1,2})(?:st|nd|rd|th)([\\p{S}\\p{Co}\\p{M}\\s]*)$", Pattern.CASE_INSENSITIVE);

    /**
     * Case-sensitive, so only lowercase am/pm matches, and the hour must be 1 to 12; group 4 is
     * whatever follows the suffix.
     */
    private static final Pattern TIME = Pattern.compile("^(1[0-2]|[1-9]):([0-5][0-9])(am|pm)(.*)$");

    /**
     * These zero-width characters are removed before matching, so hidden separators cannot break
     * the patterns or the table lookups.
     */
    private static final Pattern INVISIBLE = Pattern.compile("[\\u200b\\u200c\\u200d\\u2060\\ufeff]");

    private static final ComponentListCache lines = new ComponentListCache(128);

    private SidebarTranslations()
    {
    }

    public static boolean isSkyBlock(Component title) {
        return TranslationManager.normalize(normalizeText(title.getString())).equals("skyblock");
    }

    /**
     * The cache is keyed by the manager plus a one-element list holding the original, with the
     * same false flag on get and put, so a repeated identical line skips translation.
     */
    public static Component line(Component original, TranslationManager manager)
    {
        List<Component> source = List.of(original);

        List<Component> cached = lines.get(manager, false, source);

        if (cached != null) {
            return cached.getFirst();
        }

        Component result = translateLine(original, manager);

        lines.put(manager, false, source, List.of(result));

        return result;
    }

    private static Component translateLine(Component original, TranslationManager manager)
    {
        // translateSegments calls back into line for each text run, so those runs are cached as
        // well.
        if (MenuTranslations.hasOpaqueContents(original)) {
            return translateSegments(original, manager);
        }

        Component rendered = StyledTextLayout.rendered(original);
        // Stripping zero-width characters here keeps the indices from getString in step with
        // slices taken from rendered.
        rendered = rebuildNormalized(rendered);

        String raw = rendered.getString();

        // raw.indexOf(plain) below turns matcher offsets in the stripped string back into offsets
        // within raw.
        String plain = raw.strip();

        Matcher date = DATE.matcher(plain);

        if (date.matches()) {
            String season = manager.getSidebar().line(date.group(1));

            if (season != null) {
                // For "Summer 12th ☀" with season text T, this builds "T, 12" in the first
                // non-blank style, then appends the icon sliced from rendered with its own style.
                // An unknown season falls through to the later checks.
                return ManualTextFormatting.parse(season + ", " + date.group(2), nonBlankStyle(rendered)).append(ManualTextFormatting.slice(rendered, raw.indexOf(plain) + date.start(3), raw.indexOf(plain) + date.end(3)));
            }
        }

        Matcher time = TIME.matcher(plain);

        if (time.matches()) {
            // 12-hour clock to 24-hour
            int hour = Integer.parseInt(time.group(1)) % 12 + (time.group(3).equals("pm") ? 12 : 0);

            // Worked values: "12:05am" gives 12 % 12 + 0 = 0, shown as "00:05"; "12:30pm" gives
            // 12; "7:15pm" gives 19. Text after am/pm is appended as a styled slice.
            return Component.literal(String.format(Locale.ROOT, "%02d:%s", hour, time.group(2))).withStyle(nonBlankStyle(rendered)).append(ManualTextFormatting.slice(rendered, raw.indexOf(plain) + time.end(3), raw.length()));
        }

        int start = 0;

        // skip leading symbols (icons, bullets) before the area name
        while (start < raw.length() && !Character.isLetterOrDigit(raw.codePointAt(start))) {
            start += Character.charCount(raw.codePointAt(start));
        }

        // The area table signals a match by returning a different instance, so the check is by
        // identity. The skipped prefix is then re-attached unchanged.
        Component body = ManualTextFormatting.slice(rendered, start, raw.length());

        Component area = manager.getAreas().component(body);

        if (area != body) {
            return Component.empty().append(ManualTextFormatting.slice(rendered, 0, start)).append(area);
        }

        // Quests are matched against the whole line, prefix symbols included, and use the same
        // identity test.
        Component quest = manager.getQuests().component(rendered);

        if (quest != rendered) {
            return quest;
        }

        return manager.getSidebar().component(rendered, false);
    }

    /**
     * Returns the style of the first non-blank piece, so a differently styled leading space does
     * not decide the style; if every piece is blank it falls back to the root style.
     */
    private static Style nonBlankStyle(Component text)
    {
        return text.visit((style, value) -> value.isBlank() ? Optional.empty() : Optional.of(style), Style.EMPTY).orElse(text.getStyle());
    }

    /**
     * Consecutive text chunks build up in pending and are translated as one line, while each
     * opaque chunk is copied through and ends the run.
     */
    private static Component translateSegments(Component source, TranslationManager manager)
    {
        MutableComponent output = Component.empty();
        ArrayList<Component> chunks = new ArrayList<>();

        collectSegments(source, Style.EMPTY, chunks);

        MutableComponent pending = Component.empty();
        boolean changed = false;

        for (Component chunk : chunks) {
            if (MenuTranslations.hasOpaqueContents(chunk)) {
                // Empty runs, such as those between two adjacent opaque chunks, are never looked
                // up.
                if (!pending.getString().isEmpty()) {
                    Component translated = line(pending, manager);
                    changed |= !translated.equals(pending);
                    output.append(translated);
                    pending = Component.empty();
                }

                output.append(chunk);
            } else {
                pending.append(chunk);
            }
        }

        if (!pending.getString().isEmpty()) {
            Component translated = line(pending, manager);
            changed |= !translated.equals(pending);
            output.append(translated);
        }

        // If no run changed by equals, the original tree is returned instead of the rebuilt copy.
        return changed ? output : source;
    }

    /**
     * Depth-first flattening, where each node's style is applied over its inherited style. Plain
     * text is parsed for § codes and empty text is dropped. Other contents are recreated without
     * siblings, because the siblings are visited here.
     */
    private static void collectSegments(Component source, Style inherited, List<Component> target)
    {
        Style resolved = source.getStyle().applyTo(inherited);

        if (source.getContents() instanceof PlainTextContents text) {
            if (!text.text().isEmpty()) {
                target.add(ManualTextFormatting.parse(text.text(), resolved));
            }
        } else {
            target.add(MutableComponent.create(source.getContents()).withStyle(resolved));
        }

        for (Component child : source.getSiblings()) {
            collectSegments(child, resolved, target);
        }
    }

    private static Component rebuildNormalized(Component source)
    {
        MutableComponent output = Component.empty();

        source.visit((style, chunk) -> {
            output.append(Component.literal(normalizeText(chunk)).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);

        return output;
    }

    private static String normalizeText(String text)
    {
        // Non-breaking and narrow non-breaking spaces become plain spaces before the zero-width
        // characters are removed.
        return INVISIBLE.matcher(text.replace('\u00a0', ' ').replace('\u202f', ' ')).replaceAll("");
    }
}
