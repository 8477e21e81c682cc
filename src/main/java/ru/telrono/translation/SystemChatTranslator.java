/*
 * Translates system chat messages and their hover tooltips using pattern rules and a term map read
 * from a JSON dictionary. Each Rule turns a source template with {name} placeholders into a
 * regular expression, and the translation template is then filled with the captured values while
 * the source styles are kept. translate and translateLocal check that the message is eligible,
 * rebuild it one line at a time, and then pass the result through a separate tooltip pass. That
 * pass uses hoverRules and may join up to four wrapped rows into one block. Each step returns the
 * very instance it was given when nothing matched, so callers detect a change by reference
 * comparison.
 */
package ru.telrono.translation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Instances are built only through empty, load or read, and all their state is final and copied at
 * construction.
 */
public final class SystemChatTranslator {
    /**
     * Matches one {name} placeholder whose name starts with a letter; group 1 is the name, and
     * both source templates and translations use it.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{([a-zA-Z][a-zA-Z0-9_]*)}");
    /**
     * Used only to collect the offsets of every newline in a tooltip's rendered text.
     */
    private static final Pattern HOVER_LINES = Pattern.compile("\n");
    // A leading negative percentage, which may still be joined into a tooltip block.
    private static final Pattern NEGATIVE_PERCENT = Pattern.compile("^-[0-9][0-9,.]*%");
    /**
     * Matches the start of a line that looks like player chat: a 1 to 16 character name followed
     * by a colon, with optional bracketed tags before or after it, or "<name>", or a channel
     * prefix such as "Party >", or "From "/"To " direct messages; for example "[MVP+] Steve: hi"
     * matches.
     */
    private static final Pattern PLAYER = Pattern.compile(
            "^(?:(?:\\[[^]\\r\\n]+]\\s*)*[A-Za-z0-9_]{1,16}"
                    + "(?:\\s*\\[[^]\\r\\n]+])*:"
                    + "|<[^>]+>"
                    + "|(?:Party|Guild|Co-op|Officer)\\s*(?:>|:|\\[)"
                    + "|(?:From|To)\\s+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * All rules in dictionary order; the first rule whose pattern matches the whole line wins.
     */
    private final List<Rule> rules;
    /**
     * Rules used in tooltips, that is local, hoverOnly and hoverAlso rules, with hoverOnly rules
     * tried first.
     */
    private final List<Rule> hoverRules;
    /**
     * Matches lines like "[250] [MVP+] Steve: hi": a bracketed number, then optional bracketed
     * tags or short symbol runs, a name, optional symbol, private-use or mark characters, and a
     * colon.
     */
    private static final Pattern DECORATED_PLAYER = Pattern.compile(
            "^\\[[0-9]+]\\s+(?:(?:\\[[^]\\r\\n]+]|[^\\s:\\[\\]A-Za-z0-9_]{1,8})"
                    + "\\s+)*[A-Za-z0-9_]{1,16}(?:\\s*[\\p{S}\\p{Co}\\p{M}]+)?\\s*:");
    private final Map<String, String> terms;
    /**
     * True when any rule is usable in tooltips; when false, translateLocal and the tooltip pass
     * return their input without any work.
     */
    private final boolean hasLocalRules;

    private SystemChatTranslator(List<Rule> rules, Map<String, String> terms) {
        this.rules = List.copyOf(rules);
        // Sorting on !hoverOnly puts hoverOnly rules (key false) first, and since Stream.sorted is
        // stable, dictionary order is kept within each group.
        this.hoverRules = rules.stream()
                .filter(rule -> rule.local || rule.hoverOnly || rule.hoverAlso)
                .sorted(java.util.Comparator.comparing(rule -> !rule.hoverOnly))
                .toList();
        this.terms = Map.copyOf(terms);
        this.hasLocalRules = !hoverRules.isEmpty();
    }

    /**
     * A translator with no rules and no terms, used when the file is missing or cannot be read.
     */
    public static SystemChatTranslator empty() { return new SystemChatTranslator(List.of(), Map.of()); }
    /**
     * Counts every rule, hover-only ones included.
     */
    public int size() { return rules.size(); }

    /**
     * A missing file is not reported and yields an empty translator; any failure while reading or
     * building is reported through errors with the file name and also yields an empty translator.
     */
    public static SystemChatTranslator load(Path file, Consumer<String> errors, Consumer<String> warnings) {
        if (!Files.exists(file)) return empty();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            var root = DictionaryDiagnostics.read(reader, warnings).getAsJsonObject();
            // Merge the sibling mods.json overrides into the system chat dictionary.
            Path mods = file.resolveSibling("mods.json");
            // The overlay applies only to a file named system-chat.json whose sibling mods.json is
            // a regular file; a broken mods.json is reported, but the base dictionary is still
            // used.
            if (file.getFileName().toString().equals("system-chat.json") && Files.isRegularFile(mods)) {
                try (Reader source = Files.newBufferedReader(mods, StandardCharsets.UTF_8)) {
                    root = BundledDictionaryOverlay.merge(root, ModTranslations.flatten(
                            DictionaryDiagnostics.read(source, warnings).getAsJsonObject()));
                } catch (Exception exception) {
                    errors.accept("mods.json: " + exception.getMessage());
                }
            }
            // Called inside the try so that a malformed terms section, which read does not catch,
            // is reported by the handler below.
            return read(root, errors);
        } catch (Exception exception) {
            errors.accept("system-chat.json: " + exception.getMessage());
            return empty();
        }
    }

    /**
     * Rules that fail validation are reported one by one and skipped, so one bad rule does not
     * drop the rest; terms must have string values, and a failure there propagates to the caller.
     */
    public static SystemChatTranslator read(JsonObject root, Consumer<String> errors) {
        List<Rule> rules = new ArrayList<>();
        Map<String, String> terms = new HashMap<>();
        if (root.has("terms")) root.getAsJsonObject("terms").entrySet()
                .forEach(entry -> terms.put(entry.getKey(), entry.getValue().getAsString()));
        if (root.has("rules")) for (JsonElement element : root.getAsJsonArray("rules")) {
            try { rules.add(new Rule(element.getAsJsonObject())); } catch (Exception exception) {
                errors.accept("system-chat.json / rule: " + exception.getMessage());
            }
        }
        return new SystemChatTranslator(rules, terms);
    }

    public static boolean isEligible(String raw) {
        // Formatting codes and surrounding whitespace are removed before any check, so colour
        // codes cannot hide a tag or a player name.
        String text = ChatFormatting.stripFormatting(raw).strip();
        // Rejects empty text, text over 8192 characters, NPC, boss, statue and mob tags, and
        // messages that begin with "[HT]".
        if (text.isEmpty() || text.length() > 8192 || text.contains("[NPC]") || text.contains("[BOSS]")
                || text.contains("[STATUE]") || text.contains("[MOB]") || text.startsWith("[HT]")) return false;
        // Any line that looks like player chat rejects the message, also inside multiline messages.
        return text.lines()
                .noneMatch(line -> PLAYER.matcher(line.strip()).find()
                        || DECORATED_PLAYER.matcher(line.strip()).find());
    }

    public Component translate(Component original, TranslationManager translations) {
        // Runs every non-hover-only rule on the lines and then the tooltip pass.
        return translateMessage(original, translations, false);
    }

    public Component translateLocal(Component original, TranslationManager translations) {
        // Line matching is limited to local rules, but the tooltip pass still runs all of
        // hoverRules.
        return hasLocalRules ? translateMessage(original, translations, true) : original;
    }

    private Component translateMessage(Component original, TranslationManager translations, boolean localOnly) {
        // Eligibility is checked on the whole message first; translateLine checks each line again
        // only when localOnly is false.
        if (!isEligible(original.getString())) return original;
        Component body = translateLines(original, translations, localOnly, false);
        return translateHints(body, translations);
    }

    /** Translates the hover texts of a component tree with the local and hover rules. */
    Component translateHints(Component body, TranslationManager translations) {
        return hasLocalRules ? translateHoverTree(body, translations, new IdentityHashMap<>()) : body;
    }

    private Component translateLines(Component original, TranslationManager translations,
                                     boolean localOnly, boolean hoverContext) {
        // Parse manual formatting codes in each segment, then translate line by line.
        MutableComponent plain = Component.empty();
        // Flattens the tree into one component, so that offsets in raw and slices of plain refer
        // to the same characters.
        original.visit((style, text) -> {
            plain.append(ManualTextFormatting.parse(text, style));
            return java.util.Optional.empty();
        }, Style.EMPTY);
        String raw = plain.getString();
        MutableComponent output = Component.empty();
        boolean translated = false;
        // Each line excludes its newline; the newline is appended as its own slice so it keeps its
        // source style. For "a\nb" the first pass handles [0,1) and appends [1,2), and the second
        // pass handles [2,3). A trailing newline creates no empty final line.
        for (int start = 0; start < raw.length(); ) {
            int newline = raw.indexOf('\n', start);
            int end = newline < 0 ? raw.length() : newline;
            Component line = ManualTextFormatting.slice(plain, start, end);
            Component changed = translateLine(line, translations, localOnly, hoverContext);
            output.append(changed);
            // translateLine returns the same instance when nothing applied, so a reference
            // comparison is enough here.
            translated |= changed != line;
            if (newline >= 0) output.append(ManualTextFormatting.slice(plain, end, end + 1));
            start = end + 1;
        }
        // Returns the untouched input rather than the reparsed copy, so callers can still detect
        // "no change" by reference.
        return translated ? output : original;
    }

    /**
     * Walks the component tree depth first; seen is keyed by identity, so a tooltip object shared
     * by several parts is translated once and its result reused.
     */
    private Component translateHoverTree(Component component, TranslationManager translations,
                                         Map<HoverEvent, HoverEvent> seen) {
        var style = component.getStyle();
        if (style.getHoverEvent() instanceof HoverEvent.ShowText show) {
            HoverEvent translated = seen.computeIfAbsent(show, event -> {
                Component original = show.value();
                Component tooltip = translateHoverText(original, translations);
                // Handing back the same event when the tooltip is unchanged lets the check below
                // skip restyling.
                return tooltip == original ? event : new HoverEvent.ShowText(tooltip);
            });
            if (translated != show) style = style.withHoverEvent(translated);
        }
        // The node is rebuilt only when its own tooltip or any child changed; otherwise the same
        // instance goes up the tree, which keeps parents unchanged too.
        boolean changed = style != component.getStyle();
        List<Component> siblings = new ArrayList<>(component.getSiblings().size());
        for (Component child : component.getSiblings()) {
            Component translatedChild = translateHoverTree(child, translations, seen);
            changed |= translatedChild != child;
            siblings.add(translatedChild);
        }
        if (!changed) return component;
        // Rebuilds with the same contents and the new style, then appends the possibly translated
        // children in their order.
        var result = MutableComponent.create(component.getContents()).withStyle(style);
        siblings.forEach(result::append);
        return result;
    }

    private Component translateHoverText(Component original, TranslationManager translations) {
        // Oversized tooltips and those with content that cannot be handled as plain text stay as they are.
        if (original.getString().length() > 8192 || MenuTranslations.hasOpaqueContents(original)
                || ManualTextFormatting.hasInlineGraphics(original)) return original;
        // Rows may be joined into blocks of up to four lines; the longest block that matches wins.
        Component plain = StyledTextLayout.rendered(original);
        // newlines holds the offset of every row end; the index newline == newlines.length stands
        // for the last row, which ends at the end of the text.
        String raw = plain.getString();
        int[] newlines = HOVER_LINES.matcher(raw).results().mapToInt(MatchResult::start).toArray();
        MutableComponent output = Component.empty();
        boolean translated = false;
        // Only tooltips that begin with "Quest: " get the quest objective fallback below.
        boolean hoverQuestLine = raw.stripLeading().startsWith("Quest: ");
        int newline = 0;
        for (int start = 0; start < raw.length(); ) {
            int end = newline == newlines.length ? raw.length() : newlines[newline];
            Component line = ManualTextFormatting.slice(plain, start, end);
            // Blank rows are copied through untouched and never start a block.
            if (!line.getString().isBlank()) {
                int visibleEnd = end;
                int last = newline;
                // Looks ahead at most three more rows, so a block spans up to four rows, starting
                // at row index newline.
                while (last < newlines.length && last < newline + 3) {
                    int next = last + 1 == newlines.length ? raw.length() : newlines[last + 1];
                    // The next row's text runs from just after the current block end to the
                    // following newline, with leading indentation ignored for the stop checks.
                    String candidate = raw.substring(visibleEnd + 1, next).stripLeading();
                    // Blank rows, status markers, stat lines, sender rows and actions end the block.
                    if (candidate.isBlank() || candidate.startsWith("✔")
                            || candidate.startsWith("✖") || candidate.startsWith("+")
                            || candidate.startsWith("-") && !NEGATIVE_PERCENT.matcher(candidate).find()
                            || candidate.startsWith("From:") || candidate.startsWith("To:")
                            || candidate.startsWith("Click to ")) break;
                    visibleEnd = next;
                    last++;
                }
                // Tries the longest block first, then shorter ones down to the single row, and
                // keeps the first one that any rule or fallback changes.
                for (int candidate = last; candidate >= newline; candidate--) {
                    int candidateEnd = candidate == newlines.length ? raw.length() : newlines[candidate];
                    Component source = candidate == newline
                            ? line : joinWrappedRows(plain, raw, newlines, start, newline, candidate);
                    Component changed = translateLine(source, translations, true, true);
                    if (changed == source && hoverQuestLine && translations != null) {
                        // bullet is an offset into raw; subtracting start converts it to an offset
                        // into source, whose first row begins at start.
                        int bullet = start;
                        while (bullet < candidateEnd
                                && Character.isWhitespace(raw.charAt(bullet))) bullet++;
                        if (bullet < candidateEnd && "✔✖".indexOf(raw.charAt(bullet)) >= 0) {
                            // For "  ✔ Talk to Bob." the objective is "Talk to Bob."; if that has
                            // no entry, "Talk to Bob" is tried and a period is added to the result
                            // when it lacks one.
                            String objective = source.getString()
                                    .substring(bullet + 1 - start).strip();
                            String dictionaryLine = translations.getQuests().line(objective);
                            if (dictionaryLine == null && objective.endsWith(".")) {
                                // Retry without the trailing period and restore it on the result.
                                dictionaryLine = translations.getQuests()
                                        .line(objective.substring(0, objective.length() - 1));
                                if (dictionaryLine != null && !dictionaryLine.endsWith("."))
                                    dictionaryLine += ".";
                            }
                            if (dictionaryLine != null) {
                                // Keep the marker and its spacing; replace only the text after it.
                                int symbolEnd = bullet + 1 - start;
                                while (symbolEnd < source.getString().length()
                                        && Character.isWhitespace(source.getString().charAt(symbolEnd))) {
                                    symbolEnd++;
                                }
                                // The dictionary line is parsed with the style found just after
                                // the marker, so it takes on the objective's colour rather than
                                // the marker's.
                                changed = ManualTextFormatting.slice(source, 0, symbolEnd)
                                        .append(ManualTextFormatting.parse(
                                                dictionaryLine, styleAt(source, symbolEnd)));
                            }
                        } else {
                            // Rows without a quest marker fall back to the quest component lookup.
                            changed = translations.getQuests().component(source);
                        }
                    }
                    // On success the row pointers jump to the last row of the block, so the rows
                    // that were joined are not processed again.
                    if (changed != source) {
                        line = changed;
                        end = candidateEnd;
                        newline = candidate;
                        translated = true;
                        break;
                    }
                }
            }
            output.append(line);
            // Clamping keeps the final row from running past the text; the slice then adds the
            // row's newline, or nothing at the very end.
            start = Math.min(raw.length(), end + 1);
            output.append(ManualTextFormatting.slice(plain, end, start));
            newline++;
        }
        return translated ? output : original;
    }

    /**
     * Joins rows firstLine through lastLine with single spaces, dropping the leading indentation
     * of each continuation row but keeping every row's styles. For example, "Gain 5\n  Strength"
     * becomes "Gain 5 Strength", while the first row keeps its own leading whitespace.
     */
    private static Component joinWrappedRows(Component plain, String raw,
                                             int[] newlines, int blockStart,
                                             int firstLine, int lastLine) {
        MutableComponent result = Component.empty();
        int row = blockStart;
        for (int line = firstLine; line <= lastLine; line++) {
            int end = line == newlines.length ? raw.length() : newlines[line];
            if (line != firstLine) {
                while (row < end && Character.isWhitespace(raw.charAt(row))) row++;
                result.append(" ");
            }
            result.append(ManualTextFormatting.slice(plain, row, end));
            row = end + 1;
        }
        return result;
    }

    private Component translateLine(Component original, TranslationManager translations,
                                    boolean localOnly, boolean hoverContext) {
        String raw = original.getString();
        // Lines that come through translate are checked one by one here, so a player line inside a
        // multiline message is left as it is.
        if (!localOnly && !isEligible(raw)) return original;
        // Patterns are matched against the trimmed body; the whitespace around it is copied back
        // from the source before and after the rebuilt text.
        int start = 0, end = raw.length();
        while (start < end && Character.isWhitespace(raw.charAt(start))) start++;
        while (end > start && Character.isWhitespace(raw.charAt(end - 1))) end--;
        String body = raw.substring(start, end);
        // In tooltips only hoverRules are tried, and outside them only local rules are tried when
        // localOnly is set.
        for (Rule rule : hoverContext ? hoverRules : rules) {
            if (rule.hoverOnly && !hoverContext) continue;
            if (localOnly && !hoverContext && !rule.local) continue;
            Matcher match = rule.pattern.matcher(body);
            // matches() requires the whole trimmed line to fit the template; a partial match is
            // never used.
            if (!match.matches()) continue;
            MutableComponent out = ManualTextFormatting.slice(original, 0, start);
            Matcher token = TOKEN.matcher(rule.translation);
            int translationOffset = 0;
            // lastGroup is the source group number of the field emitted last, and 0 means no field
            // has been emitted yet.
            int lastGroup = 0;
            // prefixLength tracks the length of the output built so far, so each field's place in
            // the translated text can be recorded.
            int prefixLength = start;
            List<FieldSpan> fieldSpans = rule.styles.isEmpty() ? null : new ArrayList<>(rule.names.size());
            while (token.find()) {
                String name = token.group(1);
                // Group numbers follow the order of names in the source; the Rule constructor
                // guarantees that every translation token is one of those names.
                int group = rule.names.indexOf(name) + 1;
                // The source literal just before this field, between the previous source group and
                // this one, supplies the styles for the translation's own literal prefix.
                int copyStart = group == 1 ? start : start + match.end(group - 1);
                String prefix = rule.translation.substring(translationOffset, token.start());
                // An icon after a number keeps the source's separator when it only differs in spacing.
                if ("icon".equals(name) && group > 1 && lastGroup == group - 1 && prefix.endsWith(" ")
                        && "number".equals(rule.types.get(rule.names.get(group - 2)))) {
                    // For source "5  ❤" and prefix " ", both strip to the empty string, so the
                    // source's two spaces are kept instead of the template's one.
                    String separator = raw.substring(copyStart, start + match.start(group));
                    if (separator.stripTrailing().equals(prefix.stripTrailing())) prefix = separator;
                }
                Component fixedPrefix = replaceSlice(prefix, original, copyStart, start + match.start(group));
                out.append(fixedPrefix);
                // The captured value is sliced from the source with its styles, so an untranslated
                // value keeps its look.
                Component sourceValue = ManualTextFormatting.slice(original, start + match.start(group), start + match.end(group));
                String value = sourceValue.getString();
                String variableType = rule.types.get(name);
                String replacement = null;
                // Lookups run in a fixed order: rabbit names for chocolate-rabbit rules, the exact
                // item name, the dictionary terms, the exact chat term, and then the general item
                // name. The first non-null result wins, and each lookup applies only to the
                // variable types named in its condition.
                if (rule.chocolateRabbit && name.equals("rabbit") && translations != null) {
                    replacement = translations.getMenus().factoryRabbitName(value);
                }
                if (replacement == null && "item".equals(variableType) && translations != null) {
                    replacement = translations.translateExactItemName(value);
                }
                if (replacement == null && ("item".equals(variableType) || "term".equals(variableType)
                        || "choice".equals(variableType))) {
                    replacement = terms.get(value);
                }
                if (replacement == null && translations != null && ("item".equals(variableType) || "term".equals(variableType))) {
                    replacement = translations.translateExactChatTerm(value);
                }
                if (replacement == null && "item".equals(variableType) && translations != null) {
                    replacement = translations.translateItemName(value);
                }
                // When no lookup matched, the source slice is emitted as it is.
                Component replaced = sourceValue;
                if (replacement != null) {
                    // Item names with a pet level are translated as a whole label.
                    replaced = "item".equals(variableType) && TranslationManager.petLevelStart(value) >= 0
                            ? ManualTextFormatting
                            .translateLabel(replacement, sourceValue)
                            : replaceSlice(replacement, original, start + match.start(group), start + match.end(group));
                }
                // A configured colour replaces only the colour of each segment; the segment's
                // other style attributes are kept.
                ChatFormatting variableColor = rule.variableColors.get(name);
                if (variableColor == null) {
                    out.append(replaced);
                } else {
                    replaced.visit((style, segment) -> {
                        out.append(Component.literal(segment).withStyle(style.withColor(variableColor)));
                        return java.util.Optional.empty();
                    }, Style.EMPTY);
                }
                if (fieldSpans != null) {
                    // The field starts after the translated prefix; a colour override does not
                    // change text length, so replaced gives the correct end.
                    int targetStart = prefixLength + fixedPrefix.getString().length();
                    int targetEnd = targetStart + replaced.getString().length();
                    fieldSpans.add(new FieldSpan(start + match.start(group),
                            start + match.end(group), targetStart, targetEnd));
                    prefixLength = targetEnd;
                }
                lastGroup = group;
                translationOffset = token.end();
            }
            // Without any fields, the whole trimmed body serves as the source for the tail;
            // otherwise the tail follows the last emitted group.
            int suffixStart = lastGroup == 0 ? start : start + match.end(lastGroup);
            // The tail's source runs to the next source group, or to the end of the body when the
            // last emitted group is the last source group.
            int suffixEnd = lastGroup == 0 || lastGroup == rule.names.size() ? end : start + match.start(lastGroup + 1);
            String tail = rule.translation.substring(translationOffset);
            // Applies only when the tail is a single ".", "!" or "?", the source line ends with
            // that same character, and the tail's source region stops before the end of the line.
            if (lastGroup > 0 && suffixEnd != end && tail.length() == 1 && ".!?".indexOf(tail.charAt(0)) >= 0
                    && raw.charAt(end - 1) == tail.charAt(0)) {
                // Reuse the source's closing punctuation instead of adding the template's own.
                out.append(ManualTextFormatting.slice(original, end - 1, end));
            } else {
                out.append(replaceSlice(tail, original, suffixStart, suffixEnd));
            }
            // Copies the trailing whitespace that was trimmed off before matching.
            out.append(ManualTextFormatting.slice(original, end, raw.length()));
            Component result = out;
            for (Map.Entry<String, String> formatting : rule.styles.entrySet()) {
                // Styled labels are applied after all fields are in place.
                int from = findLabelSpan(raw, formatting.getKey(), fieldSpans, false);
                // The label is found in the source text and in the rebuilt text, and in both cases
                // occurrences that fall inside a field are skipped.
                int to = findLabelSpan(result.getString(), formatting.getValue(), fieldSpans, true);
                if (from >= 0 && to >= 0) {
                    // The style comes from the first non-space character of the source label; a
                    // label of only whitespace uses its first character.
                    int glyphStart = from;
                    int glyphEnd = from + formatting.getKey().length();
                    while (glyphStart < glyphEnd
                            && Character.isWhitespace(raw.charAt(glyphStart))) glyphStart++;
                    if (glyphStart == glyphEnd) glyphStart = from;
                    // Swaps the translated label for a literal that carries the source label's
                    // style; labels are applied in dictionary order, one after another.
                    result = Component.empty().append(ManualTextFormatting.slice(result, 0, to))
                            .append(Component.literal(formatting.getValue())
                                    .withStyle(styleAt(original, glyphStart)))
                            .append(ManualTextFormatting.slice(result, to + formatting.getValue().length(), result.getString().length()));
                }
            }
            // Rules whose templates name material stashes or Pickobulus counts get a final pass
            // over number forms.
            return rule.stashGrammar ? StashNumberForms.apply(result) : result;
        }
        // When no rule matched, non-local translation with a manager falls back to the quest
        // component lookup; everything else returns the input as it is.
        return localOnly || translations == null ? original : translations.getQuests().component(original);
    }

    /**
     * Half-open ranges of one field, measured in the source line and in the translated output.
     */
    private record FieldSpan(int sourceStart, int sourceEnd, int targetStart, int targetEnd) {}

    /**
     * Returns the first occurrence of needle that overlaps no field. If every occurrence overlaps
     * one, it returns the first occurrence anyway, and it returns -1 only when needle is absent;
     * after an overlap the search resumes past the furthest field end it touched.
     */
    private static int findLabelSpan(String text, String needle, List<FieldSpan> fields,
                                     boolean translatedOutput) {
        int first = text.indexOf(needle);
        for (int cursor = first; cursor >= 0; ) {
            int next = cursor;
            for (FieldSpan field : fields) {
                int start = translatedOutput ? field.targetStart : field.sourceStart;
                int end = translatedOutput ? field.targetEnd : field.sourceEnd;
                if (cursor < end && start < cursor + needle.length()) next = Math.max(next, end);
            }
            if (next == cursor) return cursor;
            cursor = text.indexOf(needle, next);
        }
        return first;
    }

    /**
     * Returns the source slice unchanged when the text is equal, and parses formatting codes when
     * the replacement has them. Otherwise it keeps the common prefix and suffix as source slices
     * and styles the changed middle like the first changed non-space source character. For
     * example, "Total: " replaced by "Итого: " keeps ": " from the source and gives "Итого" the
     * style at offset 0.
     */
    private static Component replaceSlice(String replacement, Component source, int start, int end) {
        Component original = ManualTextFormatting.slice(source, start, end);
        String originalText = original.getString();
        // Unchanged text keeps the source slice as it is.
        if (replacement.equals(originalText)) return original;
        int firstLetter = 0;
        while (firstLetter < originalText.length() && Character.isWhitespace(originalText.charAt(firstLetter))) firstLetter++;
        // The base style is taken at the slice's first non-space character, clamped to its last
        // character, and at start for an empty slice.
        Style baseStyle = styleAt(source, start + Math.min(firstLetter, Math.max(0, originalText.length() - 1)));
        if (ManualTextFormatting.hasCodes(replacement)) {
            return ManualTextFormatting.parse(replacement, baseStyle);
        }
        int prefix = 0;
        while (prefix < Math.min(originalText.length(), replacement.length())
                && originalText.charAt(prefix) == replacement.charAt(prefix)) prefix++;
        int suffix = 0;
        // The suffix is bounded by the remaining length after the prefix so the two never overlap;
        // "aa" against "aaa" gives prefix 2 and suffix 0.
        while (suffix < Math.min(originalText.length(), replacement.length()) - prefix
                && originalText.charAt(originalText.length() - suffix - 1) == replacement.charAt(replacement.length() - suffix - 1)) suffix++;
        int markStart = prefix;
        int markEnd = originalText.length() - suffix;
        while (markStart < markEnd && Character.isWhitespace(originalText.charAt(markStart))) markStart++;
        // Leading whitespace inside the changed region is skipped so that the new text takes the
        // colour of visible text.
        if (markStart < markEnd) baseStyle = styleAt(original, markStart);
        return Component.empty()
                .append(ManualTextFormatting.slice(original, 0, prefix))
                .append(Component.literal(replacement.substring(prefix, replacement.length() - suffix))
                        .withStyle(baseStyle))
                .append(ManualTextFormatting.slice(original, originalText.length() - suffix, originalText.length()));
    }

    /**
     * Walks the visited segments and returns the merged style of the segment that contains index.
     * Past the end, it returns the last segment's style, and for a component with no text it
     * returns the component's own style.
     */
    private static Style styleAt(Component component, int index) {
        int[] at = {0};
        Style[] style = {component.getStyle()};
        component.visit((current, text) -> {
            style[0] = current;
            if (at[0] + text.length() > index) return java.util.Optional.of(current);
            at[0] += text.length();
            return java.util.Optional.empty();
        }, Style.EMPTY);
        return style[0];
    }

    /**
     * One dictionary entry with its compiled pattern; a constructor that fails validation throws,
     * and read then skips the entry.
     */
    private static final class Rule {
        final Pattern pattern;
        final String translation;
        final boolean local;
        final boolean hoverOnly;
        final boolean hoverAlso;
        final boolean stashGrammar;
        /**
         * Variable names in source order, whose positions give the capture group numbers; types
         * maps each name to its kind, with "text" as the default.
         */
        final List<String> names = new ArrayList<>();
        final Map<String, String> types = new HashMap<>();
        // Source label -> translated label that takes over the source label's style.
        final Map<String, String> styles = new LinkedHashMap<>();
        final boolean chocolateRabbit;
        final Map<String, ChatFormatting> variableColors = new HashMap<>();

        Rule(JsonObject object) {
            String template = object.get("source").getAsString();
            this.chocolateRabbit = template.startsWith("HOPPITY'S HUNT You found ")
                    || template.contains(" Egg! NEW ") || template.contains(" Egg! Duplicate ");
            this.stashGrammar = template.contains("material stash")
                    || (template.startsWith("[SkyHanni]") && template.contains("materials in stash"))
                    || template.startsWith("You still have {amount} materials totalling")
                    || template.startsWith("Your Pickobulus destroyed ");
            this.translation = object.get("translation").getAsString();
            // Style entries whose key or value is empty are ignored.
            if (object.has("styles")) object.getAsJsonObject("styles").entrySet().forEach(entry -> {
                if (!entry.getKey().isEmpty() && !entry.getValue().getAsString().isEmpty())
                    styles.put(entry.getKey(), entry.getValue().getAsString());
            });
            this.local = object.has("local") && object.get("local").getAsBoolean();
            this.hoverOnly = object.has("hoverOnly") && object.get("hoverOnly").getAsBoolean();
            this.hoverAlso = object.has("hoverAlso") && object.get("hoverAlso").getAsBoolean();
            if (template.isBlank() || translation.isBlank() || template.length() > 4096) {
                throw new IllegalArgumentException("Empty or oversized template");
            }
            // Declared variables that never appear in the template stay in types and still count
            // in the limit check below.
            if (object.has("variables")) for (var entry : object.getAsJsonObject("variables").entrySet()) {
                types.put(entry.getKey(), entry.getValue().getAsString());
            }
            Matcher token = TOKEN.matcher(template);
            StringBuilder compiled = new StringBuilder();
            int literalStart = 0;
            int literalLength = 0;
            while (token.find()) {
                String name = token.group(1);
                String literalPart = template.substring(literalStart, token.start());
                if (names.contains(name)) throw new IllegalArgumentException("Duplicate variable: " + name);
                // Two placeholders with no literal between them would have no boundary between
                // their captures, so such templates are refused.
                if (!names.isEmpty() && literalPart.isEmpty()) {
                    throw new IllegalArgumentException("Adjacent variables need a separator");
                }
                names.add(name);
                String type = types.getOrDefault(name, "text");
                types.put(name, type);
                // Counts the literal characters without their edge whitespace, which shows whether
                // the template has enough fixed text to be specific.
                literalLength += literalPart.strip().length();
                if ("icon".equals(name) && names.size() > 1
                        && "number".equals(types.get(names.get(names.size() - 2)))
                        && literalPart.endsWith(" ")) {
                    // After a number, the icon may follow with spaces or directly as a symbol.
                    compiled.append(quoteLiteral(literalPart.stripTrailing()))
                    .append("(?:\\s+|(?=[\\p{S}\\p{Co}]))");
                } else {
                    compiled.append(quoteLiteral(literalPart));
                }
                // Each type gets its own capture; the free-text kinds are lazy and limited to 512
                // characters, and the full match required later forces them to stop at the next
                // literal.
                String capture = switch (type) {
                    case "number" -> "([+-]?[0-9][0-9,.]*)";
                    case "level" -> "([IVXLCDM]+|[0-9]+)";
                    case "choice" -> "(\\[[^\\[\\]\\r\\n]{1,160}\\])";
                    case "numberChoice" -> "(\\[[0-9][0-9,.]*\\])";
                    case "item", "term", "text" -> "([^\\r\\n]{1,512}?)";
                    default -> throw new IllegalArgumentException("Unknown variable type: " + type);
                };
                compiled.append(capture);
                literalStart = token.end();
            }
            literalLength += template.substring(literalStart).strip().length();
            compiled.append(quoteLiteral(template.substring(literalStart)));
            // Two narrow answer templates are exempt from the minimum literal length.
            boolean singleRankAnswer = template.matches("[ⓐⓑⓒ] \\{answer}") && "term".equals(types.get("answer"));
            boolean singleButtonAnswer = template.matches("[➜①②③] \\{answer}") && "choice".equals(types.get("answer"));
            // For example, "{a}: {b}" has one literal character, ":", and is rejected.
            if (literalLength < 3 && !singleRankAnswer && !singleButtonAnswer) {
                throw new IllegalArgumentException("Template needs a specific literal label");
            }
            // More than 16 variables is always refused; more than 8 is allowed only when every
            // declared type is numberChoice.
            if (names.size() > 16 || names.size() > 8 && types.values().stream().anyMatch(type ->
                    !"numberChoice".equals(type))) throw new IllegalArgumentException("Too many variables");
            // Reject translation tokens the source does not define; the caller reports and skips the rule.
            Matcher translationToken = TOKEN.matcher(translation);
            List<String> used = new ArrayList<>();
            while (translationToken.find()) {
                String name = translationToken.group(1);
                if (!names.contains(name)) throw new IllegalArgumentException("Unknown translation variable: " + name);
                used.add(name);
            }
            // Every source variable must appear in the translation; a token used more than once in
            // the translation is allowed.
            if (!used.containsAll(names)) throw new IllegalArgumentException("Translation drops a source variable");
            if (object.has("variableColors")) for (var entry : object.getAsJsonObject("variableColors").entrySet()) {
                // valueOf throws for unknown names, and fromLegacyFormat returns null for formats
                // that are not colours, such as BOLD, so both are refused.
                ChatFormatting color = ChatFormatting.valueOf(entry.getValue().getAsString().toUpperCase(java.util.Locale.ROOT));
                if (!names.contains(entry.getKey()) || TextColor.fromLegacyFormat(color) == null) {
                    throw new IllegalArgumentException("Invalid variable color: " + entry.getKey());
                }
                variableColors.put(entry.getKey(), color);
            }
            this.pattern = Pattern.compile(compiled.toString());
        }

        /**
         * Splits on runs of spaces, quotes each piece and joins them with \s+, so any run of
         * spaces in a template matches one or more whitespace characters. The -1 limit keeps
         * trailing empty pieces, so a trailing space still requires whitespace.
         */
        private static String quoteLiteral(String value) {
            return String.join("\\s+", java.util.Arrays.stream(value.split(" +", -1))
                    .map(Pattern::quote).toList());
        }
    }
}
