/*
 * Reads a JSON dictionary through Gson's streaming reader and checks translated lines for likely
 * mistakes. `read` drives the recursive `parseElement`. That method drops keys named "_comment" or
 * starting with "_comment_" and reports duplicate keys instead of failing. `checkLine` runs
 * `checkFormatting` first, then compares the numbers and icon characters of the source key with
 * those of the translation. Only syntax errors throw. Every other finding goes to the caller's
 * warning consumer, so parsing and checking carry on.
 */
package ru.telrono.translation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class DictionaryDiagnostics {
    private DictionaryDiagnostics() {}

    public static JsonElement read(Reader source, Consumer<String> warning) throws IOException {
        JsonReader reader = new JsonReader(source);
        var result = parseElement(reader, warning);
        // Without this check, text after the first complete value would be ignored silently; for
        // example "{} {}" throws here.
        if (reader.peek() != JsonToken.END_DOCUMENT) throw new JsonSyntaxException("Лишние данные после JSON");
        return result;
    }

    private static JsonElement parseElement(JsonReader reader, Consumer<String> warning) throws IOException {
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            var object = new JsonObject();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // The whole value of a comment key is skipped, so it never reaches the object and
                // never triggers a duplicate warning.
                if (name.equals("_comment") || name.startsWith("_comment_")) {
                    reader.skipValue();
                    continue;
                }
                // The path is taken right after `nextName`, so it points at the repeated key, and
                // `add` then replaces the earlier value, which makes the last entry win.
                if (object.has(name)) warning.accept(reader.getPath() + ": повторный ключ; используется последняя запись.");
                object.add(name, parseElement(reader, warning));
            }
            reader.endObject();
            return object;
        }
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            var array = new JsonArray();
            reader.beginArray();
            while (reader.hasNext()) array.add(parseElement(reader, warning));
            reader.endArray();
            return array;
        }
        // Any other token (string, number, boolean, null) is read as one value from the same
        // reader.
        return JsonParser.parseReader(reader);
    }

    public static void checkFormatting(String text, Consumer<String> warning) {
        if (text == null) return;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') {
                // A § at the very end, or one followed by a character outside this set, is
                // reported with a 1-based position; "ab§" gives position 3.
                if (i + 1 == text.length() || "0123456789abcdefklmnors".indexOf(Character.toLowerCase(text.charAt(i + 1))) < 0) {
                    warning.accept("Неизвестный или незавершённый код цвета возле позиции " + (i + 1));
                } else {
                    // Catches a valid code followed by a lone r, as in "§ar Text": i=0, the char
                    // at 2 is 'r' and the char at 3 is a space, so "§ar" is reported.
                    if (i + 2 < text.length() && text.charAt(i + 2) == 'r' && (i + 3 == text.length() || !Character.isLetterOrDigit(text.charAt(i + 3)))) {
                        warning.accept("Возможно, вместо " + text.substring(i, i + 3)
                                + " нужен §r: буква r сейчас видимая.");
                    }
                    // Skips the code character so it is not examined again as ordinary text.
                    i++;
                }
            }
        }
    }

    public static void checkLine(String key, String value, Consumer<String> warning) {
        checkFormatting(value, warning);
        // Formatting is still checked for blank values; null stops inside `checkFormatting` and
        // again here.
        if (value == null || value.isBlank()) return;

        if (NumericTranslation.hasExtraNumbers(key, value))
            warning.accept("Возможно, лишнее или изменённое число в переводе; проверьте значения и повторы.");

        var source = iconCounts(key);
        var target = iconCounts(value);
        // Warns only when both sides contain icons and some icon appears more often in the
        // translation than in the key; a key with one icon and a value with two warns, while fewer
        // icons pass.
        if (!source.isEmpty() && !target.isEmpty() && target.entrySet().stream()
                .anyMatch(entry -> entry.getValue() > source.getOrDefault(entry.getKey(), 0)))
            warning.accept("Иконки перевода отличаются от оригинала; проверьте символы, иначе могут появиться лишние значки.");
    }

    /**
     * Counts by `iconIdentity`, so different characters that share an identity add to the same
     * count.
     */
    private static Map<Character, Integer> iconCounts(String text) {
        var result = new HashMap<Character, Integer>();
        for (int i = 0; i < text.length(); i++) {
            char value = text.charAt(i);
            if (TranslationManager.isHypixelIcon(value))
                result.merge(TranslationManager.iconIdentity(value), 1, Integer::sum);
        }
        return result;
    }
}
