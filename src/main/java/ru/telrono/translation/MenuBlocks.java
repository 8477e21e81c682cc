/*
 * Merges a translation config split into named "blocks" into one flat object, then reorders keys
 * within sections as "precedence" lists. Block entries are merged in order and the top-level
 * object last, so later values replace earlier ones under the same key. Only the sections named in
 * mergeBlock are copied, so "blocks" and "precedence" do not appear in the result.
 */
package ru.telrono.translation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MenuBlocks {
    private MenuBlocks() {
    }

    public static JsonObject flatten(JsonObject source) {
        // Without blocks the source object itself is returned, not a copy.
        if (!source.has("blocks")) return source;
        JsonObject result = new JsonObject();
        for (var block : source.getAsJsonObject("blocks").entrySet()) {
            // Keys starting with "_comment" hold no data and are skipped.
            if (block.getKey().startsWith("_comment")) continue;
            mergeBlock(result, block.getValue().getAsJsonObject());
        }
        mergeBlock(result, source);

        if (source.has("precedence")) for (var section : source.getAsJsonObject("precedence").entrySet()) {
            if (!result.has(section.getKey())) continue;
            JsonObject entries = result.getAsJsonObject(section.getKey());
            List<String> keys = new ArrayList<>(entries.keySet());
            // Positions are updated after each group, so later groups see earlier reorderings.
            Map<String, Integer> positions = indexKeys(keys);
            for (JsonElement group : section.getValue().getAsJsonArray()) {
                List<String> ordered = new ArrayList<>();
                for (JsonElement key : group.getAsJsonArray())
                    if (positions.containsKey(key.getAsString()) && !ordered.contains(key.getAsString()))
                        ordered.add(key.getAsString());
                // Groups naming fewer than two present keys cannot reorder anything.
                if (ordered.size() < 2) continue;
                // Group keys take the slots their members already occupy, in group order. With
                // keys a, b, c, d and group [d, b], slots 1 and 3 become d and b, giving a, d, c,
                // b.
                List<Integer> slots = ordered.stream().map(positions::get).sorted().toList();
                for (int i = 0; i < ordered.size(); i++) {
                    keys.set(slots.get(i), ordered.get(i));
                    positions.put(ordered.get(i), slots.get(i));
                }
            }
            JsonObject sorted = new JsonObject();
            for (String key : keys) sorted.add(key, entries.get(key));
            result.add(section.getKey(), sorted);
        }
        return result;
    }

    private static Map<String, Integer> indexKeys(List<String> keys) {
        Map<String, Integer> result = new HashMap<>();
        for (int i = 0; i < keys.size(); i++) result.put(keys.get(i), i);
        return result;
    }

    /**
     * Object sections are merged key by key, replacing earlier values; array sections are appended
     * with duplicates, compared by JSON equality, dropped.
     */
    private static void mergeBlock(JsonObject target, JsonObject block) {
        for (String section : List.of("titles", "bestiaryTitles", "factoryRabbits", "bazaarGroups", "lines",
            "prefixes", "suffixes", "words", "gui")) {
            if (!block.has(section)) continue;
            if (!target.has(section)) target.add(section, new JsonObject());
            for (var entry : block.getAsJsonObject(section).entrySet()) {
                target.getAsJsonObject(section).add(entry.getKey(), entry.getValue());
            }
        }
        for (String section : List.of("screens", "preserveItemTextScreens", "bestiaryRewards")) {
            if (!block.has(section)) continue;
            if (!target.has(section)) target.add(section, new JsonArray());
            Set<JsonElement> present = new HashSet<>();
            for (JsonElement entry : target.getAsJsonArray(section)) present.add(entry);
            for (JsonElement entry : block.getAsJsonArray(section)) {
                if (present.add(entry)) target.getAsJsonArray(section).add(entry);
            }
        }
    }
}
