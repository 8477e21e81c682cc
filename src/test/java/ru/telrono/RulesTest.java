/*
 * Calls the mod's rule classes directly in the test JVM, without launching the game.
 * JoinNotice.Session is driven tick by tick and told about joins and disconnects.
 * DuplicateModGuard.check receives a list of mod jars and folders, built here by the jar helper.
 * ChatCapture.isEligible judges a single chat line.
 */
package ru.telrono;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.telrono.translation.ChatCapture;

/** Rules under the join notice, the duplicate guard and chat capture. */
class RulesTest {
    @TempDir
    Path dir;

    @Test
    void onlyHypixelHostsCountAsHypixel() {
        // Surrounding spaces, letter case, the ":25565" port and a trailing root dot all still
        // count as Hypixel.
        assertTrue(JoinNotice.isHypixel(" MC.Hypixel.net:25565 "));
        assertTrue(JoinNotice.isHypixel("hypixel.net."));
        // A host that only ends in the same letters, without a dot boundary, is rejected.
        assertFalse(JoinNotice.isHypixel("nothypixel.net"));
        // Having hypixel.net at the start of a longer host is not enough.
        assertFalse(JoinNotice.isHypixel("hypixel.net.example.com"));
        // Null gives false instead of an exception.
        assertFalse(JoinNotice.isHypixel(null));
    }

    @Test
    void joinNoticeWaitsInTheWorldAndShowsOncePerConnection() {
        JoinNotice.Session session = new JoinNotice.Session();
        session.join("mc.hypixel.net");
        // In-world ticks 1 to 99 all return false.
        for (int tick = 1; tick < 100; tick++) assertFalse(session.tick(true), "tick " + tick);
        // A tick outside a world neither counts nor resets the count. The next in-world tick is
        // the 100th, and it fires.
        assertFalse(session.tick(false));
        assertTrue(session.tick(true));
        // Joining again without a disconnect does not re-arm the notice, so it shows once per
        // connection.
        session.join("mc.hypixel.net");
        assertFalse(session.tick(true));
        // After a disconnect and a fresh join, the count starts over: 99 ticks pass silently and
        // the 100th fires.
        session.disconnect();
        session.join("mc.hypixel.net");
        for (int tick = 1; tick < 100; tick++) session.tick(true);
        assertTrue(session.tick(true));
    }

    @Test
    void duplicateGuardCountsOnlyCopiesOfThisMod() throws IOException {
        Path copy = jar("copy.jar", "{\"id\": \"hypixel_translator\", \"version\": \"1.0.0\"}");
        Path other = jar("other.jar", "{\"id\": \"other_mod\", \"version\": \"2.0.0\"}");
        // A file that is not a zip at all, used to check that unreadable entries are passed over.
        Path broken = Files.writeString(dir.resolve("broken.jar"), "not a zip");
        Path folder = Files.createDirectories(dir.resolve("dev"));
        // A development folder whose metadata has no version field.
        Files.writeString(folder.resolve("fabric.mod.json"), "{\"id\": \"hypixel_translator\"}");
        // One copy of this mod plus an unrelated mod and the broken file must not stop start-up.
        assertDoesNotThrow(() -> DuplicateModGuard.check(List.of(copy, other, broken)));
        // The jar and the folder are two copies of the same id, so the check throws.
        IllegalStateException stop = assertThrows(IllegalStateException.class, () -> DuplicateModGuard.check(List.of(copy, other, folder)));
        // Each copy is listed as "name — version", with "?" where no version is given, in the
        // order the paths were passed.
        assertTrue(stop.getMessage().endsWith("copy.jar — 1.0.0\ndev — ?\n"), stop.getMessage());
    }

    @Test
    void captureTakesSystemAndNpcChatButNotPlayersOrItsOwnLines() {
        assertTrue(ChatCapture.isEligible("§eYou have §a5 §eunclaimed rewards!"));
        assertTrue(ChatCapture.isEligible("[NPC] Kat: Hello there!"));
        // Player chat, such as a party message, is not captured.
        assertFalse(ChatCapture.isEligible("Party > [MVP+] Steve: hi"));
        // Lines beginning with the mod's own "[HT]" tag are excluded, so the mod never captures
        // its own replies.
        assertFalse(ChatCapture.isEligible("[HT] Перевод включён."));
        assertFalse(ChatCapture.isEligible("   "));
    }

    /**
     * Builds a jar whose only entry is fabric.mod.json holding the given text.
     */
    private Path jar(String name, String metadata) throws IOException {
        Path path = dir.resolve(name);
        // Resources close in reverse order, so the jar's zip directory is finished before the file
        // stream closes.
        try (OutputStream file = Files.newOutputStream(path); JarOutputStream jar = new JarOutputStream(file)) {
            jar.putNextEntry(new JarEntry("fabric.mod.json"));
            jar.write(metadata.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return path;
    }
}
