/*
 * Drives the translation hooks for other client mods through the launcher: REI search, SkyHanni
 * scoreboard lines and Skyblocker grid cells. Each event prints one tagged line, and shown joins
 * those lines in order, so one string comparison covers several cases.
 */
package ru.telrono;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OtherModsTest {
    @TempDir
    Path game;

    @Test
    void reiSearchFindsEntriesByRussianNamesAndTooltipWordsAndStillByEnglish() throws Exception {
        // Here the lore lines sit in a top-level "lines" map next to the item, not inside the item
        // entry as in StartTest.ITEMS.
        GameClient.dictionary(game, "items.json", """
                {"Aspect of the End": {"translation": "Аспект Края"},
                 "lines": {"Teleports you 8 blocks ahead.": "Телепортирует вас на 8 блоков вперёд."}}
                """);
        // Each input gives the search mode, the query and the item name; tooltip mode adds a lore
        // line. Expected results: "края" matches the translated name, "лук" matches nothing, and
        // "телепортирует" matches the translated lore despite the §7 code. The English queries
        // "aspect" and "blocks ahead" still match.
        String rei = GameClient.run(game, "rei text края | Aspect of the End", "rei text лук | Aspect of the End",
                "rei tooltip телепортирует | Aspect of the End | §7Teleports you 8 blocks ahead.",
                "rei text aspect | Aspect of the End", "rei tooltip blocks ahead | Aspect of the End | Teleports you 8 blocks ahead.")
                .shown("rei");
        assertEquals("match no match match match match", rei);
    }

    @Test
    void skyHanniLinesAreTranslatedOnlyWhileTheSkyBlockSidebarIsShown() throws Exception {
        GameClient.dictionary(game, "sidebar.json", "{\"lines\": {\"Objective\": \"Цель\"}}");
        // Before any sidebar, the SkyHanni line is left as is. After a SKYBLOCK sidebar it becomes
        // "Цель", and after a "Lobby" sidebar it is untranslated again.
        String lines = GameClient.run(game, "join mc.hypixel.net", "skyhanni §eObjective", "sidebar §e§lSKYBLOCK | Objective",
                "skyhanni §eObjective", "sidebar Lobby | Objective", "skyhanni §eObjective").shown("skyhanni");
        assertEquals("Objective Цель Objective", lines);
    }

    @Test
    void skyblockerGridCellsAreTranslatedUnlessItemTextIsPreservedOrTranslationIsOff() throws Exception {
        // Grid terms are translated one by one inside each cell, so "§6100 Coins" becomes "100
        // монет".
        GameClient.dictionary(game, "mods.json", "{\"blocks\": {\"skyblocker\": {\"gridTerms\": {\"Cost:\": \"Цена:\", \"Coins\": \"монет\"}}}}");
        // Grid cells drawn while a screen named here is open keep their English text.
        GameClient.dictionary(game, "menus.json", "{\"preserveItemTextScreens\": [\"Auction House\"]}");
        // "close" leaves the Auction House first, so the third grid is untranslated because of /ht
        // off, not because of the menu.
        String grid = GameClient.run(game, "grid §7Cost: | §6100 Coins", "menu 6 Auction House", "grid §7Cost: | §6100 Coins",
                "close", "/ht off", "grid §7Cost: | §6100 Coins").shown("grid");
        assertEquals("Цена: 100 монет Cost: 100 Coins Cost: 100 Coins", grid);
    }
}
