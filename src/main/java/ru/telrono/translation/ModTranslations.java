/*
 * Combines the entries of a source's "blocks" object into one JsonObject, rejecting malformed
 * "lines" or "rules" before each merge.
 */
package ru.telrono.translation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public final class ModTranslations {
    private ModTranslations() {
    }

    public static JsonObject flatten(JsonObject source) {
        JsonObject result = new JsonObject();
        // A source lacking "blocks" yields an empty object, not an error.
        if (!source.has("blocks")) return result;
        for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject("blocks").entrySet()) {
            // Underscore-prefixed keys such as "_note" are skipped.
            if (entry.getKey().startsWith("_")) continue;
            JsonObject block = entry.getValue().getAsJsonObject();
            if (block.has("lines") && !block.get("lines").isJsonObject()) {
                throw new IllegalArgumentException(entry.getKey() + ": lines must be an object");
            }
            if (block.has("rules") && !block.get("rules").isJsonArray()) {
                throw new IllegalArgumentException(entry.getKey() + ": rules must be an array");
            }
            // Each merge's result feeds the next merge, so blocks apply in entry order.
            result = BundledDictionaryOverlay.merge(result, block);
        }
        return result;
    }
}
