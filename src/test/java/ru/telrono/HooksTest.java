/*
 * Each test writes dictionaries into a fresh game folder, runs the launched client on scripted
 * input lines and compares the printed text. Input lines name an event and its text, such as "chat
 * ...", "menu ...", "sidebar a | b" or "hold ...", and "render" prints what is currently on
 * screen. Because the same event is repeated after "/ht off", each expected string ends with the
 * untranslated original.
 */
package ru.telrono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chat, screen and HUD hooks, driven through the launcher; each job also checks /ht off. */
class HooksTest {
    /**
     * JUnit makes a new folder for each test method, so dictionaries written in one test never
     * reach another.
     */
    @TempDir
    Path game;

    @Test
    void chatShowsServerMessagesTranslatedAndKeepsNoticesCentred() throws Exception {
        // The {amount} slot is typed as a number. The expected line shows colour codes dropped and
        // 5 carried from the source text into the translation.
        GameClient.dictionary(game, "system-chat.json", """
                {"rules": [
                  {"source": "You have {amount} unclaimed rewards!", "translation": "У вас {amount} невостребованных наград!",
                   "variables": {"amount": "number"}},
                  {"source": "COLLECTION LEVEL UP {name}", "translation": "НОВЫЙ УРОВЕНЬ КОЛЛЕКЦИИ {name}"},
                  {"source": "Открыть CurseForge", "translation": "Open CurseForge"}]}
                """);
        // NPC lines are keyed by the NPC's name. The expected output keeps the "[NPC] Kat: "
        // prefix and replaces only the spoken text.
        GameClient.dictionary(game, "npc.json", "{\"Kat\": {\"lines\": {\"Hello there!\": \"Привет!\"}}}");
        // "/ht update test" prints the mod's own sample update notice between the other chat
        // lines; its text is checked below.
        String output = GameClient.run(game, "chat §eYou have §a5 §eunclaimed rewards!", "chat [NPC] Kat: Hello there!",
                "chat Открыть CurseForge", "/ht update test", "chat              §6§lCOLLECTION LEVEL UP §eWheat IV",
                "/ht off", "chat [NPC] Kat: Hello there!").output();
        assertTrue(output.contains("[chat] У вас 5 невостребованных наград!\n"), output);
        assertTrue(output.contains("[chat] [NPC] Kat: Привет!\n"), output);
        assertTrue(output.contains("[chat] Open CurseForge\n"), output);
        // The sample notice still contains "Открыть CurseForge", even though a rule above maps
        // that phrase to English. So the mod's own notice is not run through the chat dictionary.
        assertTrue(output.contains("1.0.0. Открыть CurseForge."), output);
        // Colour codes are gone and the leading padding is shorter than in the input, since the
        // Russian heading is wider, so the line stays centred.
        assertTrue(output.contains("[chat]           НОВЫЙ УРОВЕНЬ КОЛЛЕКЦИИ Wheat IV\n"), output);
        // endsWith proves the last chat line, sent after /ht off, comes out unchanged and nothing
        // is printed after it.
        assertTrue(output.endsWith("[chat] [NPC] Kat: Hello there!\n"), output);
    }

    @Test
    void screenTextIsTranslatedByTheMenuAndCommonDictionaries() throws Exception {
        GameClient.dictionary(game, "menus.json", """
                {"blocks": {"ah": {"screens": ["Auction House"], "titles": {"Auction House": "Аукцион"}},
                            "bazaar": {"screens": ["Bazaar"], "titles": {"Bazaar": "Базар"}}},
                 "precedence": {"titles": [["Bazaar", "Bazaar", "Auction House"]]}}
                """);
        // A file under state/ supplies text that belongs to no menu block; here it covers the
        // inventory label rendered below the title.
        GameClient.dictionary(game, "state/common.json", "{\"Inventory\": \"Инвентарь\"}");
        // Opens a six-row menu titled Auction House and renders it twice, once translated and once
        // after /ht off.
        GameClient.Result result = GameClient.run(game, "menu 6 Auction House", "render", "/ht off", "render");
        // Each render prints the title, then the inventory label: the Russian pair first, then the
        // English pair.
        assertEquals("Аукцион Инвентарь Auction House Inventory", result.shown("screen"));
    }

    @Test
    void skyBlockSidebarIsDrawnTranslatedInScoreOrder() throws Exception {
        // The sidebar draws on three dictionaries: sidebar.json for fixed lines, locations.json
        // for the place after ⏣, and quests.json for the objective text.
        GameClient.dictionary(game, "sidebar.json", "{\"lines\": {\"Early Spring\": \"Ранняя весна\", \"Objective\": \"Цель\"}}");
        GameClient.dictionary(game, "locations.json", "{\"Village\": \"Деревня\"}");
        GameClient.dictionary(game, "quests.json", "{\"Talk to Kat\": \"Поговорите с Кэт\"}");
        // Sidebar lines are separated by " | " and the first is the title. Joining a Hypixel host
        // comes before any sidebar.
        GameClient.Result result = GameClient.run(game, "join mc.hypixel.net",
                "sidebar §e§lSKYBLOCK | Early Spring 5th | 7:30pm | ⏣ Village | Objective | Talk to Kat", "render",
                "sidebar Other | Early Spring 5th", "render", "/ht off",
                "sidebar §e§lSKYBLOCK | Early Spring 5th | 7:30pm", "render");
        // Each drawn line is followed by its score, counting down to 1 from the number of lines
        // under the title. The first board has five such lines, scored 5 to 1, with "Early Spring
        // 5th" shown as "Ранняя весна, 5" and 7:30pm as 19:30. The board titled "Other" is drawn
        // untouched, and so is the SKYBLOCK board after /ht off.
        assertEquals("SKYBLOCK Ранняя весна, 5 5 19:30 4 ⏣ Деревня 3 Цель 2 Поговорите с Кэт 1 "
                + "Other Early Spring 5th 1 SKYBLOCK Early Spring 5th 2 7:30pm 1", result.shown("sidebar"));
    }

    @Test
    void actionBarIsTranslated() throws Exception {
        // Words are replaced inside longer lines. The expected text shows "MANA" in capitals also
        // becoming "маны".
        GameClient.dictionary(game, "actionbar.json", "{\"words\": {\"Mana\": \"маны\", \"NOT ENOUGH\": \"НЕ ХВАТАЕТ\"}}");
        // The final render after /ht off redraws the last bar, "NOT ENOUGH MANA", unchanged.
        GameClient.Result result = GameClient.run(game, "actionbar §b50/100✎ Mana", "render",
                "actionbar §cNOT ENOUGH MANA", "render", "/ht off", "render");
        assertEquals("50/100✎ маны НЕ ХВАТАЕТ маны NOT ENOUGH MANA", result.shown("actionbar"));
    }

    @Test
    void titleUnderANewAreaSubtitleIsTranslated() throws Exception {
        GameClient.dictionary(game, "locations.json", "{\"Village\": \"Деревня\"}");
        // The title alone renders as "Village". Only after the "NEW AREA DISCOVERED!" subtitle
        // arrives is it shown as "Деревня", and /ht off restores it.
        GameClient.Result result = GameClient.run(game, "title Village", "render", "subtitle NEW AREA DISCOVERED!", "render",
                "/ht off", "render");
        assertEquals("Village Деревня Village", result.shown("title"));
    }

    @Test
    void heldItemNameIsTranslated() throws Exception {
        // Reuses the item dictionary shared with StartTest.
        GameClient.dictionary(game, "items.json", StartTest.ITEMS);
        // The held name carries a colour code, and the expected text has none.
        GameClient.Result result = GameClient.run(game, "join mc.hypixel.net", "hold §5Aspect of the End", "render", "/ht off", "render");
        assertEquals("Аспект Края Aspect of the End", result.shown("held"));
    }
}
