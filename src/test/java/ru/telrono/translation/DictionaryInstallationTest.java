/*
 * Checks TranslationManager's handling of the dictionary folder. With true, it installs every
 * bundled dictionary. On a later load it keeps a user's edited file and backs it up under
 * backups/dictionary-update. A malformed file is counted as a load error instead of stopping the
 * load.
 */
package ru.telrono.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryInstallationTest {
    @TempDir
    Path dir;

    @Test
    void installsEveryBundledDictionaryAndKeepsAUsersEdit() throws IOException {
        // The first load goes into an empty folder, so every bundled file, including the state/
        // subfolder, must appear.
        new TranslationManager(dir, true).load();
        for (String name : List.of("materials.json", "items.json", "weapons.json", "armor.json", "equipment.json",
                "accessories-minions-pets.json", "accessories.json", "tools.json", "consumables.json", "skins.json",
                "enchantments.json", "reforge.json", "npc.json", "quests.json", "menus.json", "sidebar.json",
                "actionbar.json", "chat.json", "system-chat.json", "mods.json", "locations.json",
                "state/rarities.json", "state/stats.json", "state/categories.json", "state/common.json")) {
            assertTrue(Files.isRegularFile(dir.resolve(name)), name);
        }
        // gui.json is expected not to be installed.
        assertTrue(Files.notExists(dir.resolve("gui.json")));

        String edited = "{\"Aspect of the End\": \"Аспект Края\"}\n";
        // Replaces the bundled items.json with a user's one-entry file before the second load.
        Files.writeString(dir.resolve("items.json"), edited);
        TranslationManager manager = new TranslationManager(dir, true);
        manager.load();
        // Zero errors, byte-for-byte the same file, and one item: the flat name-to-translation
        // form loads as a single item.
        assertEquals(0, manager.getLoadErrorCount());
        assertEquals(edited, Files.readString(dir.resolve("items.json")));
        assertEquals(1, manager.getItemCount());
        // walk searches every level, since the backup's subfolder layout is not fixed by this
        // test.
        try (Stream<Path> backups = Files.walk(dir.resolve("backups/dictionary-update"))) {
            assertTrue(backups.anyMatch(path -> path.endsWith("items.json")));
        }
    }

    @Test
    void aBrokenUserDictionaryIsReportedAsALoadError() throws IOException {
        Files.writeString(dir.resolve("chat.json"), "{\"unclosed\": ");
        TranslationManager manager = new TranslationManager(dir, false);
        manager.load();
        // load does not throw on the bad file. It records one error whose text starts with the
        // file name.
        assertEquals(1, manager.getLoadErrorCount());
        assertTrue(manager.getLoadErrors().getFirst().startsWith("chat.json"), manager.getLoadErrors().toString());
    }
}
