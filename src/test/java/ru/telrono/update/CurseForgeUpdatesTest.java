/*
 * Unit-tests CurseForgeUpdates.findUpdate, which takes JSON text with a "data" array of files, the
 * installed version and the running Minecraft version, and returns the newest acceptable release
 * or empty. release builds one file that passes every filter. find wraps files in that root with
 * 1.0.0 installed on 1.21.11. Tests then change one field at a time to show which field rejects a
 * file.
 */
package ru.telrono.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class CurseForgeUpdatesTest {
    /** An approved Fabric release of this project for Minecraft 1.21.11, named after the version. */
    static JsonObject release(long id, String version) {
        JsonObject file = new JsonObject();
        file.addProperty("id", id);
        file.addProperty("projectId", CurseForgeUpdates.PROJECT_ID);
        // status 4 and releaseType 1 are the values these tests treat as passing; 1 and 3 are
        // shown below to reject the file.
        file.addProperty("status", 4);
        file.addProperty("releaseType", 1);
        // Tag order is relied on below: index 0 is the loader, index 1 the Minecraft version.
        JsonArray tags = new JsonArray();
        tags.add("Fabric");
        tags.add("1.21.11");
        file.add("gameVersions", tags);
        // Both names carry the version and the "+mc1.21.11" suffix.
        file.addProperty("displayName", "hypixel-translator-" + version + "+mc1.21.11");
        file.addProperty("fileName", "hypixel-translator-" + version + "+mc1.21.11.jar");
        return file;
    }

    static Optional<CurseForgeUpdates.Release> find(JsonObject... files) {
        JsonArray data = new JsonArray();
        for (JsonObject file : files) data.add(file);
        JsonObject root = new JsonObject();
        root.add("data", data);
        return CurseForgeUpdates.findUpdate(root.toString(), "1.0.0", "1.21.11");
    }

    @Test
    void eachFilterPassesOverAnOtherwiseNewerRelease() {
        // The unchanged file is offered as 2.0.0 with file id 7.
        assertEquals(Optional.of(new CurseForgeUpdates.Release("2.0.0", 7)), find(release(7, "2.0.0")));
        Map<String, Consumer<JsonObject>> changes = new LinkedHashMap<>();
        changes.put("alpha release type", file -> file.addProperty("releaseType", 3));
        changes.put("alpha in the name", file -> {
            file.addProperty("displayName", "hypixel-translator-2.0.0-alpha.1");
            file.addProperty("fileName", "hypixel-translator-2.0.0-alpha.1.jar");
        });
        changes.put("other project", file -> file.addProperty("projectId", 42));
        changes.put("unapproved", file -> file.addProperty("status", 1));
        changes.put("other Minecraft version", file -> file.getAsJsonArray("gameVersions").set(1, new JsonPrimitive("1.21.10")));
        changes.put("not Fabric", file -> file.getAsJsonArray("gameVersions").set(0, new JsonPrimitive("Forge")));
        // The tags still say 1.21.11, so this case is rejected by the names' Minecraft suffix
        // alone.
        changes.put("mc suffix mismatch in the name", file -> {
            file.addProperty("displayName", "hypixel-translator-2.0.0+mc1.21.10");
            file.addProperty("fileName", "hypixel-translator-2.0.0-mc1.21.10.jar");
        });
        // A plain "1.0.0" equals the installed version, so it is not an update.
        changes.put("same as installed", file -> file.addProperty("displayName", "hypixel-translator-1.0.0"));
        changes.put("older", file -> file.addProperty("displayName", "hypixel-translator-0.9.0+mc1.21.11"));
        // Each change is applied to a fresh file, and its name labels the assertion so a failure
        // shows which filter let the file through.
        changes.forEach((name, change) -> {
            JsonObject file = release(7, "2.0.0");
            change.accept(file);
            assertEquals(Optional.empty(), find(file), name);
        });
    }

    @Test
    void newestIsChosenBySemanticVersionOrderWithItsCurseForgeLink() {
        // 1.10.0 beats 1.9.0 because parts are compared as numbers; comparing as strings would
        // pick 1.9.0.
        Optional<CurseForgeUpdates.Release> found = find(release(10, "1.9.0"), release(11, "1.10.0"), release(12, "1.2.0"));
        assertEquals(Optional.of(new CurseForgeUpdates.Release("1.10.0", 11)), found);
        // The link ends with the chosen file's id.
        assertEquals(URI.create("https://www.curseforge.com/minecraft/mc-mods/skyrus/files/11"), found.orElseThrow().url());
        // A release beats its own beta.
        assertEquals("1.2.0", find(release(21, "1.2.0"), release(22, "1.2.0-beta.1")).orElseThrow().version());
        // A beta is still offered when it is newer than both the other file and the installed
        // 1.0.0.
        assertEquals("1.2.0-beta.1", find(release(22, "1.2.0-beta.1"), release(23, "1.1.0")).orElseThrow().version());
    }

    @Test
    void displayNameIsReadFirstAndFileNameWhenItIsNoVersion() {
        JsonObject both = release(30, "1.3.0");
        // The file name claims 1.5.0, but the display name wins.
        both.addProperty("fileName", "hypixel-translator-1.5.0.jar");
        assertEquals("1.3.0", find(both).orElseThrow().version());
        JsonObject titled = release(31, "1.4.0");
        // A display name with no version falls back to the file name.
        titled.addProperty("displayName", "SkyRus for 1.21.11");
        assertEquals("1.4.0", find(titled).orElseThrow().version());
        JsonObject missing = release(32, "1.6.0");
        // A JSON null display name also falls back to the file name.
        missing.add("displayName", JsonNull.INSTANCE);
        assertEquals("1.6.0", find(missing).orElseThrow().version());
    }

    @Test
    void installedVersionMustMatchTheRunningMinecraft() {
        // JsonObject.toString gives the entry's JSON text for the array.
        String json = "{\"data\": [" + release(40, "1.1.0") + "]}";
        // A full file-style installed name whose suffix matches is read as 1.0.0.
        assertEquals("1.1.0", CurseForgeUpdates.findUpdate(json, "hypixel-translator-1.0.0+mc1.21.11", "1.21.11").orElseThrow().version());
        // A wrong Minecraft suffix, or a version that cannot be parsed, throws instead of
        // returning empty.
        assertThrows(IllegalArgumentException.class, () -> CurseForgeUpdates.findUpdate(json, "1.0.0+mc1.21.10", "1.21.11"));
        assertThrows(IllegalArgumentException.class, () -> CurseForgeUpdates.findUpdate(json, "snapshot", "1.21.11"));
    }
}
