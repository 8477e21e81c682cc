/*
 * Corrects Russian noun agreement after counts in translated text. Each number followed by one of
 * the listed nouns gets the noun form that fits the number, and the text around it is copied as
 * styled slices. If nothing matches, the original component is returned.
 */
package ru.telrono.translation;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class StashNumberForms
{
    /**
     * The lookbehind skips digits that continue a word, decimal or longer number. Comma thousands
     * groups are allowed, as in "1,234 предметов".
     */
    private static final Pattern COUNT = Pattern.compile("(?<![\\p{L}\\p{N}.,])([0-9]+(?:,[0-9]{3})*) (предметов|материалов|типов|типа|блоков)(?![\\p{L}])");

    static Component apply(Component original)
    {
        String text = original.getString();
        Matcher matcher = COUNT.matcher(text);
        MutableComponent result = Component.empty();
        int end = 0;

        while (matcher.find()) {
            String digits = matcher.group(1).replace(",", "");
            // Only the last two digits matter, so large counts cannot overflow. "1,221" becomes
            // "1221", then 21, and 21 % 10 = 1 picks form 0.
            int last = Integer.parseInt(digits.substring(Math.max(0, digits.length() - 2)));
            // Russian plural form index: 0 = one, 1 = few, 2 = many
            int form = last >= 11 && last <= 14 ? 2 : last % 10 == 1 ? 0 : last % 10 >= 2 && last % 10 <= 4 ? 1 : 2;

            String[] forms = switch (matcher.group(2)) {
            case "предметов" -> new String[]{"предмет", "предмета", "предметов"};
            case "материалов" -> new String[]{"материал", "материала", "материалов"};
            case "блоков" -> new String[]{"блок", "блока", "блоков"};
            // "типа" is treated as a genitive phrase: a count ending in 1 keeps "типа", and every
            // other count gets "типов".
            case "типа" -> new String[]{"типа", "типов", "типов"};
            default -> new String[]{"тип", "типа", "типов"};
            };

            result.append(ManualTextFormatting.slice(original, end, matcher.start(2)));

            Component noun = ManualTextFormatting.slice(original, matcher.start(2), matcher.end(2));
            // The new noun takes the style of the first non-empty piece of the old noun.
            Style style = noun.visit((componentStyle, value) -> value.isEmpty() ? Optional.empty() : Optional.of(componentStyle), Style.EMPTY).orElse(Style.EMPTY);

            result.append(Component.literal(forms[form]).withStyle(style));

            end = matcher.end(2);
        }

        // An end of 0 means no match was found.
        return end == 0 ? original : result.append(ManualTextFormatting.slice(original, end, text.length()));
    }
}
