/*
 * Overlays a bundled JSON dictionary onto a local one and returns a new object. Local values
 * always win, and only missing entries are added. Nested objects are merged recursively, three
 * named arrays are unioned, and any other conflict keeps the local value.
 */
package ru.telrono.translation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class BundledDictionaryOverlay {
   private static final Pattern CODES = Pattern.compile("§[0-9a-fk-ors]", Pattern.CASE_INSENSITIVE);
   private static final Pattern SPACES = Pattern.compile("[\\s\\u00a0\\u202f]+");

   private BundledDictionaryOverlay() {
   }

   /**
    * Дополняет локальный словарь недостающими записями из встроенного.
    * При совпадении ключей побеждает локальная запись; массивы {@code screens},
    * {@code preserveItemTextScreens} и {@code rules} дополняются без повторов,
    * а записи {@code rules} сравниваются по полю {@code source}.
    */
   public static JsonObject merge(final JsonObject local, final JsonObject bundled) {
      // Works on a deep copy, so the caller's local tree is never mutated, and the arrays appended
      // to below belong only to the copy.
      final JsonObject result = local.deepCopy();
      // Built lazily, only the first time a bundled key has no exact match. It maps each
      // normalized local key to its original spelling.
      Map<String, String> localKeys = null;
      for (final Map.Entry<String, JsonElement> entry : bundled.entrySet()) {
         String key = entry.getKey();
         // Bundled keys that start with an underscore are never copied or merged.
         if (key.startsWith("_")) {
            continue;
         }
         if (!result.has(key)) {
            if (localKeys == null) {
               localKeys = new HashMap<>();
               for (final String localKey : local.keySet()) {
                  localKeys.put(normalizeKey(localKey), localKey);
               }
            }
            // Redirects a bundled key to a local key that differs only in § codes, case or
            // whitespace. For example, bundled "§aGold  Ore" normalizes to "gold ore" and lands on
            // a local "gold ore", whose value is kept.
            key = localKeys.getOrDefault(normalizeKey(key), key);
         }
         final JsonElement existing = result.get(key);
         final JsonElement fallback = entry.getValue();
         if (existing == null) {
            result.add(key, fallback.deepCopy());
         } else if (existing.isJsonObject() && fallback.isJsonObject()) {
            result.add(key, merge(existing.getAsJsonObject(), fallback.getAsJsonObject()));
         } else if (existing.isJsonArray() && fallback.isJsonArray()
               && Set.of("screens", "preserveItemTextScreens", "rules").contains(key)) {
            final JsonArray combined = existing.getAsJsonArray();
            final Set<String> identities = new HashSet<>();
            for (final JsonElement value : combined) {
               identities.add(identityOf(key, value));
            }
            for (final JsonElement value : fallback.getAsJsonArray()) {
               // Set.add returns false for an identity already seen, so repeats inside the bundled
               // array itself are skipped as well.
               if (identities.add(identityOf(key, value))) {
                  combined.add(value.deepCopy());
               }
            }
         }
      }
      return result;
   }

   private static String normalizeKey(final String key) {
      return SPACES.matcher(CODES.matcher(key).replaceAll("").strip()).replaceAll(" ").toLowerCase(Locale.ROOT);
   }

   private static String identityOf(final String key, final JsonElement value) {
      // A rule object that has a source field is identified by that string alone, so a bundled
      // rule with the same source as a local one is not added even if its other fields differ.
      // Every other element is compared by its full JSON text.
      return key.equals("rules") && value.isJsonObject() && value.getAsJsonObject().has("source")
         ? value.getAsJsonObject().get("source").getAsString() : value.toString();
   }
}
