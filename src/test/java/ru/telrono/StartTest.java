/*
 * Full start-up runs through the launcher. They cover installing the bundled dictionaries, /ht
 * command replies, tooltips with and without a menu open, chat capture to files, the timed join
 * notice, and the duplicate guard stopping start-up. Some checks search the raw output, others
 * filter it by kind.
 */
package ru.telrono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    /**
     * Shared with HooksTest: one item with a name translation and one lore line.
     */
    static final String ITEMS = """
            {"Aspect of the End": {"translation": "Аспект Края",
              "lines": {"Teleports you 8 blocks ahead.": "Телепортирует вас на 8 блоков вперёд."}}}
            """;

    @TempDir
    Path game;

    @Test
    void startUpInstallsAndLoadsTheBundledDictionaries() throws Exception {
        // No input lines are given, so the client starts, gets a single newline and is expected to
        // exit with code 0.
        GameClient.Result result = GameClient.run(game);
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(Files.isRegularFile(game.resolve("config/hypixel-translator/state/common.json")));
        // The start-up log is expected to report an item count of 0.
        assertTrue(result.output().contains("[Hypixel Translator] Items: 0"), result.output());
        assertTrue(result.output().contains("[Hypixel Translator] Client initialized."), result.output());
    }

    @Test
    void commandsAnswerInChatAndBadInputGetsTheDispatchersError() throws Exception {
        // A truncated chat.json gives exactly one load error for /ht errors to report.
        GameClient.dictionary(game, "chat.json", "{\"broken\": ");
        // "/ht errors 2" asks for a page past the only one. "/ht errors 0" breaks the argument's
        // lower bound of 1. "/ht nope" names no known subcommand.
        String chat = GameClient.run(game, "/ht off", "/ht status", "/ht errors", "/ht errors 2", "/ht errors 0", "/ht nope")
                .shown("chat");
        assertTrue(chat.contains("Перевод выключен."), chat);
        // /ht status reports the build, translation state, Minecraft version and dictionary
        // hashes.
        assertTrue(chat.contains("Сборка 1.0.0. Перевод: выключен"), chat);
        assertTrue(chat.contains("Minecraft 1.21.11"), chat);
        assertTrue(chat.contains("SHA-256 словарей:"), chat);
        assertTrue(chat.contains("Ошибка: chat.json: неверный JSON"), chat);
        assertTrue(chat.contains("Доступны страницы 1–1."), chat);
        // The bound error is the command dispatcher's own message, not the mod's.
        assertTrue(chat.contains("Integer must be at least 1, found 0"), chat);
        assertTrue(chat.contains("\"nope\""), chat);
    }

    @Test
    void tooltipsAreTranslatedAlsoWithAChestMenuOpen() throws Exception {
        GameClient.dictionary(game, "items.json", ITEMS);
        // The second hover comes after a six-row menu opens and its name has no colour code. Both
        // hovers must give the same translation.
        String tooltip = GameClient.run(game, "hover §9Aspect of the End | §7Teleports you 8 blocks ahead.",
                "menu 6 Auction House", "hover Aspect of the End | §7Teleports you 8 blocks ahead.").shown("tooltip");
        assertEquals("Аспект Края Телепортирует вас на 8 блоков вперёд. Аспект Края Телепортирует вас на 8 блоков вперёд.", tooltip);
    }

    @Test
    void captureWritesEligibleChatWithBothComponents() throws Exception {
        // Capture is started before the join. The party line is not eligible, so two records are
        // expected.
        GameClient.run(game, "/ht capture start", "join mc.hypixel.net", "chat §eYou have §a5 §eunclaimed rewards!",
                "chat [NPC] Kat: Hello there!", "chat Party > Steve: hi", "/ht capture stop");
        Path captures = game.resolve("config/hypixel-translator/captures");
        List<String> records;
        try (Stream<Path> files = Files.list(captures)) {
            // Reads the first file in the captures folder; this run writes one capture session.
            records = Files.readAllLines(files.findFirst().orElseThrow());
        }
        // Each record is one JSON line.
        assertEquals(2, records.size(), records.toString());
        JsonObject first = JsonParser.parseString(records.getFirst()).getAsJsonObject();
        // The first record's original component still carries its colour codes, and the record
        // also holds a translated component.
        assertEquals("§eYou have §a5 §eunclaimed rewards!", first.getAsJsonObject("component").get("text").getAsString());
        assertTrue(first.has("translatedComponent"));
        // The second record's text is read from its top level.
        assertEquals("[NPC] Kat: Hello there!", JsonParser.parseString(records.get(1)).getAsJsonObject().get("text").getAsString());
    }

    @Test
    void joinNoticeShowsOnceAHundredTicksAfterJoiningHypixelOnly() throws Exception {
        // The non-Hypixel join waits longer than the Hypixel marker yet must give no notice. On
        // Hypixel the notice must follow the marker printed after "wait 4" and appear only once
        // despite the later waits.
        String output = GameClient.run(game, "join example.com", "wait 5.5", "leave", "join mc.hypixel.net",
                "wait 4", "chat marker", "wait 2", "wait 5").output();
        int marker = output.indexOf("[chat] marker");
        int notice = output.indexOf("[Hypixel Translator] Нашли ошибку");
        // notice > marker also fails when the notice is missing, since indexOf then returns -1.
        assertTrue(marker >= 0 && notice > marker, output);
        // Equal first and last positions mean the notice text occurs exactly once.
        assertEquals(notice, output.lastIndexOf("[Hypixel Translator] Нашли ошибку"), output);
    }

    @Test
    void duplicateGuardStopsStartUpNamingBothCopies() throws Exception {
        Path mods = Files.createDirectories(game.resolve("mods"));
        // Copies this mod's own fabric.mod.json from the classpath into a jar in the mods folder,
        // so the same mod id is present twice.
        try (OutputStream file = Files.newOutputStream(mods.resolve("hypixel-translator-copy.jar"));
             JarOutputStream jar = new JarOutputStream(file);
             InputStream metadata = StartTest.class.getResourceAsStream("/fabric.mod.json")) {
            jar.putNextEntry(new JarEntry("fabric.mod.json"));
            metadata.transferTo(jar);
        }
        // Start-up must fail with a non-zero exit, name the copy with its version, and never reach
        // initialization.
        GameClient.Result stopped = GameClient.run(game, "/ht status");
        assertNotEquals(0, stopped.exitCode());
        assertTrue(stopped.output().contains("Multiple Hypixel Translator copies found"), stopped.output());
        assertTrue(stopped.output().contains("hypixel-translator-copy.jar — 1.0.0"), stopped.output());
        assertFalse(stopped.output().contains("Client initialized."), stopped.output());

        // With fabric.development=true the same folder starts normally, and the status line is
        // marked "; dev.".
        GameClient.Result development = GameClient.run(game, List.of("-Dfabric.development=true"), "/ht status");
        assertEquals(0, development.exitCode(), development.output());
        assertTrue(development.shown("chat").contains("; dev."), development.output());
    }
}
