/*
 * Builds lookup tables of item names and modifier words with colour codes removed, whitespace
 * collapsed and text lowercased. For a search string it returns the original followed by
 * translated alias lines. A name is matched exactly first, then by pet species, then by the
 * longest whole-word name found inside the text, with the text around it translated as modifiers.
 * The tables are immutable after construction. Aliases are cached per original string in a
 * concurrent map capped at `CACHE_LIMIT` entries.
 */
package ru.telrono.translation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Appends translated item names to search text. */
public final class ItemNameSearchIndex {
    private static final Pattern COLORS = Pattern.compile("(?i)§[0-9a-fk-ors]");
    private static final Pattern SPACE = Pattern.compile("\\s+");
    private static final int CACHE_LIMIT = 16_384;
    private final Map<String, String> names;
    private final Map<String, String> modifiers;
    private final List<String> longestFirst;
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    /**
     * With no modifier table, the words around a matched name stay untranslated.
     */
    public ItemNameSearchIndex(Map<String, String> translations) {
        this(translations, Map.of());
    }

    public ItemNameSearchIndex(Map<String, String> translations, Map<String, String> modifierTranslations) {
        var normalized = new HashMap<String, String>();
        translations.forEach((source, translation) -> {
            // Null or blank pairs are dropped; sources that normalize to the same key overwrite
            // each other.
            if (source != null && translation != null && !source.isBlank() && !translation.isBlank()) {
                normalized.put(normalize(source), normalize(translation));
            }
        });
        names = Map.copyOf(normalized);
        var normalizedModifiers = new HashMap<String, String>();
        modifierTranslations.forEach((source, translation) -> {
            if (source != null && translation != null && !source.isBlank() && !translation.isBlank())
                normalizedModifiers.put(normalize(source), normalize(translation));
        });
        modifiers = Map.copyOf(normalizedModifiers);
        var sorted = new ArrayList<>(names.keySet());
        // Longer names come first, so "enchanted diamond" wins over "diamond"; alphabetical order
        // breaks ties, so results are deterministic.
        sorted.sort(Comparator.comparingInt(String::length).reversed().thenComparing(Comparator.naturalOrder()));
        longestFirst = List.copyOf(sorted);
    }

    public String searchableText(String original) {
        // Texts over 1024 characters skip the lookup and come back unchanged.
        if (original == null || original.isBlank() || original.length() > 1024)
            return original;
        String alias = cache.get(original);
        if (alias == null) {
            alias = translateName(normalize(original));
            // Locking makes the size check and the insert atomic, so the cache never grows past
            // the limit; once it is full, new aliases are computed each time but not stored.
            synchronized (cache) {
                if (cache.size() < CACHE_LIMIT)
                    cache.putIfAbsent(original, alias);
            }
        }
        // An empty alias means no translation was found, so only the original is returned.
        return alias.isEmpty() ? original : original + "\n" + alias;
    }

    private String translateName(String name) {
        String translated = names.get(name);
        // The pet lookup runs only when a '[' is present and the whole name matches `PET_NAME`.
        if (translated == null && name.indexOf('[') >= 0) {
            var pet = TranslationManager.PET_NAME.matcher(name);
            if (pet.matches())
                translated = names.get(TranslationManager.petNameKey(pet.group("species")));
        }
        if (translated == null) {
            for (var source : longestFirst) {
                // Visits every occurrence and accepts the first one with no letter or digit on
                // either side, so "iron" does not match inside "ironclad".
                for (int start = name.indexOf(source); start >= 0; start = name.indexOf(source, start + 1)) {
                    int end = start + source.length();
                    if ((start == 0 || !Character.isLetterOrDigit(name.charAt(start - 1)))
                            && (end == name.length() || !Character.isLetterOrDigit(name.charAt(end)))) {
                        // For "sharp diamond sword" with the source "diamond sword", this gives
                        // the translated "sharp" plus the name's translation, and the empty
                        // remainder is removed by strip.
                        translated = (translateModifier(name.substring(0, start)) + " " + names.get(source)
                                + " " + translateModifier(name.substring(end))).strip();
                        break;
                    }
                }
                if (translated != null) break;
            }
        }
        // A translation identical to the name adds nothing to search.
        if (translated == null || translated.equals(name)) return "";
        // Also offers a variant with ё replaced by е, so a search typed either way matches.
        String withoutYo = translated.replace('ё', 'е');
        return translated.equals(withoutYo) ? translated : translated + "\n" + withoutYo;
    }

    private static String normalize(String text) {
        // For example, "§aIron   Sword " becomes "iron sword".
        return SPACE.matcher(COLORS.matcher(text).replaceAll("")).replaceAll(" ")
                .strip().toLowerCase(Locale.ROOT);
    }

    private String translateModifier(String modifier) {
        String stripped = modifier.strip();
        // Unknown modifiers are kept as they are, only stripped.
        return modifiers.getOrDefault(stripped, stripped);
    }
}
