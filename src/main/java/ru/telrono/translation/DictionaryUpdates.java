/*
 * Keeps on-disk JSON dictionary files in step with bundled defaults while keeping user edits. The
 * constructor loads every older bundled version from a zip resource into history. prepare must run
 * for a name before effective, because it records the known base versions that effective replays
 * through rebase. prepare overwrites a local file only when its bytes match a known version, after
 * copying the old bytes to a backup folder named by their SHA-256. retireKnownDefault deletes such
 * a file after the same backup check.
 */
package ru.telrono.translation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipInputStream;

public final class DictionaryUpdates {
    private final Path directory;
    /**
     * File name to the bytes of each older bundled version, in zip entry order; several zip
     * folders holding the same name add several versions.
     */
    private final Map<String, List<byte[]>> history = new HashMap<>();
    private final Map<String, List<JsonObject>> bases = new HashMap<>();

    public DictionaryUpdates(Path directory) throws IOException {
        this.directory = directory;
        try (var resource = DictionaryUpdates.class.getResourceAsStream("/defaults/legacy-dictionaries.zip")) {
            if (resource == null) throw new IOException("Отсутствуют данные обновления словарей");
            try (var zip = new ZipInputStream(resource)) {
                for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.isDirectory()) continue;
                    // Drops the leading folder, so "v1/menus.json" becomes "menus.json"; a name
                    // with no slash stays whole, since indexOf gives -1 and the substring starts
                    // at 0.
                    String name = entry.getName().substring(entry.getName().indexOf('/') + 1);
                    history.computeIfAbsent(name, ignored -> new ArrayList<>()).add(zip.readAllBytes());
                }
            }
        }
    }

    public void prepare(String name, byte[] current) throws IOException {
        var file = directory.resolve(name);
        var baseline = directory.resolve(".dictionary-baseline").resolve(name);
        var known = new ArrayList<>(history.getOrDefault(name, List.of()));
        // The versions are kept in the order history, stored baseline, current; effective rebases
        // through them in that same order.
        if (Files.isRegularFile(baseline)) known.add(Files.readAllBytes(baseline));
        var parsedKnown = new ArrayList<JsonObject>();
        for (byte[] source : known) parsedKnown.add(parseJsonObject(source));
        parsedKnown.add(parseJsonObject(current));
        // Bases are recorded before any file check, so they are set even when the local file turns
        // out unparsable below.
        bases.put(name, parsedKnown);
        if (!Files.exists(file)) {
            writeAtomically(file, current);
            writeAtomically(baseline, current);
            return;
        }

        byte[] local = Files.readAllBytes(file);
        try {
            parseJsonObject(local);
        } catch (RuntimeException invalid) {
            // An unparsable local file is left exactly as it is, and no baseline is written for
            // it.
            return;
        }
        if (Arrays.equals(local, current)) {
            if (!Files.exists(baseline)) writeAtomically(baseline, current);
            return;
        }

        var backup = directory.resolve("backups/dictionary-update").resolve(sha256Hex(local)).resolve(name);
        if (!Files.exists(backup)) writeAtomically(backup, local);
        // Re-reading the backup confirms the bytes on disk; an existing backup at the same hash
        // path whose content differs stops the update with an exception.
        if (!Arrays.equals(Files.readAllBytes(backup), local))
            throw new IOException("Не удалось проверить резервную копию " + name);

        // A match means the user never edited the file, so it is replaced by current; otherwise
        // the edits stay and the baseline is only created if missing, never advanced.
        boolean unchanged = known.stream().anyMatch(source -> Arrays.equals(source, local));
        if (unchanged) {
            writeAtomically(file, current);
            writeAtomically(baseline, current);
        } else if (!Files.exists(baseline)) {
            writeAtomically(baseline, current);
        }
    }

    public void retireKnownDefault(String name) throws IOException {
        var file = directory.resolve(name);
        if (!Files.isRegularFile(file)) return;
        byte[] local = Files.readAllBytes(file);
        if (history.getOrDefault(name, List.of()).stream().noneMatch(old -> Arrays.equals(old, local))) return;
        var backup = directory.resolve("backups/dictionary-update").resolve(sha256Hex(local)).resolve(name);
        if (!Files.exists(backup)) writeAtomically(backup, local);
        if (!Arrays.equals(Files.readAllBytes(backup), local))
            throw new IOException("Backup verification failed: " + name);
        Files.delete(file);
    }

    public JsonObject effective(String name, JsonObject local, JsonObject current) {
        JsonElement result = local;
        // With no recorded bases, for example when prepare was not called for this name, local
        // goes straight to the overlay merge.
        for (var base : bases.getOrDefault(name, List.of())) {
            var flattenedBase = name.equals("menus.json") ? MenuBlocks.flatten(base) : base;
            result = rebase(result, flattenedBase, current);
        }
        return BundledDictionaryOverlay.merge(result.getAsJsonObject(), current);
    }

    public static JsonElement rebase(
            JsonElement local,
            JsonElement base,
            JsonElement current) {
        // Equal to base means untouched, so the new default wins; a null current tells the caller
        // to remove the key or rule.
        if (Objects.equals(local, base)) return current == null ? null : current.deepCopy();
        if (local == null || base == null || !local.isJsonObject() || !base.isJsonObject()) {
            // Rule arrays are matched by their "source" string. A rule absent from base is a user
            // addition and is kept as is. Example: local [{source:a,x:1}] with an identical base
            // rule and current [] gives a null current rule, so rebase returns null and the rule
            // is dropped.
            if (isRuleArray(local) && isRuleArray(base) && (current == null || isRuleArray(current))) {
                var result = new JsonArray();
                for (var rule : local.getAsJsonArray()) {
                    String source = rule.getAsJsonObject().get("source").getAsString();
                    var oldRule = findRule(base, source);
                    var currentRule = findRule(current, source);
                    var merged = oldRule == null ? rule : rebase(rule, oldRule, currentRule);
                    if (merged != null) result.add(merged.deepCopy());
                }
                return result;
            }
            // Scalars and mismatched kinds that differ from base keep the local value.
            return local == null ? null : local.deepCopy();
        }
        var result = local.getAsJsonObject().deepCopy();
        var currentObject = current != null && current.isJsonObject() ? current.getAsJsonObject() : new JsonObject();
        for (var entry : base.getAsJsonObject().entrySet()) {
            String key = entry.getKey();
            // Keys starting with "_" are never rebased, and keys the user deleted stay deleted;
            // keys present only in current are not added here.
            if (key.startsWith("_") || !result.has(key)) continue;
            var merged = rebase(result.get(key), entry.getValue(), currentObject.get(key));
            if (merged == null) result.remove(key);
            else result.add(key, merged);
        }
        return result;
    }

    private static boolean isRuleArray(JsonElement value) {
        if (value == null || !value.isJsonArray()) return false;
        for (var rule : value.getAsJsonArray())
            if (!rule.isJsonObject() || !rule.getAsJsonObject().has("source")) return false;
        return true;
    }

    private static JsonElement findRule(JsonElement array, String source) {
        if (array == null) return null;
        for (var rule : array.getAsJsonArray())
            if (source.equals(rule.getAsJsonObject().get("source").getAsString())) return rule;
        return null;
    }

    private static JsonObject parseJsonObject(byte[] bytes) {
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String sha256Hex(byte[] bytes) throws IOException {
        try {
            // Yields 64 lowercase hex characters, used as a folder name so different contents get
            // separate backups.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void writeAtomically(Path target, byte[] bytes) throws IOException {
        Files.createDirectories(target.getParent());
        // The temporary file sits in the target folder so the atomic move stays on one file
        // system; after a failed move the finally block removes it.
        var temporary = Files.createTempFile(target.getParent(), ".ht-update-", ".tmp");
        try {
            Files.write(temporary, bytes);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
