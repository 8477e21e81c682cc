/*
 * Loads JSON translation dictionaries from a config directory and answers lookups for item names,
 * item lore lines, stat names, common lines and whole chat component trees. The dictionaries are
 * merged with copies bundled in the jar and, when updating is on, with an overrides folder. load()
 * rebuilds every map and index. The lookup methods read those maps, and several lazily rebuilt
 * indexes and LRU caches compare the revision counter or the identity of the map they were built
 * from, so replacing a map through load() invalidates them. Text is compared through normalize(),
 * and a span matched in normalized text is mapped back to the original string, so formatting and
 * icons outside that span survive. The class also watches the open container screen to recognize
 * bazaar product menus, and keeps a bounded queue of system chat messages.
 */
package ru.telrono.translation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import ru.telrono.ClientUi;

/**
 * All dictionary state lives in mutable instance fields that load() replaces map by map. Only
 * translateFragment and translateCommonLine are synchronized, and itemMatchCache is a synchronized
 * map, so other readers see whichever maps the latest load has assigned so far.
 */
public final class TranslationManager {

    /**
     * Pairs of a legacy lore glyph and its private-use counterpart; a
     * translation is made to use the same variant as the source text.
     */
    private static final char[][] LEGACY_LORE_GLYPHS = {
            {'\u2726', '\uE022'},
            {'\u2748', '\uE008'}
    };

    /**
     * Matches a section sign followed by one code character from 0-9, a-f, k-o, r or s, in either
     * case. A section sign followed by any other character is left in the text by normalize.
     */
    private static final Pattern FORMATTING = Pattern.compile("§[0-9a-fk-ors]", Pattern.CASE_INSENSITIVE);
    /**
     * Applied only when normalize has seen a doubled space or a control whitespace character, so
     * text without such runs skips the regex.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * Whole-word "pest" or "pests" in normalized, lowercased text; restoreLegacyGlyphs uses it to
     * spot pest lines.
     */
    private static final Pattern PEST_LABEL = Pattern.compile("\\bpests?\\b");
    /**
     * Optional leading star glyph and horizontal spaces, then the level bracket in either label
     * form, then at least one horizontal space and the rest as the species. For "[Lvl 100] Golden
     * Dragon", level is "[Lvl 100]" and species is "Golden Dragon".
     */
    static final Pattern PET_NAME = Pattern.compile("""
            ^(?:[⭐★☆✯✪]\\h*)?(?<level>\\[(?:Lvl|Ур\\.)\\h+[0-9]+\\])\\h+(?<species>.+)$""",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Pet dictionary entries are keyed by this prefix plus the normalized species, so
     * petNameKey("Golden Dragon") yields "[lvl {lvl}] golden dragon", the same form normalize
     * gives a dictionary key written as "[Lvl {lvl}] Golden Dragon".
     */
    private static final String PET_NAME_KEY_PREFIX = "[lvl {lvl}] ";
    /**
     * Used only to map item JSON objects onto ItemTranslation; pretty printing has no effect on
     * reading.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Read in this order by load(). When the same raw item name appears in a later file, the later
     * entry replaces the earlier one and a warning is logged.
     */
    private static final String[] ITEM_DICTIONARY_FILES = {
            "materials.json",
            "items.json",
            "weapons.json",
            "armor.json",
            "equipment.json",
            "accessories-minions-pets.json",
            "accessories.json",
            "tools.json",
            "consumables.json",
            "skins.json"
    };

    /**
     * Root of every dictionary file, of the "state" subfolder and of the "overrides" folder.
     */
    private final Path baseDirectory;
    /**
     * When true, bundled files go through DictionaryUpdates instead of being copied once, override
     * files are layered on top, and loadStrings also merges with the bundled copy.
     */
    private final boolean updateDictionaries;
    /**
     * Exists only while load() runs; it is set in ensureDefaultDictionaryFiles and set back to
     * null at the end of load(), so mergeWithBundled uses it only during loading.
     */
    private DictionaryUpdates dictionaryUpdates;
    /**
     * Incremented at the start of every load(); the fragment cache, the common-line cache and the
     * bazaar candidate compare against it.
     */
    private long revision;
    public long getRevision() { return revision; }
    /**
     * Stays "not-loaded" until the first load() completes.
     */
    private String dictionaryFingerprint = "not-loaded";

    public String getDictionaryFingerprint() { return dictionaryFingerprint; }
    private SystemChatTranslator systemChat = SystemChatTranslator.empty();
    private MenuTranslations menus = MenuTranslations.empty();
    /**
     * Held weakly so a closed chest menu can be collected. Together with the title and revision
     * fields below, it identifies which menu the probe state belongs to.
     */
    private WeakReference<ChestMenu> bazaarCandidate = new WeakReference<>(null);
    private String bazaarCandidateTitle;
    private long bazaarCandidateRevision;
    /**
     * A System.nanoTime value; it is compared by subtraction, so wraparound of the nanosecond
     * clock does not break the throttle.
     */
    private long nextBazaarProbe;
    /**
     * Non-null only after the slot-layout probe succeeded for the current candidate and the menu
     * lookup returned a title.
     */
    private MenuTranslations.BazaarProductTitle verifiedBazaarTitle;
    private MenuTranslations sidebar = MenuTranslations.empty();
    private MenuTranslations actionBar = MenuTranslations.empty();
    private NpcTranslations npcDialogues = NpcTranslations.empty();
    private QuestTranslations questTranslations = new QuestTranslations(Map.of());
    private QuestTranslations areaTranslations = new QuestTranslations(Map.of());
    /**
     * Holds at most 128 messages, oldest first; consumeSystemMessage matches them by identity.
     */
    private final Deque<Component> systemMessages = new ArrayDeque<>();

    /**
     * Keyed by raw item names as written in the item files.
     */
    private Map<String, ItemTranslation> items = Collections.emptyMap();
    // Caches translated fragments; the cache is cleared whenever the revision
    // or the dictionary maps it was built from change.
    private record FragmentKey(String itemName, String text) {}
    /**
     * The third constructor argument makes iteration follow access order, so removeEldestEntry
     * drops the least recently used entry once more than 2048 are held. An Optional.empty value
     * records a known miss, letting get() tell "not cached" (null) from "no translation".
     */
    private final Map<FragmentKey, Optional<String>> fragmentCache =
            new LinkedHashMap<>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<FragmentKey, Optional<String>> eldest) {
                    return size() > 2048;
                }
            };
    /**
     * Record the revision and the exact map instances the fragment cache was filled from; they are
     * typed as Object because they are only compared by reference.
     */
    private long fragmentRevision = -1;
    private Object fragmentItems;
    private Object fragmentTranslations;

    /**
     * Least-recently-used cache for translateCommonLine with the same 2048 limit and Optional miss
     * marker as fragmentCache, keyed by the raw line.
     */
    private final Map<String, Optional<String>> commonLineCache =
            new LinkedHashMap<>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<String, Optional<String>> eldest) {
                    return size() > 2048;
                }
            };
    /**
     * Revision and map instances the common-line cache was filled from, compared by reference in
     * translateCommonLine.
     */
    private long commonLineRevision = -1;
    private Object cachedCommonLines;
    private Object cachedRarities;
    private Object cachedQuests;
    /**
     * The items map that normalizedItems was built from; a different instance triggers a rebuild.
     */
    private Map<String, ItemTranslation> indexedItemsSource;
    /**
     * Normalized item name to entry. When two raw names normalize alike, putIfAbsent keeps
     * whichever the item map yields first.
     */
    private Map<String, ItemTranslation> normalizedItems =
            Map.of();
    /**
     * Least-recently-used cache of up to 512 item-name matches, keyed by the raw name, with
     * Optional.empty for names that match nothing. It is cleared only when the normalized index is
     * rebuilt.
     */
    private final Map<String, java.util.Optional<ItemMatch>> itemMatchCache = java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<String, java.util.Optional<ItemMatch>>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<String,
                        java.util.Optional<ItemMatch>> eldest) {
                    return size() > 512;
                }
            });
    /**
     * Volatile, so another thread reading these getters sees the index instance assigned by the
     * latest load().
     */
    private volatile ItemNameSearchIndex itemNameSearchIndex = new ItemNameSearchIndex(Map.of());
    private volatile TooltipSearchIndex tooltipSearchIndex = new TooltipSearchIndex(Map.of());
    private Map<String, String> quests = Collections.emptyMap();
    private Map<String, String> gui = Collections.emptyMap();
    private Map<String, String> chat = Collections.emptyMap();
    private Map<String, String> locations = Collections.emptyMap();
    private Map<String, String> rarities = Collections.emptyMap();
    private Map<String, String> stats = Collections.emptyMap();
    /**
     * The stats dictionary re-keyed by normalized source text, used by the stat-name lookups.
     */
    private Map<String, String> statNames = Map.of();
    private Map<String, String> categories = Collections.emptyMap();
    /**
     * Keys are kept as written, not normalized, because gridWord looks words up as given.
     */
    private Map<String, String> gridTerms = Map.of();
    private Map<String, String> common = Collections.emptyMap();
    private Map<String, String> sharedItemLines = Collections.emptyMap();
    private Map<String, String> enchantments = Collections.emptyMap();
    private Map<String, String> reforges = Collections.emptyMap();
    /**
     * Normalized entry key from the enchantment and reforge files mapped to that entry's reforge
     * text; used to translate reforge prefixes of item names.
     */
    private Map<String, String> reforgeNameOverrides = Collections.emptyMap();

    // Lookup tables keyed by normalized source text, built by load().
    private Map<String, String> commonLines = Collections.emptyMap();
    /**
     * Null means it must be rebuilt from commonLines; translateCommonLineInternal does that
     * lazily.
     */
    private List<NumericTranslation> numericCommonLines;
    /**
     * Merged generic dictionary keyed by normalized source text; translateWithDictionary scans all
     * of it on each pass.
     */
    private Map<String, String> allTranslations = Collections.emptyMap();

    // The allTranslations map that numericDictionaryLines was built from.
    private Map<String, String> numericDictionarySource;
    /**
     * Templates built from the keys of allTranslations that contain variables.
     */
    private List<NumericTranslation> numericDictionaryLines = List.of();

    /**
     * Replaced with fresh lists at the start of each load(); logError and logWarning append to
     * them.
     */
    private List<String> loadErrors = Collections.emptyList();
    private List<String> loadWarnings = Collections.emptyList();

    /**
     * Dictionaries live in a "hypixel-translator" folder under the Fabric config directory, and
     * bundled updates are applied only outside the development environment.
     */
    public TranslationManager() {
        this(FabricLoader.getInstance().getConfigDir().resolve("hypixel-translator"),
                !FabricLoader.getInstance().isDevelopmentEnvironment());
    }

    /**
     * Update mode is off, so existing files are never replaced and no overrides folder is read.
     */
    public TranslationManager(Path baseDirectory) {
        this(baseDirectory, false);
    }

    public TranslationManager(Path baseDirectory, boolean updateDictionaries) {
        this.baseDirectory = baseDirectory;
        this.updateDictionaries = updateDictionaries;
    }

    public SystemChatTranslator getSystemChat() { return systemChat; }
    public ItemNameSearchIndex getItemNameSearchIndex() { return itemNameSearchIndex; }
    public TooltipSearchIndex getTooltipSearchIndex() { return tooltipSearchIndex; }
    public MenuTranslations getMenus() { return menus; }
    public MenuTranslations getSidebar() { return sidebar; }
    public MenuTranslations getActionBar() { return actionBar; }
    public NpcTranslations getNpcDialogues() {
        return npcDialogues;
    }
    public QuestTranslations getQuests() {
        return questTranslations;
    }
    public QuestTranslations getAreas() { return areaTranslations; }

    /**
     * True for exact, normalized, pet and word-bounded partial matches, even when the matched
     * entry has only lines and no name translation.
     */
    public boolean hasItemTranslation(String itemName) {
        return findItemMatch(itemName) != null;
    }

    /**
     * A known menu title answers true at once. An unknown chest menu goes through the bazaar
     * layout probe, and every other outcome clears the bazaar candidate so stale state does not
     * carry over to the next screen.
     */
    public boolean isMenuOpen() {
        Screen screen = ClientUi.screen(Minecraft.getInstance());
        if (screen instanceof AbstractContainerScreen<?> container) {
            String title = container.getTitle().getString();
            boolean known = isMenuScreen(title);
            if (!known && container.getMenu() instanceof ChestMenu chest) {
                return recognizeBazaarProduct(chest, title, System.nanoTime());
            }
            clearBazaarProduct();
            return known;
        }
        clearBazaarProduct();
        return false;
    }

    boolean recognizeBazaarProduct(ChestMenu chest, String title, long now) {
        // A different chest instance, title or dictionary revision starts a new candidate, with
        // the probe time set to now so the first probe runs at once.
        if (bazaarCandidate.get() != chest
                || !title.equals(bazaarCandidateTitle)
                || bazaarCandidateRevision != revision) {
            bazaarCandidate = new WeakReference<>(chest);
            bazaarCandidateTitle = title;
            bazaarCandidateRevision = revision;
            verifiedBazaarTitle = null;
            nextBazaarProbe = now;
        }
        // Once verified, the candidate answers true without reading slots again.
        if (verifiedBazaarTitle != null) return true;
        // Throttle: a probe at t=0 that fails makes calls at t=100 ms return false without
        // touching slots, and the next probe runs at t=250 ms or later.
        if (now - nextBazaarProbe < 0) return false;
        nextBazaarProbe = now + 250_000_000L;
        // The slot count is rows times nine, for example 54 for a six-row chest.
        if (!MenuTranslations.isBazaarProductLayout(chest.getRowCount() * 9,
                // Reads the live container slots; the probe runs at most every 250 ms.
                slot -> {
                    ItemStack item = chest.getSlot(slot).getItem();
                    return item.isEmpty() ? null : item.getHoverName().getString();
                })) return false;
        // The translated title is only looked up after the layout check passed.
        verifiedBazaarTitle = menus.verifiedBazaarProductTitle(title, this);
        return true;
    }

    void clearBazaarProduct() {
        // Nothing to clear without a candidate. The revision and probe time are left as they are
        // because the null title forces a full reset when the next candidate is set.
        if (bazaarCandidateTitle == null) return;
        bazaarCandidate.clear();
        bazaarCandidateTitle = null;
        verifiedBazaarTitle = null;
    }

    String verifiedBazaarTitle(Component source) {
        // Returns null when no product is verified, so callers keep the original title.
        return verifiedBazaarTitle == null ? null : verifiedBazaarTitle(source.getString());
    }

    String verifiedBazaarTitle(String source) {
        // Applies only to the exact title string that was probed, and returns null when the
        // translation equals the source.
        if (verifiedBazaarTitle == null || !source.equals(bazaarCandidateTitle)) return null;
        String translated = verifiedBazaarTitle.text();
        return source.equals(translated) ? null : translated;
    }

    public MenuTranslations.BazaarProductTitle verifiedBazaarProduct() {
        return verifiedBazaarTitle;
    }

    public boolean isMenuScreen(String title) {
        // A title counts as a menu when the menu dictionary knows the screen or can resolve a
        // bazaar path for it.
        return menus.isScreen(title) || menus.bazaarPath(title, this) != null;
    }

    public boolean isBestiaryOpen() {
        Screen screen = ClientUi.screen(Minecraft.getInstance());
        // True only for a container screen whose title the menu dictionary classifies as a
        // bestiary.
        return screen instanceof AbstractContainerScreen
                && menus.isBestiaryScreen(screen.getTitle().getString());
    }

    /** Remembers system chat well enough to recognize its exact returned copy. */
    public void rememberSystemMessage(Component message) {
        if (!ChatCapture.isEligible(message.getString())) return;
        // Keeps the queue at 128 by dropping the oldest message before adding a new one.
        if (systemMessages.size() >= 128) systemMessages.removeFirst();
        systemMessages.addLast(message);
    }

    public boolean isItemTextPreserved() {
        Screen screen = ClientUi.screen(Minecraft.getInstance());
        // True only for a container screen whose title the menu dictionary marks as keeping item
        // text.
        return screen instanceof AbstractContainerScreen
                && menus.preservesItemText(screen.getTitle().getString());
    }

    /**
     * Matches by reference, not equals, so only the same Component instance counts. The first
     * match is removed, so each remembered message can be consumed once.
     */
    public boolean consumeSystemMessage(Component message) {
        Iterator<Component> iterator = systemMessages.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() != message) continue;
            iterator.remove();
            return true;
        }
        return false;
    }

    public void load() {
        // The revision is raised first, so revision-keyed caches and the bazaar candidate are
        // invalidated even if later steps fail.
        revision++;
        loadErrors = new ArrayList<>();
        loadWarnings = new ArrayList<>();

        try {
            // A failure here is logged and loading continues with whatever files already exist.
            ensureDefaultDictionaryFiles();
        } catch (IOException exception) {
            logError("Не удалось создать папку конфигурации: " + exception.getMessage());
        }

        Map<String, ItemTranslation> loadedItems = new HashMap<>();
        Map<String, String> loadedSharedLines = new LinkedHashMap<>();
        // Item files are read in the ITEM_DICTIONARY_FILES order, and their top-level "lines"
        // blocks collect into one shared map across all files.
        for (String fileName : ITEM_DICTIONARY_FILES) {
            for (Map.Entry<String, ItemTranslation> entry
                    : loadItems(baseDirectory.resolve(fileName), loadedSharedLines).entrySet()) {
                if (loadedItems.put(entry.getKey(), entry.getValue()) != null) {
                    logWarning(fileName + ": предмет \"" + entry.getKey()
                            + "\" уже был в другой категории; используется последняя запись.");
                }
            }
        }
        this.items = loadedItems;
        this.sharedItemLines = loadedSharedLines;
        // In update mode npc.json is read through readDictionaryJson so it is merged with the
        // bundled copy; otherwise it is read from disk alone.
        this.npcDialogues = updateDictionaries
                ? NpcTranslations.read(readDictionaryJson("npc.json"), this::logWarning)
                : NpcTranslations.load(baseDirectory.resolve("npc.json"), this::logError, this::logWarning);
        this.quests = loadStrings(baseDirectory.resolve("quests.json"));
        this.questTranslations = new QuestTranslations(quests);
        // GUI strings come from the "gui" block of menus.json first, then gui.json entries with
        // the same raw key replace them.
        JsonObject menuData = loadMenuData();
        Map<String, String> menuGui = new LinkedHashMap<>();
        if (menuData.has("gui")) collectStringEntries(menuData.get("gui"), menuGui);
        menuGui.putAll(loadStrings(baseDirectory.resolve("gui.json")));
        this.gui = menuGui;
        this.menus = MenuTranslations.read(menuData, this::logWarning);
        this.sidebar = loadMenuTranslations("sidebar.json");
        this.actionBar = loadMenuTranslations("actionbar.json");
        this.chat = loadStrings(baseDirectory.resolve("chat.json"));
        // mods.json supplies grid terms, extra common lines and data merged into system chat.
        JsonObject modData = loadModData();
        Map<String, String> grid = new LinkedHashMap<>();
        if (modData.has("gridTerms")) collectStringEntries(modData.get("gridTerms"), grid);
        this.gridTerms = Map.copyOf(grid);
        this.systemChat = loadSystemChat(modData);
        this.locations = loadStrings(baseDirectory.resolve("locations.json"));
        this.areaTranslations = new QuestTranslations(locations);

        // Rarities, stats, categories and common lines come from the "state" subfolder.
        Path state = baseDirectory.resolve("state");
        this.rarities = loadStrings(state.resolve("rarities.json"));
        this.stats = loadStrings(state.resolve("stats.json"));
        Map<String, String> indexedStats = new LinkedHashMap<>();
        copyNormalizedTranslations(indexedStats, stats);
        this.statNames = Map.copyOf(indexedStats);
        this.categories = loadStrings(state.resolve("categories.json"));
        this.common = loadStrings(state.resolve("common.json"));
        // Lines from mods.json form the base, and state/common.json entries with the same raw key
        // replace them.
        if (modData.has("lines")) {
            Map<String, String> combined = new LinkedHashMap<>();
            collectStringEntries(modData.get("lines"), combined);
            combined.putAll(common);
            this.common = combined;
        }

        // Both term files write reforge names into one map, so reforge.json wins over
        // enchantments.json for the same normalized key.
        Map<String, String> loadedReforgeNames = new LinkedHashMap<>();
        this.enchantments = loadTermTranslations(
                baseDirectory.resolve("enchantments.json"), loadedReforgeNames);
        this.reforges = loadTermTranslations(
                baseDirectory.resolve("reforge.json"), loadedReforgeNames);
        this.reforgeNameOverrides = Map.copyOf(loadedReforgeNames);

        // Later sources win for the same normalized key, so reforges take precedence over
        // enchantments, enchantments over common, and so on back to shared item lines.
        Map<String, String> indexedCommon = new LinkedHashMap<>();
        copyNormalizedTranslations(indexedCommon, sharedItemLines);
        copyNormalizedTranslations(indexedCommon, rarities);
        copyNormalizedTranslations(indexedCommon, stats);
        copyNormalizedTranslations(indexedCommon, common);
        copyNormalizedTranslations(indexedCommon, enchantments);
        copyNormalizedTranslations(indexedCommon, reforges);
        this.commonLines = indexedCommon;
        // Cleared here and rebuilt after the item indexes, so a lookup in between rebuilds it
        // lazily from the new commonLines.
        this.numericCommonLines = null;
        // allTranslations must exist before prepareNumericDictionary and the search indexes, which
        // are built from it.
        this.allTranslations = buildAllTranslations();
        prepareNumericDictionary();
        // Only items with a non-blank name translation are offered to the name search index.
        Map<String, String> searchNames = new HashMap<>();
        loadedItems.forEach((name, item) -> {
            if (item.translation != null && !item.translation.isBlank()) {
                searchNames.put(name, item.translation);
            }
        });
        this.itemNameSearchIndex = new ItemNameSearchIndex(searchNames, allTranslations);
        this.tooltipSearchIndex = new TooltipSearchIndex(allTranslations);
        // Rebuilds the normalized-name index for the new items map and clears cached matches that
        // point at old entries.
        indexItemsByNormalizedName();

        // Builds numeric templates up front so the first tooltip lookups do not pay for it.
        for (ItemTranslation item : items.values()) {
            prepareNumericLines(item);
        }
        numericCommonLines = new ArrayList<>();
        commonLines.forEach((source, value) -> {
            if (NumericTranslation.hasVariables(source)) {
                numericCommonLines.add(new NumericTranslation(source, value));
            }
        });
        // Marks the common-line cache as matching the new maps, so the first translateCommonLine
        // call does not clear it again.
        commonLineCache.clear();
        commonLineRevision = revision;
        cachedCommonLines = commonLines;
        cachedRarities = rarities;
        cachedQuests = questTranslations;
        // Computed after default files were ensured; any unreadable file makes it "unavailable".
        dictionaryFingerprint = computeDictionaryFingerprint();
        // Released so later calls to mergeWithBundled fall back to the plain overlay.
        dictionaryUpdates = null;

        System.out.println("[Hypixel Translator] Dictionary loaded.");
        System.out.println("[Hypixel Translator] Items: " + items.size());
        System.out.println("[Hypixel Translator] Total translations: " + allTranslations.size());

        if (!loadErrors.isEmpty()) {
            System.err.println("[Hypixel Translator] Configuration errors: " + loadErrors.size());
        }
    }

    private void ensureDefaultDictionaryFiles() throws IOException {
        // The "state" subfolder is created too, since several dictionary names resolve into it.
        Files.createDirectories(baseDirectory);
        Files.createDirectories(baseDirectory.resolve("state"));
        // In update mode each bundled file is handed to DictionaryUpdates; otherwise a bundled
        // file is copied only when the target is missing.
        dictionaryUpdates = updateDictionaries
                ? new DictionaryUpdates(baseDirectory) : null;

        for (String fileName : dictionaryFileNames()) {
            // gui.json is never installed from the bundle; a known default
            // copy is retired, a user's own file is left as it is.
            if (fileName.equals("gui.json")) {
                // gui.json is skipped even when missing, which is why the fingerprint tolerates
                // its absence.
                if (dictionaryUpdates != null) dictionaryUpdates.retireKnownDefault(fileName);
                continue;
            }
            Path target = baseDirectory.resolve(fileName);
            // Outside update mode an existing user file is never touched.
            if (Files.exists(target) && !updateDictionaries) continue;

            try (InputStream defaults = TranslationManager.class
                    .getResourceAsStream("/defaults/bundled/" + fileName)) {
                if (defaults == null) {
                    // A missing bundled resource throws and stops the remaining files; load()
                    // reports it as a config folder failure.
                    throw new IOException("В сборке отсутствует словарь: " + fileName);
                }
                if (dictionaryUpdates != null) {
                    dictionaryUpdates.prepare(fileName, defaults.readAllBytes());
                } else {
                    // Reached only when the target is missing, so copying never meets an existing
                    // file.
                    Files.copy(defaults, target);
                }
            }
        }
    }

    private JsonObject loadMenuData() {
        try {
            // The block structure is flattened into plain sections; a RuntimeException while
            // flattening yields an empty object and one logged error instead of aborting load().
            return MenuBlocks.flatten(readDictionaryJson("menus.json"));
        } catch (RuntimeException exception) {
            logError("menus.json: неверная структура блоков (" + exception.getMessage() + ")");
            return new JsonObject();
        }
    }

    private JsonObject loadModData() {
        try {
            // Same fallback as menus.json: malformed blocks give an empty object and a logged
            // error.
            return ModTranslations.flatten(readDictionaryJson("mods.json"));
        } catch (RuntimeException exception) {
            logError("mods.json: неверная структура блоков ("
                    + exception.getMessage() + ")");
            return new JsonObject();
        }
    }

    private MenuTranslations loadMenuTranslations(String fileName) {
        try {
            // Any exception, including one thrown by read, leaves that section empty rather than
            // aborting load().
            return MenuTranslations.read(readDictionaryJson(fileName), this::logWarning);
        } catch (Exception exception) {
            logError(fileName + ": " + exception.getMessage());
            return MenuTranslations.empty();
        }
    }

    private SystemChatTranslator loadSystemChat(JsonObject modData) {
        try {
            // System chat patterns combine the system-chat.json file with the flattened mods.json
            // data.
            return SystemChatTranslator.read(BundledDictionaryOverlay.merge(
                            readDictionaryJson("system-chat.json"), modData), this::logError);
        } catch (Exception exception) {
            logError("system-chat.json: " + exception.getMessage());
            return SystemChatTranslator.empty();
        }
    }

    private JsonObject readDictionaryJson(String fileName) {
        // A missing file also lands in the catch block, so it is logged as invalid JSON and yields
        // an empty object.
        try (Reader reader = Files.newBufferedReader(baseDirectory.resolve(fileName), StandardCharsets.UTF_8)) {
            JsonObject local = DictionaryDiagnostics.read(
                    reader, this::logWarning).getAsJsonObject();
            // The parsed local file is layered with its bundled copy before use.
            return mergeWithBundled(fileName, local);
        } catch (Exception exception) {
            logError(fileName + ": неверный JSON (" + exception.getMessage() + ")");
            return new JsonObject();
        }
    }

    private JsonObject mergeWithBundled(String relativePath, JsonObject local)
            throws IOException {
        // Without a bundled resource the local file is used as is.
        try (InputStream stream = TranslationManager.class
                .getResourceAsStream("/defaults/bundled/" + relativePath)) {
            if (stream == null) return local;
            try (Reader bundledReader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject bundled = DictionaryDiagnostics.read(
                        bundledReader, this::logWarning).getAsJsonObject();
                // menus.json is flattened on both sides so block structures line up before
                // merging.
                if (relativePath.equals("menus.json")) {
                    local = MenuBlocks.flatten(local);
                    bundled = MenuBlocks.flatten(bundled);
                }
                // In update mode DictionaryUpdates decides the effective content; otherwise the
                // local and bundled objects are overlaid directly.
                JsonObject effective = dictionaryUpdates == null
                        ? BundledDictionaryOverlay.merge(local, bundled)
                        : dictionaryUpdates.effective(relativePath, local, bundled);
                Path override = baseDirectory.resolve("overrides").resolve(relativePath);
                // Override files are read only in update mode, and only when the file exists.
                if (!updateDictionaries || !Files.isRegularFile(override)) return effective;
                try (Reader custom = Files.newBufferedReader(override, StandardCharsets.UTF_8)) {
                    JsonObject customData = DictionaryDiagnostics.read(
                            custom, this::logWarning).getAsJsonObject();
                    // The override file is passed in the position the local file takes above, with
                    // the effective result as the base.
                    return BundledDictionaryOverlay.merge(relativePath.equals("menus.json")
                            ? MenuBlocks.flatten(customData) : customData, effective);
                }
            }
        }
    }

    private static List<String> dictionaryFileNames() {
        // Returns a new mutable list on each call: the item files first, then the other
        // dictionaries, with "state/" names resolving into the subfolder.
        List<String> files = new ArrayList<>(List.of(ITEM_DICTIONARY_FILES));
        files.addAll(List.of("enchantments.json", "reforge.json", "npc.json",
                "quests.json", "gui.json", "menus.json", "sidebar.json", "actionbar.json", "chat.json",
                "system-chat.json", "mods.json",
                "locations.json", "state/rarities.json", "state/stats.json",
                "state/categories.json", "state/common.json"));
        return files;
    }

    private String computeDictionaryFingerprint() {
        try {
            // The combined digest takes, for each file, its name, a zero byte and the SHA-256 of
            // its contents; in update mode it also takes the override file's path and digest.
            MessageDigest combined = MessageDigest.getInstance("SHA-256");
            for (String fileName : dictionaryFileNames()) {
                // gui.json is never installed from the bundle, so a missing copy is skipped
                // instead of making the fingerprint unavailable.
                if (fileName.equals("gui.json") && !Files.exists(baseDirectory.resolve(fileName))) {
                    continue;
                }
                combined.update(fileName.getBytes(StandardCharsets.UTF_8));
                combined.update((byte) 0);
                combined.update(MessageDigest.getInstance("SHA-256")
                        .digest(Files.readAllBytes(baseDirectory.resolve(fileName))));
                Path override = baseDirectory.resolve("overrides").resolve(fileName);
                if (updateDictionaries && Files.isRegularFile(override)) {
                    combined.update(("overrides/" + fileName).getBytes(StandardCharsets.UTF_8));
                    combined.update(MessageDigest.getInstance("SHA-256")
                            .digest(Files.readAllBytes(override)));
                }
            }
            // Only the first 16 hex characters, that is 64 bits of the digest, are kept.
            return HexFormat.of().formatHex(combined.digest()).substring(0, 16);
        } catch (IOException | NoSuchAlgorithmException exception) {
            // Any other missing or unreadable file, or a missing algorithm, gives this marker
            // instead of a fingerprint.
            return "unavailable";
        }
    }

    private Map<String, ItemTranslation> loadItems(Path file) {
        // Uses a throwaway shared-lines map, so a top-level "lines" block in a term file never
        // reaches sharedItemLines.
        return loadItems(file, new LinkedHashMap<>());
    }

    private Map<String, ItemTranslation> loadItems(
            Path file, Map<String, String> sharedLines) {
        // A missing file yields an empty map without an error.
        if (!Files.exists(file)) {
            return Collections.emptyMap();
        }

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = DictionaryDiagnostics.read(
                    reader, message -> logWarning(file.getFileName() + ": " + message));
            // Item files are always merged with their bundled copy, unlike loadStrings. The
            // relative path uses forward slashes so it matches the resource name on every
            // platform.
            if (root != null && root.isJsonObject()) root = mergeWithBundled(
                    baseDirectory.relativize(file).toString().replace('\\', '/'),
                    root.getAsJsonObject());
            if (root == null || root.isJsonNull()) {
                return Collections.emptyMap();
            }
            if (!root.isJsonObject()) {
                logError(file.getFileName() + ": ожидается JSON-объект.");
                return Collections.emptyMap();
            }

            Map<String, ItemTranslation> result = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                String originalName = entry.getKey();
                JsonElement value = entry.getValue();

                // The reserved key "lines" holds phrases shared by all items, not an item.
                if (originalName.equals("lines")) {
                    readSharedLines(file, value, sharedLines);
                    continue;
                }
                // Blank names and null values are skipped without a message.
                if (originalName.isBlank() || value == null || value.isJsonNull()) {
                    continue;
                }

                // A plain string value is the item's translation alone.
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    // A blank string adds no entry.
                    String translation = value.getAsString();
                    if (!translation.isBlank()) {
                        ItemTranslation item = new ItemTranslation();
                        item.translation = translation;
                        checkItemDiagnostics(file, originalName, item);
                        result.put(originalName, item);
                    }
                    continue;
                }
                if (!value.isJsonObject()) {
                    logError(file.getFileName() + ": запись \"" + originalName + "\" должна быть строкой или объектом.");
                    continue;
                }

                // The object is mapped onto ItemTranslation; an entry must carry a non-blank
                // translation or at least one line to be kept.
                ItemTranslation item = GSON.fromJson(value, ItemTranslation.class);
                if (item != null
                        && ((item.translation != null && !item.translation.isBlank())
                        || (item.lines != null && !item.lines.isEmpty()))) {
                    checkItemDiagnostics(file, originalName, item);
                    result.put(originalName, item);
                } else {
                    logError(file.getFileName() + ": у \"" + originalName + "\" укажите translation и/или lines.");
                }
            }
            return result;
        } catch (Exception exception) {
            logError(file.getFileName() + ": неверный JSON (" + exception.getMessage() + ")");
            return Collections.emptyMap();
        }
    }

    /** Registers one top-level phrase dictionary shared by all item scopes. */
    private void readSharedLines(
            Path file, JsonElement value, Map<String, String> target) {
        // A non-object "lines" value is reported and ignored.
        if (value == null || !value.isJsonObject()) {
            logError(file.getFileName() + ": lines должен быть объектом строк перевода.");
            return;
        }
        ItemTranslation shared = new ItemTranslation();
        shared.lines = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
            JsonElement translated = entry.getValue();
            // Non-string values are reported and skipped; blank keys or values are dropped
            // silently.
            if (!translated.isJsonPrimitive() || !translated.getAsJsonPrimitive().isString()) {
                logError(file.getFileName() + ": lines / " + entry.getKey()
                        + ": ожидается строка перевода.");
                continue;
            }
            if (!entry.getKey().isBlank() && !translated.getAsString().isBlank()) {
                shared.lines.put(entry.getKey(), translated.getAsString());
            }
        }
        checkItemDiagnostics(file, "lines", shared);
        // Across item files, a later file replaces an earlier phrase with the same raw key.
        target.putAll(shared.lines);
    }

    public String translateExactItemName(String originalName) {
        if (originalName == null || originalName.isBlank()) return null;
        // Refreshes the normalized index first, since this lookup bypasses findItemMatch.
        indexItemsByNormalizedName();
        // Only normalized equality counts here; pet and partial matches are not tried.
        ItemTranslation item = normalizedItems.get(normalize(originalName));
        return item != null && item.translation != null && !item.translation.isBlank()
                ? item.translation : null;
    }

    /** Exact lookup in the item, pet, location, enchantment, menu, quest and common dictionaries. */
    String translateExactChatTerm(String original) {
        String name = translateExactItemName(original);
        // Retries the text as a pet species, so "Golden Dragon" is looked up under "[lvl {lvl}]
        // golden dragon".
        if (name == null) name = translateExactItemName(petNameKey(original));
        // Locations, enchantments, menu titles and quest lines are looked up with the raw text;
        // only the final common-line lookup normalizes.
        if (name == null) name = locations.get(original);
        if (name == null) name = enchantments.get(original);
        if (name == null) name = menus.title(original);
        if (name == null) name = questTranslations.line(original);
        return name != null ? name : commonLines.get(normalize(original));
    }

    /**
     * Translates a truncated product name when exactly one item starts with it;
     * returns the prefix unchanged when several items do.
     */
    String translateTruncatedBazaarProduct(String originalPrefix) {
        String prefix = normalize(originalPrefix);
        // Normalized prefixes shorter than four characters return null, as does a prefix that no
        // item starts with.
        if (prefix.length() < 4) return null;
        indexItemsByNormalizedName();
        String translation = null;
        // For example, with only "enchanted diamond" matching "enchanted dia", its translation is
        // returned; with "enchanted diamond block" matching too, the second hit returns the prefix
        // unchanged. A single hit without a translation also gives the prefix back.
        for (Map.Entry<String, ItemTranslation> entry : normalizedItems.entrySet()) {
            if (!entry.getKey().startsWith(prefix)) continue;
            if (translation != null) return originalPrefix;
            String value = entry.getValue().translation;
            translation = value != null && !value.isBlank() ? value : originalPrefix;
        }
        return translation;
    }

    public String translateItemName(String originalName) {
        if (originalName == null || originalName.isBlank()) {
            return null;
        }

        ItemMatch match = findItemMatch(originalName);
        // Without an exact item match, an exact common line takes precedence
        // over a partial item match.
        if (match == null || !match.exact) {
            // For example, a name that only contains an item name is answered from commonLines
            // when the whole normalized name is a common line.
            String exact = commonLines.get(normalize(originalName));
            if (exact != null && !exact.isBlank()) return exact;
        }
        // Without a usable item translation, a reforge prefix is tried, then the general
        // dictionary.
        if (match == null || match.item == null
                || match.item.translation == null
                || match.item.translation.isBlank()) {
            String contextual = translateReforgeName(originalName);
            if (contextual != null) return contextual;
            return translate(originalName);
        }
        if (match.exact) {
            return match.item.translation;
        }

        // Partial match: translate the text before and after the matched item separately.
        String translatedBase = match.item.translation;
        // Example: with item key "aspect of the end", "Heroic Aspect of the End" gives start 7 and
        // end 24, so the prefix is "Heroic", the suffix is empty and the result is the translated
        // prefix, a space and the item translation.
        String prefix = originalName.substring(0, Math.min(match.start, originalName.length())).trim();
        String originalSuffix = originalName.substring(Math.min(match.end, originalName.length()));
        String suffix = originalSuffix.trim();
        // Counts the icon glyphs the item translation starts with; if the prefix already ends with
        // those same glyphs they are cut from the prefix so the icon is not shown twice.
        int glyphEnd = 0;
        while (glyphEnd < translatedBase.length()
                && isHypixelIcon(translatedBase.charAt(glyphEnd))) glyphEnd++;
        if (glyphEnd > 0 && prefix.endsWith(translatedBase.substring(0, glyphEnd))) {
            prefix = prefix.substring(0, prefix.length() - glyphEnd).stripTrailing();
        }
        // For pets, the text before the level bracket is kept as written.
        int levelStart = match.itemName.startsWith(PET_NAME_KEY_PREFIX)
                ? prefix.indexOf('[') : -1;
        // For pets, any glyph before the level bracket stays as written, and the bracket onward
        // goes through translateSegment.
        String translatedPrefix = levelStart < 0
                ? translateSegment(prefix)
                : prefix.substring(0, levelStart) + translateSegment(prefix.substring(levelStart));
        String translatedSuffix = translateSegment(suffix);
        StringBuilder result = new StringBuilder();
        if (!translatedPrefix.isBlank()) result.append(translatedPrefix).append(' ');
        result.append(translatedBase);
        if (!translatedSuffix.isBlank()) {
            // Pet suffixes are appended untranslated, with their original spacing.
            if (match.itemName.startsWith(PET_NAME_KEY_PREFIX)) result.append(originalSuffix);
            else result.append(' ').append(translatedSuffix);
        }
        // Trimming removes stray spaces left where the prefix or suffix was empty.
        return result.toString().trim();
    }

    public String translateItemLine(String itemName, String originalLine) {
        // Returns only the text of the matched line, with outer whitespace trimmed.
        return translateItemLineText(itemName, originalLine, true);
    }

    private String translateItemLineText(
            String itemName, String originalLine, boolean trimEdges) {
        NumericTranslation.Line line = matchItemLineInternal(itemName, originalLine, trimEdges);
        return line == null ? null : line.text();
    }

    /** Returns the selected exact localization without performing a dictionary lookup twice. */
    public NumericTranslation.Line matchItemLine(String itemName, String originalLine) {
        // Same lookup as translateItemLine, but also returns the template used, so callers need
        // not search the dictionary a second time.
        return matchItemLineInternal(itemName, originalLine, true);
    }

    private NumericTranslation.Line matchItemLineInternal(
            String itemName, String originalLine, boolean trimEdges) {
        // Null or blank names or lines never match.
        if (itemName == null || itemName.isBlank() || originalLine == null
                || originalLine.isBlank()) {
            return null;
        }

        ItemMatch match = findItemMatch(itemName);
        // Only the matched item's own lines are consulted here; general dictionaries are left to
        // the callers.
        if (match == null || match.item == null || match.item.lines == null
                || match.item.lines.isEmpty()) {
            return null;
        }

        // Compare normalized text so formatting codes, icons and repeated
        // spaces do not prevent an exact dictionary line from applying.
        String normalizedOriginal = normalize(originalLine);
        // Makes sure the normalized keys and templates reflect the current number of lines before
        // they are read.
        prepareNumericLines(match.item);
        for (Map.Entry<String, String> entry : match.item.lines.entrySet()) {
            // Prefers the precomputed normalized key and falls back to normalizing when it is
            // absent.
            String sourceKey = match.item.normalizedLineKeys.get(entry.getKey());
            if (sourceKey == null) sourceKey = normalize(entry.getKey());
            if (!sourceKey.equals(normalizedOriginal)) continue;

            String value = entry.getValue();
            if (value == null || value.isBlank()) continue;
            // A cached template is reused only if it still translates to the current value;
            // otherwise the value is treated as having no template.
            NumericTranslation sourceTemplate = match.item.exactNumeric.get(entry.getKey());
            if (sourceTemplate != null && !sourceTemplate.translatesTo(value)) {
                sourceTemplate = null;
            }

            // Values with {n...} placeholders take their numbers from the original line.
            if (value.contains("{n")) {
                // The template is stored in a copy of the map because exactNumeric may be the
                // immutable Map.of().
                if (sourceTemplate == null) {
                    sourceTemplate = new NumericTranslation(entry.getKey(), value);
                    match.item.exactNumeric = new HashMap<>(match.item.exactNumeric);
                    match.item.exactNumeric.put(entry.getKey(), sourceTemplate);
                }
                NumericTranslation.Match numeric =
                        sourceTemplate.match(normalizedOriginal, false);
                // When the line's numbers do not fit the template, the next entry with the same
                // normalized key gets a chance.
                if (numeric == null) continue;
                value = numeric.translation();
            }
            value = adjustPetGlyphs(match, originalLine, value);
            // The translated phrase replaces only the matched span, so text outside it is kept; if
            // the phrase cannot be located, the whole value is used.
            String replaced = replacePhrase(originalLine, entry.getKey(), value);
            String result = replaced == null ? value : replaced;
            return new NumericTranslation.Line(
                    trimEdges ? trimWhitespace(result) : result, sourceTemplate);
        }
        // Without an exact line, the whole line is matched against numeric templates (fragment
        // false).
        NumericTranslation.Line dynamic = findNumericFragmentLine(match, originalLine, false);
        if (dynamic == null) return null;
        String text = trimEdges ? trimWhitespace(dynamic.text()) : dynamic.text();
        // Reuses the existing Line when trimming changed nothing.
        return text.equals(dynamic.text()) ? dynamic
                : new NumericTranslation.Line(text, dynamic.template());
    }

    /**
     * Translates a piece of text, using the given item's own lines first and
     * the general dictionaries after them. Results are cached until the
     * dictionaries change.
     */
    public synchronized String translateFragment(String itemName, String text) {
        // Any load() or map replacement empties the cache before it is used.
        if (fragmentRevision != revision || fragmentItems != items
                || fragmentTranslations != allTranslations) {
            fragmentCache.clear();
            fragmentRevision = revision;
            fragmentItems = items;
            fragmentTranslations = allTranslations;
        }
        // Null text, text over 4096 characters or names over 1024 characters bypass the cache, so
        // very long inputs never occupy it.
        if (text == null || text.length() > 4096
                || (itemName != null && itemName.length() > 1024)) {
            return translateFragmentInternal(itemName, text);
        }
        FragmentKey key = new FragmentKey(itemName, text);
        Optional<String> cached = fragmentCache.get(key);
        // A cached Optional.empty means a known miss and returns null without recomputing.
        if (cached != null) return cached.orElse(null);

        String result = translateFragmentInternal(itemName, text);
        fragmentCache.put(key, Optional.ofNullable(result));
        return result;
    }

    private String translateFragmentInternal(String itemName, String text) {
        // Null or blank text is never translated.
        if (text == null || text.isBlank()) return null;
        ItemMatch itemMatch = findItemMatch(itemName);
        ItemTranslation item = itemMatch == null ? null : itemMatch.item;

        String translatedText = text;
        boolean itemChanged = false;
        if (item != null) {
            // First tries the whole text as one of the item's lines, without trimming, so
            // surrounding spaces of a fragment survive.
            String complete = translateItemLineText(itemName, text, false);
            if (complete != null) return complete;
        }
        if (item != null && item.lines != null && !item.lines.isEmpty()) {
            // Next, an exact normalized line match among the item's lines, in map order.
            String normalizedText = normalize(translatedText);
            for (Map.Entry<String, String> entry : item.lines.entrySet()) {
                String key = normalize(entry.getKey());
                String value = entry.getValue();
            if (!key.isEmpty() && value != null && !value.isBlank() && key.equals(normalizedText)) {
                    String replaced = replaceNormalizedLine(translatedText, entry.getKey(), value);
                    translatedText = replaced == null ? value : replaced;
                    itemChanged = true;
                    break;
                }
            }
            if (!itemChanged) {
                String bestKey = null;
                String bestValue = null;
                // Otherwise the longest line key contained anywhere in the text wins, with ties
                // keeping the first key in map order. Containment is plain substring search, not
                // word-bounded.
                for (Map.Entry<String, String> entry : item.lines.entrySet()) {
                    String key = normalize(entry.getKey());
                    String value = entry.getValue();
                    if (key.isEmpty() || value == null || value.isBlank()) continue;
                    if (normalizedText.contains(key)
                            && (bestKey == null || key.length() > normalize(bestKey).length())) {
                        bestKey = entry.getKey();
                        bestValue = value;
                    }
                }
                if (bestKey != null) {
                    String replaced = replaceNormalizedLine(translatedText, bestKey, bestValue);
                    if (replaced != null && !replaced.equals(translatedText)) {
                        translatedText = replaced;
                        itemChanged = true;
                    }
                }
            }
        }
        // When no plain line applied, numeric templates may match a part of the text (fragment
        // true).
        if (!itemChanged && item != null) {
            NumericTranslation.Line dynamic =
                    findNumericFragmentLine(itemMatch, text, true);
            if (dynamic != null) {
                translatedText = dynamic.text();
                itemChanged = true;
            }
        }

        // The general dictionary runs over the text as changed so far; its result wins only if it
        // altered that text.
        String dictionaryTranslation = translateWithDictionary(translatedText);
        if (dictionaryTranslation != null && !dictionaryTranslation.equals(translatedText)) {
            return dictionaryTranslation;
        }
        // Null when neither the item nor the dictionaries changed anything.
        return itemChanged ? translatedText : null;
    }

    private NumericTranslation.Line findNumericFragmentLine(
            ItemMatch match, String original, boolean fragment) {
        ItemTranslation item = match.item;
        // An item without lines has no numeric templates.
        if (item.lines == null || item.lines.isEmpty()) return null;
        prepareNumericLines(item);
        String normalized = normalize(original);
        NumericTranslation.Match best = null;
        NumericTranslation selected = null;
        // The longest matched span wins; on equal spans the first template in list order is kept.
        for (NumericTranslation template : item.numericLines) {
            NumericTranslation.Match candidate = template.match(normalized, fragment);
            if (candidate == null) continue;
            if (best == null
                    || candidate.end() - candidate.start()
                    > best.end() - best.start()) {
                best = candidate;
                selected = template;
            }
        }
        if (best == null) return null;
        // The match's normalized range is replaced in the original, so formatting outside it is
        // kept and pet glyphs follow the source.
        String translated = replaceNormalizedRange(original, best.start(),
                best.end() - best.start(), adjustPetGlyphs(
                match, original, best.translation()));
        return translated == null ? null : new NumericTranslation.Line(translated, selected);
    }

    /** For pet lines, switches stat glyphs in the translation to the variants the source uses. */
    private static String adjustPetGlyphs(
            ItemMatch match, String source, String target) {
        // Only pet entries are adjusted. Each swap below applies only when the source shows one
        // glyph variant, lacks the other and, where checked, carries the expected stat label.
        if (!match.itemName.startsWith(PET_NAME_KEY_PREFIX)) return target;
        if (source.indexOf('\u2618') >= 0) {
            if (source.indexOf('\uE051') < 0) target = target.replace('\uE051', '\u2618');
            if (source.indexOf('\uE053') < 0) target = target.replace('\uE053', '\u2618');
        }
        if (source.indexOf('\u2741') >= 0) {
            if (source.indexOf('\uE050') < 0 && source.contains("Damage")) {
                target = target.replace('\uE050', '\u2741');
            }
            if (source.indexOf('\uE00D') < 0 && source.contains("Strength")) {
                target = target.replace('\uE00D', '\u2741');
            }
        }
        if (source.indexOf('\uE053') >= 0 && source.indexOf('\uE015') < 0
                && source.contains("Mining Speed")) {
            target = target.replace('\uE015', '\uE053');
        }
        if (source.contains("Mythological")) {
            if (source.indexOf('\uE07E') >= 0 && source.indexOf('\u273F') < 0) {
                target = target.replace('\u273F', '\uE07E');
            }
            if (source.indexOf('\u273F') >= 0 && source.indexOf('\uE07E') < 0) {
                target = target.replace('\uE07E', '\u273F');
            }
        }
        return target;
    }

    private static void prepareNumericLines(ItemTranslation item) {
        // The line count is the only change signal: templates are rebuilt when absent or when the
        // number of lines differs from the last build.
        int count = item.lines == null ? 0 : item.lines.size();
        if (item.numericLines != null && item.numericLineCount == count) return;
        item.numericLineCount = count;
        item.numericLines = new ArrayList<>();
        item.exactNumeric = Map.of();
        // Every line gets a normalized key, but only keys with variables and non-blank values
        // become numeric templates.
        item.normalizedLineKeys = count == 0 ? Map.of() : new HashMap<>(count);
        if (item.lines == null) return;
        for (Map.Entry<String, String> entry : item.lines.entrySet()) {
            item.normalizedLineKeys.put(entry.getKey(), normalize(entry.getKey()));
            if (entry.getValue() == null || entry.getValue().isBlank()
                    || !NumericTranslation.hasVariables(entry.getKey())) continue;
            NumericTranslation template =
                    new NumericTranslation(entry.getKey(), entry.getValue());
            item.numericLines.add(template);
            // Templates whose numbers are reordered, or whose value has "{n" placeholders, are
            // also indexed by raw key for exact-line lookups.
            if (template.hasReorderedNumbers() || entry.getValue().contains("{n")) {
                // exactNumeric stays the shared empty Map.of() until an entry needs it.
                if (item.exactNumeric.isEmpty()) item.exactNumeric = new HashMap<>();
                item.exactNumeric.put(entry.getKey(), template);
            }
        }
    }

    private String translateWithDictionary(String original) {
        // Null or blank input returns null.
        if (original == null || original.isBlank()) return null;
        // Rebuilds the numeric templates if allTranslations has been replaced since they were
        // built.
        prepareNumericDictionary();
        String result = original;
        boolean changed = false;
        // Each pass replaces one span and rescans the new text; 64 passes bound chains of
        // replacements.
        for (int pass = 0; pass < 64; pass++) {
            String normalized = normalize(result);
            String bestTranslation = null;
            int bestStart = -1;
            int bestLength = -1;

            // Among all keys, the earliest word-bounded occurrence wins, and the longer key wins
            // at equal positions; for example "strength bonus" beats "strength" when both start at
            // 0.
            for (Map.Entry<String, String> entry : allTranslations.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key.isEmpty() || value == null || value.isBlank()) continue;

                int searchFrom = 0;
                while (searchFrom <= normalized.length()) {
                    int position = normalized.indexOf(key, searchFrom);
                    // Once an occurrence lies past the current best start, this key cannot win, so
                    // its search stops.
                    if (position < 0 || (bestStart >= 0 && position > bestStart)) break;
                    int end = position + key.length();
                    if (isWordBounded(normalized, position, end)) {
                        String candidateValue = value;
                        // For a value with placeholders, a template is built from the key and
                        // matched against the key itself; if that fails, this occurrence is
                        // skipped.
                        if (value.contains("{n")) {
                            NumericTranslation.Match match =
                                    new NumericTranslation(key, value).match(key, false);
                            if (match == null) {
                                searchFrom = position + 1;
                                continue;
                            }
                            candidateValue = match.translation();
                        }
                        if (bestStart < 0 || position < bestStart
                                || (position == bestStart && key.length() > bestLength)) {
                            bestTranslation = candidateValue;
                            bestStart = position;
                            bestLength = key.length();
                        }
                        // The first word-bounded occurrence of a key is its earliest, so later
                        // ones need not be checked.
                        break;
                    }
                    searchFrom = position + 1;
                }
            }

            // A numeric template wins if it starts earlier, or at the same
            // position with a longer span.
            for (NumericTranslation template : NumericTranslation.hasVariables(normalized)
                    ? numericDictionaryLines : List.<NumericTranslation>of()) {
                // Numeric templates are only tried when the normalized text itself has variables.
                NumericTranslation.Match match = template.match(normalized, true);
                if (match != null && (bestStart < 0 || match.start() < bestStart
                        || (match.start() == bestStart
                        && match.end() - match.start() > bestLength))) {
                    bestStart = match.start();
                    bestLength = match.end() - match.start();
                    bestTranslation = match.translation();
                }
            }

            if (bestTranslation == null) break;
            String replaced = replaceNormalizedRange(result, bestStart,
                    bestLength, bestTranslation);
            // Stops when the span cannot be mapped back or the replacement leaves the text
            // unchanged, so a translation equal to its source cannot loop.
            if (replaced == null || replaced.equals(result)) break;
            result = replaced;
            changed = true;
        }
        // Null signals that no pass changed anything.
        return changed ? result : null;
    }

    /** Rebuilds the numeric templates when allTranslations has been replaced. */
    private void prepareNumericDictionary() {
        // The check compares instances, not contents.
        if (numericDictionarySource == allTranslations) return;
        List<NumericTranslation> templates = new ArrayList<>();
        allTranslations.forEach((source, target) -> {
            if (target != null && !target.isBlank()
                    && NumericTranslation.hasVariables(source)) {
                templates.add(new NumericTranslation(source, target));
            }
        });
        numericDictionaryLines = List.copyOf(templates);
        numericDictionarySource = allTranslations;
    }

    private String replaceNormalizedRange(
            String original, int normalizedStart, int normalizedLength, String replacement) {
        // Both ends of the normalized range are mapped back to the original; an inconsistent
        // mapping returns null instead of a damaged string.
        int originalStart = findOriginalIndexForNormalizedPosition(original, normalizedStart);
        int originalEnd = findOriginalIndexForNormalizedPosition(original, normalizedStart + normalizedLength);
        if (originalStart < 0 || originalEnd < originalStart || originalEnd > original.length()) {
            return null;
        }
        String sourceSegment = original.substring(originalStart, originalEnd);
        // Icons from the replaced source segment that the replacement lacks are put back.
        String replacementWithIcons = preserveInlineIcons(sourceSegment, replacement);
        String caption = replacementWithIcons.stripLeading();
        // When the replacement starts with an icon, the code looks left past whitespace and
        // two-character section codes for that same icon in the original.
        if (!caption.isEmpty() && isHypixelIcon(caption.charAt(0))) {
            char icon = caption.charAt(0);
            int before = originalStart;
            while (before > 0) {
                // Steps back over a section code pair as a unit.
                if (before >= 2 && original.charAt(before - 2) == '§') {
                    before -= 2;
                } else if (Character.isWhitespace(original.charAt(before - 1))) {
                    before--;
                } else {
                    break;
                }
            }
            // The original already shows this icon right before the segment; do not repeat it.
            if (before > 0 && original.charAt(before - 1) == icon
                    && sourceSegment.indexOf(icon) < 0) {
                replacementWithIcons = caption.substring(1).stripLeading();
            }
        }
        // Text before and after the range is copied unchanged, formatting included.
        return original.substring(0, originalStart)
                + replacementWithIcons
                + original.substring(originalEnd);
    }

    private String replacePhrase(
            String original, String phrase, String translatedPhrase) {
        // Null inputs return null, as does a phrase not found in the text.
        if (original == null || phrase == null || translatedPhrase == null) return null;
        String normalizedOriginal = normalize(original);
        String key = normalize(phrase);
        // Takes the first occurrence in normalized text, without a word-boundary check.
        int normalizedStart = normalizedOriginal.indexOf(key);
        if (normalizedStart < 0) return null;
        return replaceNormalizedRange(original, normalizedStart, key.length(), translatedPhrase);
    }

    /**
     * Re-inserts Hypixel inline icons from the source that the replacement
     * lacks, counting each icon kind separately. Icons and formatting codes
     * already present in the replacement are kept.
     */
    public static String preserveInlineIcons(String source, String replacement) {
        // Null or empty sources and null replacements pass through; the glyph-variant fix runs
        // before counting.
        if (source == null || source.isEmpty() || replacement == null) return replacement;
        replacement = restoreLegacyGlyphs(source, replacement);
        int iconCount = 0;
        for (int i = 0; i < source.length(); i++) {
            if (isHypixelIcon(source.charAt(i))) iconCount++;
        }
        // A source without icons leaves the replacement as it is.
        if (iconCount == 0) return replacement;

        String result = replacement;
        Map<Character, Integer> targetCounts = new HashMap<>();
        Map<Character, Integer> sourceCounts = new HashMap<>();
        for (int i = 0; i < replacement.length(); i++) {
            char value = replacement.charAt(i);
            // Icons are counted by identity, so glyph variants of one stat count as the same icon.
            if (isHypixelIcon(value)) targetCounts.merge(iconIdentity(value), 1, Integer::sum);
        }
        for (int i = 0; i < source.length(); i++) {
            char icon = source.charAt(i);
            if (!isHypixelIcon(icon)) continue;
            char identity = iconIdentity(icon);
            // For each identity, the first as many source icons as the replacement already holds
            // count as present; each further one is inserted. Example: source icons A, A and one A
            // in the replacement: the second source A is inserted.
            int used = sourceCounts.getOrDefault(identity, 0);
            int available = targetCounts.getOrDefault(identity, 0);
            if (used < available) {
                sourceCounts.put(identity, used + 1);
                continue;
            }
            sourceCounts.put(identity, used + 1);
            result = insertIconAt(source, i, result);
        }
        return result;
    }

    /** Inserts the source icon at the matching place in the target text. */
    private static String insertIconAt(String source, int iconPosition, String target) {
        // Positions are worked out on text with formatting codes removed, then mapped back to the
        // target with codes.
        String plainSource = FORMATTING.matcher(source).replaceAll("");
        int plainPosition = FORMATTING.matcher(source.substring(0, iconPosition))
                .replaceAll("").length();
        String plainTarget = FORMATTING.matcher(target).replaceAll("");
        int plainStart = plainPosition;
        int plainEnd = plainPosition + 1;
        while (plainStart > 0 && Character.isWhitespace(plainSource.charAt(plainStart - 1))) plainStart--;
        while (plainEnd < plainSource.length() && Character.isWhitespace(plainSource.charAt(plainEnd))) plainEnd++;
        int targetPosition = -1;
        String matchedDecoration = plainSource.substring(plainPosition, plainPosition + 1);
        // An icon right after a matched style token goes after that token's target, together with
        // the whitespace before it; an icon right before a token goes before the token's target,
        // together with the whitespace after it.
        for (ManualTextFormatting.TokenMatch token
                : ManualTextFormatting.matchStyleTokens(plainSource, plainTarget)) {
            if (token.sourceEnd() == plainStart) {
                targetPosition = token.targetEnd();
                matchedDecoration = plainSource.substring(plainStart, plainPosition + 1);
                break;
            }
            if (token.sourceStart() == plainEnd) {
                targetPosition = token.targetStart();
                matchedDecoration = plainSource.substring(plainPosition, plainEnd);
                break;
            }
        }
        // Without a token anchor, the position is scaled by length. For example, an icon at 10 of
        // 20 plain source characters gives 15 in a 30-character target.
        if (targetPosition < 0) {
            int estimate = (int) Math.round((double) plainPosition
                    * plainTarget.length() / plainSource.length());
            int left = estimate;
            int right = estimate;
            // Inside a word, the estimate moves left and right to the word's edges and takes the
            // nearer edge; a tie goes to the right edge.
            while (left > 0 && left < plainTarget.length()
                    && Character.isLetterOrDigit(plainTarget.charAt(left - 1))
                    && Character.isLetterOrDigit(plainTarget.charAt(left))) left--;
            while (right > 0 && right < plainTarget.length()
                    && Character.isLetterOrDigit(plainTarget.charAt(right - 1))
                    && Character.isLetterOrDigit(plainTarget.charAt(right))) right++;
            targetPosition = estimate - left < right - estimate ? left : right;
        }
        int targetIndex = 0;
        // Counts visible characters in the target, stepping over section code pairs before each
        // one, so codes right at the insertion point stay after the inserted icon.
        for (int visible = 0; visible < targetPosition; visible++) {
            while (targetIndex + 1 < target.length()
                    && target.charAt(targetIndex) == '§'
                    && "0123456789abcdefklmnors".indexOf(
                    Character.toLowerCase(target.charAt(targetIndex + 1))) >= 0) {
                targetIndex += 2;
            }
            targetIndex++;
        }
        return target.substring(0, targetIndex) + matchedDecoration + target.substring(targetIndex);
    }

    /** Makes the translation use the same variant of paired glyphs as the source. */
    private static String restoreLegacyGlyphs(String source, String translation) {
        // A pair is switched only when the source uses exactly one variant and the translation
        // lacks that variant.
        for (char[] pair : LEGACY_LORE_GLYPHS) {
            char legacy = pair[0];
            char modern = pair[1];
            if (source.indexOf(legacy) >= 0 && source.indexOf(modern) < 0
                    && translation.indexOf(legacy) < 0) {
                translation = translation.replace(modern, legacy);
            } else if (source.indexOf(modern) >= 0 && source.indexOf(legacy) < 0
                    && translation.indexOf(modern) < 0) {
                translation = translation.replace(legacy, modern);
            }
        }
        // Foraging fortune lines: follow the source's clover variant.
        if (normalize(source).contains("foraging fortune")) {
            if (source.indexOf('\u2618') >= 0 && source.indexOf('\uE054') < 0) {
                translation = translation.replace('\uE054', '\u2618');
            } else if (source.indexOf('\uE054') >= 0 && source.indexOf('\u2618') < 0) {
                translation = translation.replace('\u2618', '\uE054');
            }
        }
        // Pest lines: use the source's glyph when the translation has the other one.
        if (translation.indexOf('\uE07F') >= 0
                && source.indexOf('\uE018') >= 0
                && source.indexOf('\uE07F') < 0
                && translation.indexOf('\uE018') < 0
                && PEST_LABEL.matcher(normalize(source)).find()) {
            // The source's pest glyph replaces the translation's variant only when the source has
            // no copy of that variant and the translation has none of the source's.
            translation = translation.replace('\uE07F', '\uE018');
        }
        // Farming fortune lines: follow the source's clover variant.
        if (source.indexOf('\uE051') >= 0 && source.indexOf('\u2618') < 0
                && translation.indexOf('\u2618') >= 0 && translation.indexOf('\uE051') < 0
                && normalize(source).contains("farming fortune")) {
            // These two farming cases return at once, so no later rule follows them.
            return translation.replace('\u2618', '\uE051');
        }
        if (source.indexOf('\u2618') >= 0 && source.indexOf('\uE051') < 0
                && translation.indexOf('\uE051') >= 0 && translation.indexOf('\u2618') < 0
                && normalize(source).contains("farming fortune")) {
            return translation.replace('\uE051', '\u2618');
        }
        return translation;
    }

    /** Maps glyph variants that stand for the same stat to one identity. */
    static char iconIdentity(char icon) {
        return switch (icon) {
            // These three glyphs count as one icon in preserveInlineIcons.
            case '\u2665', '\u2764', '\uE010' -> '\uE010';
            default -> icon;
        };
    }

    private static int findOriginalIndexForNormalizedPosition(String original, int normalizedPosition) {
        // Mirrors normalize: section pairs are skipped, leading spaces and icons are ignored, and
        // each later run of them counts as one separator. Example: for "§a<icon> Foo  Bar",
        // normalized "foo bar", position 4 ("b") maps to index 9.
        if (original == null || original.isEmpty()) return 0;
        int target = Math.max(0, normalizedPosition);
        int normalizedIndex = 0;
        boolean started = false;
        boolean separator = false;
        for (int i = 0; i < original.length(); i++) {
            char value = original.charAt(i);
            // The character after a section sign is skipped whatever it is.
            if (value == '§' && i + 1 < original.length()) {
                i++;
                continue;
            }
            boolean spaceOrIcon = isHypixelIcon(value) || Character.isWhitespace(value);
            if (spaceOrIcon) {
                if (started && !separator) {
                    if (normalizedIndex == target) return i;
                    normalizedIndex++;
                    separator = true;
                }
                continue;
            }
            started = true;
            separator = false;
            if (normalizedIndex == target) return i;
            normalizedIndex++;
        }
        // Positions past the normalized end map to the original length, which gives exclusive
        // range ends.
        return original.length();
    }

    private Map<String, String> loadTermTranslations(Path file, Map<String, String> reforgeNames) {
        Map<String, String> result = new LinkedHashMap<>();
        // Entries are sorted by key because loadItems returns an unordered map, so overwrites of
        // reforge names and line translations always resolve in the same order.
        loadItems(file).entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            ItemTranslation term = entry.getValue();
            if (term.reforge != null && !term.reforge.isBlank()) {
                DictionaryDiagnostics.checkFormatting(term.reforge, message ->
                        logWarning(file.getFileName() + " / " + entry.getKey()
                                + " / reforge: " + message));
                // Reforge names are keyed by the normalized entry name.
                reforgeNames.put(normalize(entry.getKey()), term.reforge);
            }
            if (term.translation != null && !term.translation.isBlank()) {
                result.put(entry.getKey(), term.translation);
            }
            // An entry's lines become plain translations as well.
            if (term.lines != null) {
                // Lines from the entry become plain translations; a later entry, in key order,
                // wins for the same raw source.
                term.lines.forEach((source, value) -> {
                    if (source != null && !source.isBlank()
                            && value != null && !value.isBlank()) {
                        result.put(source, value);
                    }
                });
            }
        });
        return result;
    }

    private Map<String, String> loadStrings(Path file) {
        // A missing file yields an empty map without an error.
        if (!Files.exists(file)) {
            return Collections.emptyMap();
        }

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = DictionaryDiagnostics.read(
                    reader, message -> logWarning(file.getFileName() + ": " + message));
            // Merging with the bundled copy happens only in update mode here, unlike loadItems.
            if (updateDictionaries && root != null && root.isJsonObject()) {
                root = mergeWithBundled(baseDirectory.relativize(file)
                        .toString().replace('\\', '/'), root.getAsJsonObject());
            }
            Map<String, String> result = new LinkedHashMap<>();
            if (root != null) {
                // Nested objects and arrays are flattened into one map of string entries.
                collectStringEntries(root, result);
            }
            return result;
        } catch (Exception exception) {
            // A parse failure discards the whole file.
            logError(file.getFileName() + ": неверный JSON (" + exception.getMessage() + ")");
            return Collections.emptyMap();
        }
    }

    private void logError(String message) {
        // Errors are kept for the getters and also printed to standard error.
        loadErrors.add(message);
        System.err.println("[Hypixel Translator] " + message);
    }

    private void logWarning(String message) {
        // Warnings are kept separately from errors and printed with a warning label.
        loadWarnings.add(message);
        System.err.println("[Hypixel Translator] Предупреждение: " + message);
    }

    /** Reports formatting problems and lines that collide after normalization in one entry. */
    private void checkItemDiagnostics(Path file, String itemName, ItemTranslation item) {
        String context = file.getFileName() + " / " + itemName;
        DictionaryDiagnostics.checkFormatting(
                item.translation, message -> logWarning(context + ": " + message));
        if (item.lines == null) return;
        Map<String, String> normalizedKeys = new HashMap<>();
        item.lines.forEach((source, translation) -> {
            // The earlier raw line is reported together with the one that collides with it.
            String previous = normalizedKeys.put(normalize(source), source);
            if (previous != null) {
                logWarning(context + ": совпадающие после нормализации строки: "
                        + previous + " / " + source);
            }
            DictionaryDiagnostics.checkLine(source, translation,
                    message -> logWarning(context + " / " + source + ": " + message));
        });
    }

    private void collectStringEntries(JsonElement element, Map<String, String> target) {
        // Null elements add nothing.
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                String originalName = entry.getKey();
                JsonElement value = entry.getValue();
                // String leaves with non-blank keys and values become entries; numbers and
                // booleans are ignored, since the recursion finds neither object nor array in
                // them.
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    String translation = value.getAsString();
                    if (!originalName.isBlank() && !translation.isBlank()) {
                        DictionaryDiagnostics.checkLine(
                                originalName, translation,
                                message -> logWarning(originalName + ": " + message));
                        // A later duplicate key replaces the earlier value.
                        target.put(originalName, translation);
                    }
                } else {
                    collectStringEntries(value, target);
                }
            }
            return;
        }
        if (element.isJsonArray()) {
            // Array elements are visited in order, so later elements win on duplicate keys.
            for (JsonElement child : element.getAsJsonArray()) {
                collectStringEntries(child, target);
            }
        }
    }

    private Map<String, String> buildAllTranslations() {
        Map<String, String> result = new LinkedHashMap<>();
        // Later maps override earlier ones for the same normalized key.
        copyNormalizedTranslations(result, sharedItemLines);
        // Item names are not part of this map; they go through findItemMatch instead.
        copyNormalizedTranslations(result, quests);
        copyNormalizedTranslations(result, gui);
        copyNormalizedTranslations(result, chat);
        copyNormalizedTranslations(result, rarities);
        copyNormalizedTranslations(result, stats);
        copyNormalizedTranslations(result, categories);
        copyNormalizedTranslations(result, common);
        copyNormalizedTranslations(result, enchantments);
        copyNormalizedTranslations(result, reforges);
        return result;
    }

    private void copyNormalizedTranslations(Map<String, String> target, Map<String, String> source) {
        for (Map.Entry<String, String> entry : source.entrySet()) {
            String key = normalize(entry.getKey());
            // Keys that normalize to nothing, such as keys made only of icons or codes, are
            // dropped.
            if (!key.isBlank()) {
                target.put(key, entry.getValue());
            }
        }
    }

    public String translate(String original) {
        if (original == null || original.isBlank()) {
            return null;
        }
        String translated = translateWithDictionary(original);
        // Returns null when the result differs only in case, formatting, icons or spacing.
        return translated != null && !sameText(original, translated) ? translated : null;
    }

    public Component translateComponent(Component original) {
        if (original == null) return null;
        // Quest translation returns the same instance when it does not apply, which is the signal
        // to walk the tree instead.
        Component quest = questTranslations.component(original);
        // A fresh one-slot array carries the last visible character between nodes of the tree.
        return quest != original ? quest : translateComponentTree(original, new char[1]);
    }

    private Component translateComponentTree(Component original, char[] previousVisible) {
        // The node is rebuilt with its own contents and style, and siblings are appended below.
        MutableComponent result = MutableComponent.create(original.getContents())
                .withStyle(original.getStyle());
        boolean changed = false;
        boolean graphical = ManualTextFormatting.isInlineGraphic(original);
        if (!graphical && original.getContents() instanceof PlainTextContents plainText) {
            String text = plainText.text();
            String translated = translate(text);
            if (translated != null && !translated.isBlank() && !sameText(text, translated)) {
                // If the previous visible character is an icon that the translation now starts
                // with, while the source text did not, the icon and the whitespace after it are
                // removed, keeping the source's leading whitespace.
                if (isHypixelIcon(previousVisible[0])) {
                    String caption = translated.stripLeading();
                    if (caption.charAt(0) == previousVisible[0]
                            && !text.stripLeading().startsWith(caption.substring(0, 1))) {
                        int glyph = translated.indexOf(previousVisible[0]);
                        int end = glyph + 1;
                        while (end < translated.length()
                                && Character.isWhitespace(translated.charAt(end))) end++;
                        translated = text.substring(0, text.length() - text.stripLeading().length())
                                + translated.substring(end);
                    }
                }
                // Translations may contain § colour and formatting codes;
                // parsing turns them into styles. Translations with a source
                // reset are parsed against the original text node.
                result = ManualTextFormatting.hasSourceReset(translated)
                        ? ManualTextFormatting.parseSource(
                        translated, Component.literal(text).withStyle(original.getStyle()))
                        : ManualTextFormatting.parse(translated, original.getStyle());
                changed = true;
            }
            // The last visible character is taken from the source text, whether or not it was
            // translated.
            String visible = (text.indexOf('§') < 0 ? text : ChatFormatting.stripFormatting(text)).stripTrailing();
            if (!visible.isEmpty()) previousVisible[0] = visible.charAt(visible.length() - 1);
        } else if (!graphical && original.getSiblings().isEmpty()) {
            String text = original.getString();
            String translated = translate(text);
            if (translated != null && !translated.isBlank() && !sameText(text, translated)) {
                result = ManualTextFormatting.hasSourceReset(translated)
                        ? ManualTextFormatting.parseSource(
                        translated, Component.literal(text).withStyle(original.getStyle()))
                        : ManualTextFormatting.parse(translated, original.getStyle());
                changed = true;
            }
            String visible = text.stripTrailing();
            if (!visible.isEmpty()) previousVisible[0] = visible.charAt(visible.length() - 1);
        } else if (graphical) {
            // An inline graphic resets the carried character, so the next node does not treat it
            // as a preceding icon.
            previousVisible[0] = '\0';
        }
        // Siblings are translated in order after the node's own text, sharing the carried
        // character.
        for (Component sibling : original.getSiblings()) {
            Component translatedSibling = translateComponentTree(sibling, previousVisible);
            result.append(translatedSibling);
            changed |= translatedSibling != sibling;
        }
        // Returns the original instance when nothing changed, so callers can detect a change by
        // identity.
        return changed ? result : original;
    }

    public String translateExactStatName(String original) {
        // Null when the normalized name is not a stat.
        return statNames.get(normalize(original));
    }

    public String translateStatName(String original) {
        String key = normalize(original);
        // Falls back from stats to common lines, then to menu titles with the raw text.
        String value = statNames.get(key);
        if (value == null) value = commonLines.get(key);
        return value != null ? value : menus.title(original);
    }

    public String translateState(String original) {
        // Same lookup as translate; it returns null when nothing changed.
        return translate(original);
    }

    /** Grid term for a word, falling back to the common dictionary. */
    String gridWord(String word) {
        // Both lookups use the raw word; null when neither map has it.
        return gridTerms.getOrDefault(word, common.get(word));
    }

    public synchronized String translateCommonLine(String original) {
        // A reload or replaced map empties the cache, and a replaced commonLines also drops its
        // numeric templates.
        if (commonLineRevision != revision || cachedCommonLines != commonLines
                || cachedRarities != rarities || cachedQuests != questTranslations) {
            commonLineCache.clear();
            if (cachedCommonLines != commonLines) numericCommonLines = null;
            commonLineRevision = revision;
            cachedCommonLines = commonLines;
            cachedRarities = rarities;
            cachedQuests = questTranslations;
        }
        // Null and lines over 4096 characters bypass the cache.
        if (original == null || original.length() > 4096) {
            return translateCommonLineInternal(original);
        }
        Optional<String> cached = commonLineCache.get(original);
        if (cached != null) return cached.orElse(null);
        String result = translateCommonLineInternal(original);
        commonLineCache.put(original, Optional.ofNullable(result));
        return result;
    }

    private String translateCommonLineInternal(String original) {
        String visible = ChatFormatting.stripFormatting(original);
        // Rarities are looked up by the trimmed text with codes stripped, not by the normalized
        // key.
        String rarity = visible == null ? null : rarities.get(visible.trim());
        if (rarity != null) return restoreLegacyGlyphs(original, rarity);
        // Quest lines come next and are returned without the glyph fix.
        String quest = questTranslations.line(original);
        if (quest != null) return quest;
        String normalized = normalize(original);
        String exact = commonLines.get(normalized);
        if (exact != null) return restoreLegacyGlyphs(original, exact);
        // Rebuilt here if load() or a cache reset cleared it.
        if (numericCommonLines == null) {
            numericCommonLines = new ArrayList<>();
            commonLines.forEach((source, value) -> {
                if (NumericTranslation.hasVariables(source)) {
                    numericCommonLines.add(new NumericTranslation(source, value));
                }
            });
        }
        // The first template in commonLines order that matches the whole line wins.
        for (NumericTranslation template : numericCommonLines) {
            NumericTranslation.Match match = template.match(normalized, false);
            if (match != null) return restoreLegacyGlyphs(original, match.translation());
        }
        return null;
    }

    private ItemMatch findItemMatch(String originalName) {
        if (originalName == null || originalName.isBlank()) {
            return null;
        }
        indexItemsByNormalizedName();
        // computeIfAbsent on the synchronized map holds its lock while matching; an Optional.empty
        // caches a miss.
        return itemMatchCache.computeIfAbsent(originalName,
                name -> Optional.ofNullable(matchItemName(name))).orElse(null);
    }

    /** Rebuilds the normalized-name index after the item map has been replaced. */
    private void indexItemsByNormalizedName() {
        if (indexedItemsSource == items) return;
        Map<String, ItemTranslation> index = new LinkedHashMap<>();
        items.forEach((name, item) -> index.putIfAbsent(normalize(name), item));
        normalizedItems = index;
        // Cached matches refer to entries of the old map, so they are dropped.
        itemMatchCache.clear();
        indexedItemsSource = items;
    }

    private ItemMatch matchItemName(String originalName) {
        String normalizedOriginal = normalize(originalName);
        // Raw equality first, then normalized equality; both count as exact and cover the whole
        // name.
        ItemTranslation exactItem = items.get(originalName);
        if (exactItem != null) {
            return new ItemMatch(exactItem, originalName, true, 0, originalName.length());
        }
        ItemTranslation normalizedItem = normalizedItems.get(normalizedOriginal);
        if (normalizedItem != null) {
            return new ItemMatch(normalizedItem, normalizedOriginal, true, 0, originalName.length());
        }

        // Pet names are matched by species: for "[Lvl 100] Golden Dragon" the range is 10 to 23,
        // with trailing icons and spaces trimmed from its end.
        if (originalName.indexOf('[') >= 0) {
            Matcher pet = PET_NAME.matcher(originalName);
            if (pet.matches()) {
                String key = petNameKey(pet.group("species"));
                ItemTranslation item = normalizedItems.get(key);
                if (item != null) {
                    int end = pet.end("species");
                    while (end > pet.start("species") && (isHypixelIcon(originalName.charAt(end - 1))
                            || Character.isWhitespace(originalName.charAt(end - 1)))) end--;
                    return new ItemMatch(item, key, false,
                            pet.start("species"), end);
                }
            }
        }

        ItemMatch bestMatch = null;
        String lowerOriginal = normalizedOriginal.toLowerCase();
        // Otherwise any item name found inside the normalized name counts as a partial match.
        for (Map.Entry<String, ItemTranslation> entry : normalizedItems.entrySet()) {
            String itemName = entry.getKey();
            if (itemName.isBlank()) continue;
            String lowerItemName = itemName.toLowerCase();
            int found = lowerOriginal.indexOf(lowerItemName);
            if (found < 0) continue;
            int before = found - 1;
            int after = found + lowerItemName.length();
            // The match must not touch letters or digits on either side, so "ring" inside
            // "earring" is rejected.
            boolean validBefore = before < 0 || !Character.isLetterOrDigit(lowerOriginal.charAt(before));
            boolean validAfter = after >= lowerOriginal.length() || !Character.isLetterOrDigit(lowerOriginal.charAt(after));
            if (validBefore && validAfter) {
                // The longest item name wins; on equal lengths the first found is kept.
                if (bestMatch == null || itemName.length() > bestMatch.itemName.length()) {
                    // The match was found in normalized text; locate it in the original name.
                    int originalStart = indexOfInOriginal(originalName, itemName);
                    if (originalStart < 0) continue;
                    // The end is one past the original index of the match's last normalized
                    // character.
                    int originalEnd = findOriginalIndexForNormalizedPosition(originalName, found + itemName.length() - 1) + 1;
                    bestMatch = new ItemMatch(entry.getValue(), itemName, false, originalStart, originalEnd);
                }
            }
        }
        return bestMatch;
    }

    static String petNameKey(String species) {
        // The species is normalized so keys line up with normalizedItems.
        return PET_NAME_KEY_PREFIX + normalize(species);
    }

    /** Zero-based start of the "[Lvl N]" text, or -1 for a non-pet name. */
    public static int petLevelStart(String name) {
        // Skips the regex when the name has no bracket. For "⭐ [Lvl 5] Bee" the result is 2.
        if (name.indexOf('[') < 0) return -1;
        Matcher pet = PET_NAME.matcher(name);
        return pet.matches() ? pet.start("level") : -1;
    }

    private String replaceNormalizedLine(String source, String target, String replacement) {
        // Returns the source unchanged, not null, when any input is missing or the target is
        // absent.
        if (source == null || target == null || replacement == null) return source;
        String normSource = normalize(source);
        String normTarget = normalize(target);
        int normIndex = normSource.indexOf(normTarget);
        if (normIndex == -1) return source;
        String replaced = replaceNormalizedRange(source, normIndex, normTarget.length(), replacement);
        return replaced == null ? source : replaced;
    }

    private static String trimWhitespace(String text) {
        // Uses Character.isWhitespace and returns the same instance when nothing is trimmed; null
        // gives "".
        if (text == null || text.isEmpty()) return "";
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return start == 0 && end == text.length() ? text : text.substring(start, end);
    }

    private boolean isWordBounded(String text, int start, int end) {
        // A span is word-bounded when no letter or digit sits directly before or after it.
        if (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
            return false;
        }
        if (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
            return false;
        }
        return true;
    }

    public static String normalize(String input) {
        if (input == null) return "";
        // Codes are removed, icons become spaces, the text is trimmed, whitespace runs collapse to
        // one space and the result is lowercased with the root locale. Example: "§6Foo <icon>  Bar
        // " becomes "foo bar".
        String stripped = input.indexOf('§') < 0
                ? input : FORMATTING.matcher(input).replaceAll("");
        StringBuilder withoutIcons = null;
        boolean collapse = false;
        char previous = 0;
        for (int i = 0; i < stripped.length(); i++) {
            char value = stripped.charAt(i);
            if (isHypixelIcon(value)) {
                if (withoutIcons == null) withoutIcons = new StringBuilder(stripped);
                withoutIcons.setCharAt(i, ' ');
                value = ' ';
            }
            // The regex collapse runs only when a doubled space or a tab-to-carriage-return
            // character was seen.
            if ((value == ' ' && previous == ' ')
                    || (value >= '\t' && value <= '\r')) {
                collapse = true;
            }
            previous = value;
        }
        String plain = (withoutIcons == null
                ? stripped : withoutIcons.toString()).trim();
        return (collapse ? WHITESPACE.matcher(plain).replaceAll(" ")
                : plain).toLowerCase(Locale.ROOT);
    }

    public static boolean isHypixelIcon(char value) {
        // The whole private use area counts as icons, plus a fixed set of symbols.
        if (value >= '\uE000' && value <= '\uF8FF') return true;
        return switch (value) {
            case '\u2192', '\u2605', '\u2606', '\u2618', '\u2620',
                    '\u2663', '\u2665', '\u2666', '\u2694', '\u270E',
                    '\u2726', '\u2727', '\u272A', '\u273F', '\u2741',
                    '\u2742', '\u2748', '\u2764', '\u279C', '\u27A1',
                    '\u27F6' -> true;
            default -> false;
        };
    }

    /** Applies recurring localized reforge names in multi-word item names. */
    private String translateReforgeName(String originalName) {
        // The longest reforge key followed by a space wins. For example, with a key "heroic",
        // "Heroic Sword" becomes that key's reforge text, a space and the translation of "Sword".
        String normalized = normalize(originalName);
        String longest = null;
        for (String prefix : reforgeNameOverrides.keySet()) {
            if (!normalized.startsWith(prefix + " ")) continue;
            if (longest == null || prefix.length() > longest.length()) longest = prefix;
        }
        if (longest == null) return null;
        // Maps the end of the prefix back to the original; strip removes the separating space.
        int end = findOriginalIndexForNormalizedPosition(originalName, longest.length());
        String base = originalName.substring(end).strip();
        // An empty base or one made only of roman numeral letters gives null.
        if (base.isEmpty() || base.matches("[IVXLCDM]+")) return null;
        // The base goes back through translateItemName, so stacked prefixes are resolved one per
        // call on ever shorter text.
        String translatedBase = translateItemName(base);
        return reforgeNameOverrides.get(longest) + ' '
                + (translatedBase == null ? base : translatedBase);
    }

    /**
     * Translates the text around a matched item name without looking up
     * another item match; returns the text unchanged when nothing applies.
     */
    private String translateSegment(String text) {
        // Returns "" for blank input and the text itself when nothing applies, so
        // translateItemName can join parts directly.
        if (text == null || text.isBlank()) return "";
        String normalized = normalize(text);
        String contextual = reforgeNameOverrides.get(normalized);
        if (contextual != null && !contextual.isBlank()) return contextual;
        String direct = allTranslations.get(normalized);
        if (direct != null && !direct.isBlank()) return direct;
        String translated = translate(text);
        return translated == null || translated.isBlank() || sameText(text, translated)
                ? text : translated;
    }

    private static int indexOfInOriginal(String original, String normalizedSegment) {
        if (original == null || normalizedSegment == null) return -1;
        // A case-insensitive direct search is tried before falling back to the normalized text.
        String lowerOriginal = original.toLowerCase();
        String lowerSegment = normalizedSegment.toLowerCase();
        int direct = lowerOriginal.indexOf(lowerSegment);
        if (direct >= 0) return direct;
        // Search the normalized text and map the position back to the original string.
        String normalizedOriginal = normalize(original);
        // Example: "Foo  Bar" with a double space does not contain "foo bar" directly, but its
        // normalized form does at 0, which maps back to 0.
        int normalizedPosition = normalizedOriginal.toLowerCase().indexOf(lowerSegment);
        if (normalizedPosition < 0) return -1;
        return findOriginalIndexForNormalizedPosition(original, normalizedPosition);
    }

    public Map<String, String> getItemLines(String itemName) {
        ItemMatch match = findItemMatch(itemName);
        if (match == null || match.item == null || match.item.lines == null) {
            return Collections.emptyMap();
        }
        // Returns the item's own map, not a copy.
        return match.item.lines;
    }

    /**
     * Result of matchItemName: the entry, the key that matched (raw, normalized or pet key),
     * whether the whole name matched, and the matched range in the original name with an exclusive
     * end.
     */
    private static final class ItemMatch {
        private final ItemTranslation item;
        private final String itemName;
        private final boolean exact;
        private final int start;
        private final int end;

        private ItemMatch(
                ItemTranslation item, String itemName, boolean exact, int start, int end) {
            this.item = item;
            this.itemName = itemName;
            this.exact = exact;
            this.start = start;
            this.end = end;
        }
    }

    public int getItemCount() {
        return items.size();
    }

    public int getStateTranslationCount() {
        // Sums raw entry counts, so a key present in several files is counted once per file.
        return rarities.size() + stats.size() + categories.size() + common.size();
    }

    public int getGenericTranslationCount() {
        return allTranslations.size();
    }

    public int getLoadErrorCount() {
        return loadErrors.size();
    }

    /**
     * Returns copies, so callers cannot alter the recorded messages.
     */
    public List<String> getLoadErrors() { return List.copyOf(loadErrors); }

    public int getLoadWarningCount() {
        return loadWarnings.size();
    }

    public List<String> getLoadWarnings() { return List.copyOf(loadWarnings); }
    /**
     * Public fields are filled by Gson from dictionary JSON. The transient fields are skipped by
     * Gson and are filled lazily by prepareNumericLines.
     */
    public static final class ItemTranslation {
        public String translation;
        public String reforge;
        public Map<String, String> lines;
        private transient List<NumericTranslation> numericLines;
        private transient int numericLineCount;
        private transient Map<String, NumericTranslation> exactNumeric;
        private transient Map<String, String> normalizedLineKeys;
    }

    public static boolean sameText(String first, String second) {
        // Texts are the same when their normalized forms are equal.
        return normalize(first).equals(normalize(second));
    }

    public static Minecraft getMinecraft() {
        return Minecraft.getInstance();
    }

}
