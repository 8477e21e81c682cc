/*
 * Loads a JSON dictionary of NPC dialogue into per-speaker tables of exact lines and placeholder
 * templates, and answers lookups by speaker and dialogue. load reads the file, readSpeakers walks
 * nested objects to find speaker entries that have "lines", and each line containing a placeholder
 * is also compiled into a Template. Keys and dialogue are normalized the same way when loading and
 * when looking up, and speaker names are also lowercased. A missing file yields an empty
 * dictionary, and any exception while reading goes to errors and yields an empty dictionary too.
 */
package ru.telrono.translation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NpcTranslations {
    /**
     * Group 1 captures square placeholders such as [#] or [player], and group 2 captures angle
     * ones such as <player>. The negative lookahead keeps [CLICK], [CLICK HERE], [I GET IT], [GIVE
     * ...] and [Lvl n] as literal text.
     */
    private static final Pattern VARIABLE =
            Pattern.compile("\\[(?!CLICK(?: HERE)?]|I GET IT]|GIVE [A-Z ]+]|Lvl [0-9]+])(#|[A-Za-z][A-Za-z0-9_ ]*)]|<([A-Za-z][A-Za-z0-9_ ]*)>");
    private final Map<String, Lines> speakers;

    private NpcTranslations(Map<String, Lines> speakers) {
        this.speakers = Map.copyOf(speakers);
    }

    public static NpcTranslations empty() {
        return new NpcTranslations(Map.of());
    }

    public static Matcher placeholders(String text) {
        return VARIABLE.matcher(text);
    }

    public static NpcTranslations load(Path file, Consumer<String> errors, Consumer<String> warnings) {
        if (!Files.exists(file)) return empty();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return read(DictionaryDiagnostics.read(reader, warnings).getAsJsonObject(), warnings);
        } catch (Exception e) {
            errors.accept("npc.json: " + e.getMessage());
            return empty();
        }
    }

    public static NpcTranslations read(JsonObject root, Consumer<String> warnings) {
        Map<String, Lines> speakers = new LinkedHashMap<>();
        readSpeakers(root, speakers, warnings);
        return new NpcTranslations(speakers);
    }

    /**
     * Keys starting with "_" and non-object values are skipped, and objects without "lines" are
     * treated as groups and recursed into, so speakers may be nested at any depth. Names that
     * normalize alike share one Lines: later exact entries overwrite earlier ones, and templates
     * accumulate.
     */
    private static void readSpeakers(JsonObject root, Map<String, Lines> speakers, Consumer<String> warnings) {
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            if (entry.getKey().startsWith("_") || !entry.getValue().isJsonObject()) continue;
            JsonObject value = entry.getValue().getAsJsonObject();
            if (!value.has("lines")) {
                readSpeakers(value, speakers, warnings);
                continue;
            }
            String name = normalizeKey(entry.getKey());
            Lines lines = speakers.computeIfAbsent(name, ignored -> new Lines());
            // Only the six tags translate passes to matchesPrefix are accepted; an unknown one
            // warns and leaves the earlier prefix, by default "[NPC]".
            if (value.has("_chat_prefix")) {
                String prefix = value.get("_chat_prefix").getAsString();
                if (Set.of("[NPC]", "[BOSS]", "[STATUE]", "[MOB]", "[FEAR]", "CROWD").contains(prefix)) {
                    lines.prefix = prefix;
                } else {
                    warnings.accept(entry.getKey() + ": неизвестный префикс диалога " + prefix);
                }
            }
            for (Map.Entry<String, JsonElement> line : value.getAsJsonObject("lines").entrySet()) {
                // checkLine runs before the blank test, so blank translations still get
                // diagnostics but are not stored. A placeholder line is kept as an exact entry as
                // well, so a template the constructor rejects costs only a warning.
                if (line.getKey().startsWith("_") || !line.getValue().isJsonPrimitive()) continue;
                String source = normalize(line.getKey());
                String target = line.getValue().getAsString();
                DictionaryDiagnostics.checkLine(source, target, message -> warnings.accept(entry.getKey() + ": " + message));
                if (target.isBlank()) continue;
                lines.exact.put(source, target);
                try {
                    if (VARIABLE.matcher(source).find()) lines.templates.add(new Template(source, target));
                } catch (IllegalArgumentException e) {
                    warnings.accept(entry.getKey() + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Exact lookup on the normalized dialogue comes first, then templates in file order, where the
     * first match wins; null means the speaker is unknown or nothing matched.
     */
    public String translate(String speaker, String dialogue) {
        Lines lines = speakers.get(normalizeKey(speaker));
        if (lines == null) return null;
        String source = normalize(dialogue);
        String exact = lines.exact.get(source);
        if (exact != null) return exact;
        for (Template template : lines.templates) {
            String result = template.translate(source);
            if (result != null) return result;
        }
        return null;
    }

    public boolean matchesPrefix(String speaker, String prefix) {
        Lines lines = speakers.get(normalizeKey(speaker));
        return lines != null && lines.prefix.equals(prefix);
    }

    private static String normalize(String text) {
        return text.replace("\\/", "/").replace("\\.", ".")
                .replaceAll("(?i)§[0-9a-fk-or]", "")
                .replace('\u00a0', ' ')
                .replace('\u202f', ' ')
                .replaceAll("[ \\t]+", " ")
                .strip();
    }

    private static String normalizeKey(String text) {
        return normalize(text).toLowerCase(Locale.ROOT);
    }

    private static final class Lines {
        String prefix = "[NPC]";
        final Map<String, String> exact = new LinkedHashMap<>();
        final List<Template> templates = new ArrayList<>();
    }

    private static final class Template {
        final Pattern pattern;
        final String translation;
        final List<String> names = new ArrayList<>();

        /**
         * Literal text between placeholders is quoted and each placeholder becomes a capture
         * chosen by its lowercased name. Rejected: adjacent placeholders (a leading one is allowed
         * since offset is 0), repeated names, a target using an unknown name or omitting one, and
         * too little literal text.
         */
        Template(String source, String target) {
            translation = target;
            Matcher tokens = VARIABLE.matcher(source);
            StringBuilder regex = new StringBuilder();
            int offset = 0;
            int literalLength = 0;
            while (tokens.find()) {
                String name = variableName(tokens.group(1), tokens.group(2));
                String before = source.substring(offset, tokens.start());
                if (before.isEmpty() && offset > 0) {
                    throw new IllegalArgumentException("Соседние переменные без разделителя: " + source);
                }
                regex.append(Pattern.quote(before));
                // Example "Hi [player]!": "Hi " counts 2 and "!" counts 1, total 3, below 4, so
                // only the greeting exception lets it through.
                literalLength += before.strip().length();
                if (names.contains(name)) {
                    throw new IllegalArgumentException("Повторная переменная: " + source);
                }
                names.add(name);
                String capture;
                switch (name) {
                    case "#" -> capture = "([0-9][0-9,]*)";
                    case "fishing speed icon" -> capture = "([\\p{S}\\p{Co}]{1,3})";
                    case "current day" -> capture = "([0-9]{1,2}(?:st|nd|rd|th)?)";
                    case "current month" -> capture = "((?:Early |Late )?[A-Za-z]+)";
                    case "player", "username", "playername", "player name", "npc name" -> capture = "([A-Za-z0-9_]{1,16})";
                    default -> capture = "([^\\r\\n§]{1,160}?)";
                }
                regex.append(capture);
                offset = tokens.end();
            }
            regex.append(Pattern.quote(source.substring(offset)));
            literalLength += source.substring(offset).strip().length();
            boolean shortPlayerGreeting = names.equals(List.of("player"))
                    && (source.equals("Hi <player>!") || source.equals("Hi [player]!"));
            if (literalLength < 4 && !shortPlayerGreeting) {
                throw new IllegalArgumentException("Слишком общий шаблон NPC: " + source);
            }
            Set<String> referenced = new HashSet<>();
            Matcher targetTokens = VARIABLE.matcher(target);
            while (targetTokens.find()) {
                String name = variableName(targetTokens.group(1), targetTokens.group(2));
                if (!names.contains(name)) {
                    throw new IllegalArgumentException("Неизвестная переменная перевода: " + name);
                }
                referenced.add(name);
            }
            if (!referenced.containsAll(names)) {
                throw new IllegalArgumentException("В переводе пропущена переменная: " + source);
            }
            pattern = Pattern.compile(regex.toString());
        }

        /**
         * The whole dialogue must match; each placeholder in the translation takes capture group
         * indexOf(name) + 1, since names follow capture order. Example: "You have [#] coins" to "У
         * вас [#] монет" turns "You have 1,250 coins" into "У вас 1,250 монет".
         */
        String translate(String source) {
            Matcher match = pattern.matcher(source);
            if (!match.matches()) return null;
            Matcher tokens = VARIABLE.matcher(translation);
            StringBuilder result = new StringBuilder();
            int offset = 0;
            while (tokens.find()) {
                result.append(translation, offset, tokens.start());
                result.append(match.group(names.indexOf(variableName(tokens.group(1), tokens.group(2))) + 1));
                offset = tokens.end();
            }
            return result.append(translation, offset, translation.length()).toString();
        }

        /**
         * Lowercasing makes [Player] and <player> the same variable.
         */
        private static String variableName(String square, String angle) {
            return (square == null ? angle : square).toLowerCase(Locale.ROOT);
        }
    }
}
