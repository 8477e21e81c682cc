/*
 * Runs the update check end to end. CurseForgeStandIn serves releases.json, and the launched
 * client is pointed at it through -Dhypixel_translator.updateFeed. The chat output is split around
 * marker lines to check when the notice appears. A second run checks that the on/off setting
 * survives in update-check.json, and the message shown when the check cannot complete.
 */
package ru.telrono.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import net.curseforge.standin.CurseForgeStandIn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.telrono.GameClient;

/** The update check through the launcher, against the CurseForge stand-in. */
class UpdateCheckTest {
    /**
     * Only 1.1.0 qualifies: 1.3.0 is unapproved and 0.9.0 is older than the installed version.
     */
    static final String NOTICE = "[SkyRus] Доступна новая версия 1.1.0. Открыть CurseForge.";

    @TempDir
    Path game;

    /**
     * A second folder keeps the feed file out of the game folder.
     */
    @TempDir
    Path dir;

    @Test
    void joiningHypixelChecksOnceAndShowsTheNoticeOnceAndOffOnPersist() throws Exception {
        JsonObject unapproved = CurseForgeUpdatesTest.release(6, "1.3.0");
        unapproved.addProperty("status", 1);
        // The file holds a bare array of three release entries.
        Path releases = Files.writeString(dir.resolve("releases.json"), "[" + CurseForgeUpdatesTest.release(5, "1.1.0")
                + "," + CurseForgeUpdatesTest.release(4, "0.9.0") + "," + unapproved + "]");
        Path settings = game.resolve("config/hypixel-translator/update-check.json");
        String chat;
        try (CurseForgeStandIn standIn = CurseForgeStandIn.start(0, releases)) {
            // Joins Hypixel, waits, then prints the "early" and "late" markers. After that it asks
            // /ht update, turns the check off and asks again.
            chat = GameClient.run(game, List.of("-Dhypixel_translator.updateFeed=" + standIn.feed(CurseForgeUpdates.PROJECT_ID)),
                    "join mc.hypixel.net", "wait 4", "chat early", "wait 2", "chat late", "wait 3",
                    "/ht update", "wait 1", "/ht update off", "/ht update").shown("chat");
            // One request in total shows the /ht update reply reuses the join's result.
            assertEquals(1, standIn.requests(), "one check for the join, the command answers from it");
        }
        // early is everything before "early", late everything from "late" on, and between is what
        // lies in the middle.
        String early = chat.substring(0, chat.indexOf("early")), late = chat.substring(chat.indexOf("late"));
        String between = chat.substring(early.length(), chat.length() - late.length());
        // No notice before "early", exactly one between the markers (the join check), and one more
        // after "late" (the /ht update reply).
        assertEquals(List.of(0, 1, 1), List.of(count(early, NOTICE), count(between, NOTICE), count(late, NOTICE)), chat);
        // The output ends with the off confirmation, followed by /ht update's reply in the off
        // state.
        assertTrue(late.endsWith("[HT] Проверка обновлений выключена. [SkyRus] Проверка обновлений выключена. Включить: /ht update on"), chat);
        assertTrue(Files.readString(settings).contains("\"enabled\": false"));

        // The setting outlasts a restart; turned on, the check runs against a stopped stand-in.
        CurseForgeStandIn stopped = CurseForgeStandIn.start(0, releases);
        // Closed before the second run, so the check there cannot complete.
        stopped.close();
        String down = GameClient.run(game, List.of("-Dhypixel_translator.updateFeed=" + stopped.feed(CurseForgeUpdates.PROJECT_ID)),
                "join example.com", "/ht update", "/ht update on", "wait 2", "/ht update test").shown("chat");
        assertTrue(down.startsWith("[SkyRus] Проверка обновлений выключена. Включить: /ht update on [HT] Проверка обновлений включена."), down);
        assertTrue(down.contains("[SkyRus] Не удалось проверить обновления."), down);
        assertTrue(down.contains("[SkyRus · ТЕСТ] Пример уведомления о новой версии 1.0.0."), down);
        assertTrue(Files.readString(settings).contains("\"enabled\": true"));
    }

    static int count(String text, String part) {
        // With limit -1 trailing empty parts are kept, so every match counts. "aXbX" split on "X"
        // gives three parts, hence 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
