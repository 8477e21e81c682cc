/*
 * Turns a source key and its translation into a reusable template. Each Arabic number and
 * qualifying Roman numeral in the key becomes a capture group of a regex. Each matching value or
 * {nK} placeholder in the translation becomes a slot tied to one of those groups. A key without
 * values, or a translation that cannot be tied to them, leaves the template invalid, and match
 * then returns null. Otherwise match finds the key in normalized text and buildMatch rebuilds the
 * translation from the captured values, while styleSlots pairs number spans when the translation
 * reorders numbers.
 */
package ru.telrono.translation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NumericTranslation {
    /**
     * Key number: optional sign, then either a one- or two-digit decimal comma allowed only before
     * a k, m or b suffix not followed by a letter (so "1,5k" yields "1,5"), or comma-grouped
     * thousands or plain digits, with an optional dot decimal.
     */
    private static final String NUMBER =
            "[+-]?(?:[0-9]+,[0-9]{1,2}(?=[kKmMbB](?![\\p{L}]))|(?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)(?:\\.[0-9]+)?)";
    /**
     * Decides in canonicalNumber whether commas are thousands separators to drop or a decimal
     * point.
     */
    private static final Pattern GROUPED_COMMAS = Pattern.compile("[+-]?[0-9]{1,3}(?:,[0-9]{3})+(?:\\.[0-9]+)?");
    private static final Pattern SOURCE_NUMBER = Pattern.compile(NUMBER);
    /**
     * Group 1 holds the K of a {nK} placeholder; other numbers may group thousands by space,
     * comma, no-break or narrow no-break space. The grouped form is tried first, so "1,234" reads
     * as grouped and "1,5" as a decimal.
     */
    static final Pattern TARGET_NUMBER = Pattern.compile(
            "\\{n([1-9][0-9]*)\\}|[+-]?(?:[0-9]{1,3}(?:[ ,\u00A0\u202F][0-9]{3})+|[0-9]+)(?:[.,][0-9]+)?"
    );
    private static final Pattern FORMATTING = Pattern.compile("\u00A7[0-9a-fk-ors]", Pattern.CASE_INSENSITIVE);
    /**
     * Roman numeral from 1 to 3999; the lookahead rejects the empty string. Only non-capturing
     * groups, so group numbering in the built regex stays aligned.
     */
    private static final String ROMAN = "(?=[ivxlcdm])m{0,3}(?:cm|cd|d?c{0,3})(?:xc|xl|l?x{0,3})(?:ix|iv|v?i{0,3})";
    private static final Pattern ROMAN_WORD = Pattern.compile(
            "(?<![\\p{L}\\p{N}_])[ivxlcdm]+(?![\\p{L}\\p{N}_])",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern VALID_ROMAN = Pattern.compile(ROMAN, Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is still the placeholder group; being case-sensitive, only uppercase Roman words in
     * the translation become slots.
     */
    private static final Pattern TARGET_VALUE = Pattern.compile(
            TARGET_NUMBER.pattern() + "|(?<![\\p{L}\\p{N}_])[IVXLCDM]+(?![\\p{L}\\p{N}_])"
    );

    /**
     * Quoted literals with one capture group per source value in key order, so group i + 1 holds
     * defaults entry i.
     */
    private final Pattern pattern;
    /**
     * Longest literal run between values; every match must contain it, so match can reject text
     * cheaply.
     */
    private final String requiredLiteral;
    private final List<SourceValue> defaults = new ArrayList<>();
    /**
     * Indices into defaults of the Arabic tokens in key order; placeholder {nK} refers to entry K
     * - 1.
     */
    private final List<Integer> arabicSlots = new ArrayList<>();
    private final String translation;
    private final List<Slot> slots = new ArrayList<>();
    private final boolean valid;
    /**
     * For each number in the translation, the arabicSlots position of the source number it takes,
     * or -1; null unless numbers are reordered.
     */
    private final int[] reorderedNumbers;

    public NumericTranslation(String key, String translation) {
        this.translation = translation;
        String normalized = TranslationManager.normalize(key);
        List<SourceToken> tokens = new ArrayList<>();
        Matcher numbers = SOURCE_NUMBER.matcher(normalized);
        while (numbers.find()) tokens.add(new SourceToken(numbers.start(), numbers.end(), numbers.group(), false));
        String visibleKey = FORMATTING.matcher(key).replaceAll("");
        String visibleTarget = FORMATTING.matcher(translation).replaceAll("");
        Matcher ranks = ROMAN_WORD.matcher(visibleKey);
        while (ranks.find()) {
            String rank = ranks.group();
            if (!VALID_ROMAN.matcher(rank).matches()) continue;
            String upper = rank.toUpperCase(Locale.ROOT);
            // A lowercase numeral such as "i" becomes a value only when the translation holds its
            // uppercase word, so ordinary words stay literal.
            if (rank.equals(upper) || containsRomanWord(visibleTarget, upper)) {
                // Maps the position found in the formatting-free key into normalized by
                // normalizing the prefix followed by one letter and subtracting that letter.
                int start = TranslationManager.normalize(visibleKey.substring(0, ranks.start()) + "a").length() - 1;
                tokens.add(new SourceToken(start, start + rank.length(), rank, true));
            }
        }
        // Arabic and Roman tokens come from two passes; literal slicing below needs key order.
        tokens.sort(Comparator.comparingInt(SourceToken::start));
        String longestLiteral = "";
        int literalStart = 0;
        for (SourceToken token : tokens) {
            String literal = normalized.substring(literalStart, token.start);
            if (literal.length() > longestLiteral.length()) longestLiteral = literal;
            literalStart = token.end;
        }
        String tail = normalized.substring(literalStart);
        this.requiredLiteral = tail.length() > longestLiteral.length() ? tail : longestLiteral;
        StringBuilder regex = new StringBuilder();
        int offset = 0;
        for (SourceToken token : tokens) {
            // The lookaheads stop a numeral from being cut from a longer word and a number from
            // ending before further digits or a decimal part.
            regex.append(Pattern.quote(normalized.substring(offset, token.start)))
                    .append('(')
                    .append(token.roman ? ROMAN : NUMBER)
                    .append(')')
                    .append(token.roman ? "(?![\\p{L}\\p{N}_])" : "(?![0-9]|[,.][0-9])");
            if (!token.roman) arabicSlots.add(defaults.size());
            defaults.add(new SourceValue(
                    token.roman ? token.text.toUpperCase(Locale.ROOT) : canonicalNumber(token.text),
                    token.roman
            ));
            offset = token.end;
        }
        regex.append(Pattern.quote(normalized.substring(offset)));
        this.pattern = Pattern.compile(regex.toString());
        this.valid = !this.defaults.isEmpty() && buildSlots();
        this.reorderedNumbers = this.valid ? computeReorderedNumbers() : null;
    }

    private boolean buildSlots() {
        // "~~" has the same length as a code, so offsets stay those of translation while code
        // digits are not read as numbers.
        String masked = FORMATTING.matcher(this.translation).replaceAll("~~");
        Matcher matcher = TARGET_VALUE.matcher(masked);
        List<Slot> literals = new ArrayList<>();
        Map<String, List<Integer>> sources = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < this.defaults.size(); i++) {
            sources.computeIfAbsent(this.defaults.get(i).key(), (ignored) -> new ArrayList<>()).add(i);
        }
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                int index;
                try {
                    index = Integer.parseInt(matcher.group(1)) - 1;
                } catch (NumberFormatException e) {
                    return false;
                }
                if (index >= this.arabicSlots.size()) return false;
                this.slots.add(new Slot(matcher.start(), matcher.end(), this.arabicSlots.get(index), null));
                continue;
            }
            // Numbers start with a digit or sign, so a leading letter marks a Roman match.
            boolean roman = Character.isLetter(matcher.group().charAt(0));
            if (roman && !VALID_ROMAN.matcher(matcher.group()).matches()) continue;
            String value = (roman ? "r:" : "n:") + (roman ? matcher.group() : canonicalNumber(matcher.group()));
            literals.add(new Slot(matcher.start(), matcher.end(), -1, value));
            counts.merge(value, 1, Integer::sum);
        }
        Map<String, Integer> used = new HashMap<>();
        for (Slot literal : literals) {
            List<Integer> candidates = sources.get(literal.value);
            // A value absent from the key stays fixed translation text.
            if (candidates == null) continue;
            int index;
            if (candidates.size() == 1) index = candidates.getFirst();
            else {
                // Duplicates pair in order only when counts agree: key "2 of 2" with translation
                // "2 из 2" gives indices 0 and 1, while a translation with one "2" invalidates the
                // template.
                if (counts.get(literal.value) != candidates.size()) return false;
                index = candidates.get(used.getOrDefault(literal.value, 0));
                used.merge(literal.value, 1, Integer::sum);
            }
            this.slots.add(new Slot(literal.start, literal.end, index, literal.value));
        }
        // Placeholders and literals were added in separate passes.
        this.slots.sort((left, right) -> Integer.compare(left.start, right.start));
        return true;
    }

    /**
     * A swapped or repeated Arabic index marks reordering; key "5 of 10" with translation "10 … 5"
     * yields [1, 0].
     */
    private int[] computeReorderedNumbers() {
        int previous = -1;
        boolean reordered = false;
        for (Slot slot : this.slots) {
            if (this.defaults.get(slot.index).roman) continue;
            if (slot.index <= previous) reordered = true;
            previous = slot.index;
        }
        if (!reordered) return null;
        ArrayList<Integer> fields = new ArrayList<>();
        Matcher numbers = TARGET_NUMBER.matcher(FORMATTING.matcher(this.translation).replaceAll("~~"));
        int slot = 0;
        while (numbers.find()) {
            while (slot < this.slots.size() && this.slots.get(slot).start < numbers.start()) slot++;
            fields.add(slot < this.slots.size() && this.slots.get(slot).start == numbers.start()
                    ? this.arabicSlots.indexOf(this.slots.get(slot).index)
                    : -1);
        }
        return fields.stream().mapToInt(Integer::intValue).toArray();
    }

    boolean translatesTo(String value) {
        return this.translation.equals(value);
    }

    public boolean hasReorderedNumbers() {
        return this.reorderedNumbers != null;
    }

    /**
     * Returns empty when number counts differ from the template; a pair is kept only if texts
     * agree after sourceGrouping, and a '%' right after both is included.
     */
    public List<ManualTextFormatting.TokenMatch> styleSlots(String source, String target) {
        if (this.reorderedNumbers == null) return List.of();
        List<MatchResult> originals = SOURCE_NUMBER.matcher(source).results().toList();
        List<MatchResult> values = TARGET_NUMBER.matcher(target).results().toList();
        if (originals.size() != this.arabicSlots.size() || values.size() != this.reorderedNumbers.length) return List.of();
        ArrayList<ManualTextFormatting.TokenMatch> result = new ArrayList<>();
        for (int i = 0; i < this.reorderedNumbers.length; i++) {
            int index = this.reorderedNumbers[i];
            if (index < 0) continue;
            MatchResult from = originals.get(index);
            MatchResult to = values.get(i);
            if (from.group().equals(sourceGrouping(to.group()))) {
                int suffix = from.end() < source.length() && to.end() < target.length()
                        && source.charAt(from.end()) == '%' && target.charAt(to.end()) == '%' ? 1 : 0;
                result.add(new ManualTextFormatting.TokenMatch(
                        from.start(),
                        from.end() + suffix,
                        to.start(),
                        to.end() + suffix
                ));
            }
        }
        return result;
    }

    /**
     * With fragment set, the first occurrence not touching a letter or digit on either side that
     * buildMatch accepts is used; otherwise the whole text must match.
     */
    public Match match(String normalizedText, boolean fragment) {
        if (!this.valid || !normalizedText.contains(this.requiredLiteral)) return null;
        Matcher matcher = this.pattern.matcher(normalizedText);
        if (!fragment) return matcher.matches() ? buildMatch(matcher) : null;
        while (matcher.find()) {
            if (matcher.start() > 0 && Character.isLetterOrDigit(normalizedText.charAt(matcher.start() - 1))
                    || matcher.end() < normalizedText.length() && Character.isLetterOrDigit(normalizedText.charAt(matcher.end()))) {
                continue;
            }
            Match match = buildMatch(matcher);
            if (match != null) return match;
        }
        return null;
    }

    private Match buildMatch(Matcher matcher) {
        boolean[] referenced = new boolean[this.defaults.size()];
        StringBuilder result = new StringBuilder();
        int offset = 0;
        for (Slot slot : this.slots) {
            referenced[slot.index] = true;
            String actual = matcher.group(slot.index + 1);
            SourceValue source = this.defaults.get(slot.index);
            String actualKey = source.roman ? "r:" + actual.toUpperCase(Locale.ROOT) : "n:" + canonicalNumber(actual);
            // A literal slot whose captured value equals it keeps the translation's spelling, so
            // "1 000" stays for a captured "1,000", while "2,500" is inserted as captured.
            String value = slot.value != null && slot.value.equals(actualKey)
                    ? this.translation.substring(slot.start, slot.end)
                    : source.roman ? actual.toUpperCase(Locale.ROOT) : actual;
            result.append(this.translation, offset, slot.start).append(value);
            offset = slot.end;
        }
        // Values the translation never uses must equal the key's: for key "Level 5" and a
        // translation without the number, "Level 6" gives null.
        for (int i = 0; i < referenced.length; i++) {
            SourceValue source = this.defaults.get(i);
            String actual = matcher.group(i + 1);
            if (!referenced[i] && !source.value.equals(source.roman ? actual.toUpperCase(Locale.ROOT) : canonicalNumber(actual))) return null;
        }
        result.append(this.translation.substring(offset));
        return new Match(matcher.start(), matcher.end(), result.toString());
    }

    static String sourceGrouping(String value) {
        return value.replace(' ', ',').replace('\u00A0', ',').replace('\u202F', ',');
    }

    /**
     * "1,234.50" gives "1234.5", "1,5" gives "1.5" and "2.00" gives "2".
     */
    private static String canonicalNumber(String number) {
        String value = number.replace(" ", "").replace("\u00A0", "").replace("\u202F", "");
        if (value.indexOf(',') >= 0) {
            if (GROUPED_COMMAS.matcher(value).matches()) value = value.replace(",", "");
            else value = value.replace(',', '.');
        }
        return new BigDecimal(value).stripTrailingZeros().toPlainString();
    }

    public static boolean hasVariables(String source) {
        String plain = FORMATTING.matcher(source).replaceAll("");
        if (SOURCE_NUMBER.matcher(plain).find()) return true;
        Matcher ranks = ROMAN_WORD.matcher(plain);
        while (ranks.find()) if (VALID_ROMAN.matcher(ranks.group()).matches()) return true;
        return false;
    }

    public static boolean isRomanNumeral(String text) {
        return text.equals(text.toUpperCase(Locale.ROOT)) && VALID_ROMAN.matcher(text).matches();
    }

    /**
     * Compares whole words exactly, so "I" is not found inside "II".
     */
    private static boolean containsRomanWord(String target, String rank) {
        Matcher tokens = ROMAN_WORD.matcher(target);
        while (tokens.find()) if (tokens.group().equals(rank)) return true;
        return false;
    }

    /**
     * True when the translation holds a number the key lacks, more copies than the key has, or a
     * placeholder that cannot be resolved; key "Gain 5" with "5" and "10" gives true.
     */
    static boolean hasExtraNumbers(String key, String translation) {
        List<String> source = new ArrayList<>();
        // A hyphen between digits becomes "~" so "1-5" reads as 1 and 5, not 1 and -5.
        Matcher original = SOURCE_NUMBER.matcher(FORMATTING.matcher(key).replaceAll("~~")
                .replaceAll("(?<=\\d)-(?=\\d)", "~"));
        while (original.find()) source.add(canonicalNumber(original.group()));
        Map<String, Integer> remaining = new HashMap<>();
        source.forEach(sourceNumber -> remaining.merge(sourceNumber, 1, Integer::sum));
        Matcher target = TARGET_NUMBER.matcher(FORMATTING.matcher(translation).replaceAll("~~")
                .replaceAll("(?<=\\d)-(?=\\d)", "~"));
        while (target.find()) {
            String number;
            if (target.group(1) != null) {
                int index;
                try {
                    index = Integer.parseInt(target.group(1)) - 1;
                } catch (NumberFormatException exception) {
                    return true;
                }
                if (index >= source.size()) return true;
                number = source.get(index);
            } else number = canonicalNumber(target.group());
            int count = remaining.getOrDefault(number, 0);
            if (count == 0) return true;
            remaining.put(number, count - 1);
        }
        return false;
    }

    public record Match(int start, int end, String translation) {
    }

    public record Line(String text, NumericTranslation template) {
    }

    /**
     * Span in the translation, index into defaults, and the value key of a literal or null for a
     * placeholder.
     */
    private record Slot(int start, int end, int index, String value) {
    }

    private record SourceToken(int start, int end, String text, boolean roman) {
    }

    private record SourceValue(String value, boolean roman) {
        String key() {
            return (roman ? "r:" : "n:") + value;
        }
    }
}
