/*
 * Loads a menu dictionary from JSON and answers translation lookups for screen titles, item lines,
 * bazaar navigation paths and free-form labels. read flattens the root, then fills per-section
 * tables (exact keys, normalized keys, raw-string variants and numeric templates), collects
 * prefix, suffix and word lists, and compiles one word regex. String lookups try the exact key,
 * then the normalized key, then numeric templates, and memoize hits and misses in bounded LRU
 * caches keyed by the raw input. The Component methods render styled text to a flat string,
 * compute replacement spans on it and slice the original styles back around the translated pieces.
 * Single-entry memos for screen checks are guarded by synchronized methods.
 */
package ru.telrono.translation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;

/**
 * Instances are filled only by read; after that the tables are read-only and only the caches and
 * the last-screen memos change.
 */
public final class MenuTranslations {
  // A numeric template together with the Hypixel icon characters found in its source.
  private record NumericAlias(String icons, NumericTranslation translation) {}

  /**
   * Three indexes over the same numeric templates: load order, grouped by icon string, and grouped
   * by target text for templates that need their numbers bound after a plain hit.
   */
  private static final class NumericEntries {
    final List<NumericAlias> ordered = new ArrayList<>();
    final Map<String, List<NumericTranslation>> byIcons = new HashMap<>();
    final Map<String, List<NumericTranslation>> boundExact = new HashMap<>();

    /**
     * Every template goes into ordered and byIcons. It also goes into boundExact when it reorders
     * numbers or its target holds a "{n" placeholder, so that a direct hit returning exactly that
     * target can still have the real numbers filled in.
     */
    void add(String source, String target) {
      NumericTranslation translation = new NumericTranslation(source, target);
      if (translation.hasReorderedNumbers() || target.contains("{n")) {
        boundExact.computeIfAbsent(target, ignored -> new ArrayList<>()).add(translation);
      }
      String icons = extractIcons(source);
      ordered.add(new NumericAlias(icons, translation));
      byIcons.computeIfAbsent(icons, ignored -> new ArrayList<>()).add(translation);
    }
  }

  /**
   * Keeps icon characters in their original order; a source with no icons gives an empty string,
   * so all icon-free templates share one byIcons bucket.
   */
  private static String extractIcons(String source) {
    StringBuilder icons = new StringBuilder();
    for (int i = 0; i < source.length(); i++) {
      if (TranslationManager.isHypixelIcon(source.charAt(i))) icons.append(source.charAt(i));
    }
    return icons.toString();
  }

  /**
   * Matches a leading page counter plus its trailing spaces, e.g. "(2/5) Auction House" loses
   * "(2/5) ".
   */
  private static final Pattern PAGE_PREFIX = Pattern.compile("^\\(\\d+/\\d+\\)\\s+");
  /**
   * Only valid formatting codes are matched, so an unknown pair such as "§z" stays in the text.
   */
  private static final Pattern FORMATTING = Pattern.compile("§[0-9a-fk-ors]", Pattern.CASE_INSENSITIVE);
  /**
   * Runs of ordinary, no-break and narrow no-break spaces all collapse to one space in exactKey.
   */
  private static final Pattern EXACT_SPACES = Pattern.compile("[\\s\\u00a0\\u202f]+");
  /**
   * The whole tail, leading space included, must be a roman numeral, a number, "(3)" or "(3/10)";
   * " IV" matches, " Extra" does not.
   */
  private static final Pattern TITLE_LEVEL =
      Pattern.compile(" (?:[IVXLCDM]+|\\d+|\\(\\d+(?:/\\d+)?\\))");
  /**
   * The reluctant first group splits at the first arrow: "Farming ➜ Wheat" gives group 1
   * "Farming", group 2 " ➜ " and group 3 "Wheat".
   */
  private static final Pattern BAZAAR_PATH =
      Pattern.compile("^(.+?)(\\s+[➜→➡]\\s+)(.+)$");
  /**
   * These sets hold exactKey forms (lower case, single spaces), so names must pass through
   * exactKey before lookup.
   */
  private static final Set<String> BAZAAR_TABS =
      Set.of("bazaar", "farming", "mining", "combat", "woods & fishes", "oddities");
  private static final Set<String> BAZAAR_TRADE_BUTTONS = Set.of(
      "buy instantly", "sell instantly", "create buy order", "create sell offer");
  private static final Set<String> BAZAAR_PRODUCT_BUTTONS = Set.of(
      "manage orders", "instasell ignore", "view graphs");

  /**
   * Access order makes the map evict the least recently used entry once it passes 512; an Optional
   * value lets a miss be cached too, so a failed lookup is not repeated.
   */
  private static <T> Map<String, Optional<T>> newBoundedCache() {
    return Collections.synchronizedMap(new LinkedHashMap<String, Optional<T>>(64, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Optional<T>> entry) {
        return size() > 512;
      }
    });
  }

  /**
   * titles and lines are keyed by TranslationManager.normalize and keep the first value per key;
   * exactTitles and exactLines are keyed by exactKey and keep the last.
   */
  private final Map<String, String> titles = new LinkedHashMap<>();
  private final Map<String, String> lines = new LinkedHashMap<>();
  private final Map<String, String> exactTitles = new LinkedHashMap<>();
  private final Map<String, String> exactLines = new LinkedHashMap<>();
  /**
   * Filled only when two sources collapse to the same exact key with different values; keyed by
   * the raw source string so each spelling keeps its own translation.
   */
  private final Map<String, String> titleVariants = new HashMap<>();
  private final Map<String, String> lineVariants = new HashMap<>();
  private final NumericEntries numericTitles = new NumericEntries();
  private final NumericEntries numericLines = new NumericEntries();
  private final List<Pattern> screens = new ArrayList<>();
  private final Set<String> preserveItemTextScreens = new HashSet<>();
  private final Map<String, String> words = new LinkedHashMap<>();
  private final Map<String, String> bazaarGroups = new HashMap<>();
  private final Map<String, String> factoryRabbits = new HashMap<>();
  private final List<Map.Entry<String, String>> prefixes = new ArrayList<>();
  private final List<Map.Entry<String, String>> suffixes = new ArrayList<>();
  /**
   * Stays null when no words were loaded, and parts then skips word matching.
   */
  private Pattern wordPattern;
  /**
   * Every cache key is the raw input string, formatting codes included, so differently formatted
   * copies of one text are cached separately.
   */
  private final Map<String, Optional<String>> titleCache = newBoundedCache();
  private final Map<String, Optional<NumericTranslation.Line>> lineCache = newBoundedCache();
  private final Map<String, Optional<String>> bazaarPathCache = newBoundedCache();
  /**
   * A separate instance holding only title tables, used on bestiary screens; null when the section
   * is absent.
   */
  private MenuTranslations bestiaryTitles;
  private SystemChatTranslator bestiaryRewards = SystemChatTranslator.empty();
  /**
   * One-entry memos for isScreen and preservesItemText; menus ask repeatedly with the same title,
   * so a repeat returns without regex work.
   */
  private String lastScreenTitle;
  private boolean lastScreenMatch;
  private String lastPreservedScreen;
  private boolean lastPreservedMatch;

  public static MenuTranslations empty() { return new MenuTranslations(); }

  /**
   * A missing file gives an empty dictionary without reporting anything; any read or parse failure
   * is reported with a "menus.json: " prefix and also yields an empty dictionary.
   */
  public static MenuTranslations load(
      Path file, Consumer<String> error, Consumer<String> warning) {
    if (!Files.exists(file)) return empty();
    try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      return read(DictionaryDiagnostics.read(reader, warning).getAsJsonObject(), warning);
    } catch (Exception e) {
      error.accept("menus.json: " + e.getMessage());
      return empty();
    }
  }

  public static MenuTranslations read(JsonObject root, Consumer<String> warning) {
    // Flattening runs first, so every section below reads the flattened object.
    root = MenuBlocks.flatten(root);
    MenuTranslations result = new MenuTranslations();
    if (root.has("screens")) {
      for (JsonElement entry : root.getAsJsonArray("screens")) {
        // Each "*" becomes a wildcard of up to 80 characters and the other pieces are quoted
        // literally; the -1 limit keeps empty pieces, so "Shop*" becomes the quoted "Shop"
        // followed by ".{0,80}", and isScreen uses matches(), so the pattern must cover the whole
        // title.
        String regex = String.join(".{0,80}",
            Arrays.stream(entry.getAsString().split("\\*", -1)).map(Pattern::quote).toList());
        result.screens.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
      }
    }
    result.readSection(root, "titles", result.titles, result.exactTitles, result.titleVariants,
        result.numericTitles, warning);
    if (root.has("factoryRabbits")) {
      root.getAsJsonObject("factoryRabbits").entrySet().forEach(
          entry -> {
            DictionaryDiagnostics.checkFormatting(entry.getValue().getAsString(), warning);
            // Rabbit keys lose formatting and outer spaces but keep their case, unlike exactKey,
            // so a lookup must match the case exactly.
            result.factoryRabbits.put(
                stripFormatting(entry.getKey()).strip(), entry.getValue().getAsString());
          });
    }
    if (root.has("bazaarGroups")) {
      root.getAsJsonObject("bazaarGroups").entrySet().forEach(
          entry -> result.bazaarGroups.put(exactKey(entry.getKey()), entry.getValue().getAsString()));
    }
    if (root.has("bestiaryTitles")) {
      // Bestiary titles get their own instance so they never mix with the general title tables.
      MenuTranslations scoped = new MenuTranslations();
      scoped.readSection(root, "bestiaryTitles", scoped.titles, scoped.exactTitles, scoped.titleVariants,
          scoped.numericTitles, warning);
      result.bestiaryTitles = scoped;
    }
    // Rewards are read only when bestiary titles exist too, because the titles object is handed to
    // the chat translator as its "terms" next to the rules.
    if (root.has("bestiaryRewards") && root.has("bestiaryTitles")) {
      JsonObject rewards = new JsonObject();
      rewards.add("rules", root.getAsJsonArray("bestiaryRewards"));
      rewards.add("terms", root.getAsJsonObject("bestiaryTitles"));
      result.bestiaryRewards = SystemChatTranslator.read(rewards,
          message -> warning.accept("menus.json / bestiaryRewards: " + message));
    }
    if (root.has("preserveItemTextScreens")) {
      for (JsonElement entry : root.getAsJsonArray("preserveItemTextScreens")) {
        result.preserveItemTextScreens.add(exactKey(entry.getAsString()));
      }
    }
    result.readSection(root, "lines", result.lines, result.exactLines, result.lineVariants,
        result.numericLines, warning);
    // Blank keys or values are skipped. Word keys are stored in lower case, so two keys that
    // differ only by case keep the later value.
    for (String section : List.of("prefixes", "suffixes", "words")) {
      if (!root.has(section)) continue;
      for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(section).entrySet()) {
        String key = entry.getKey(), value = entry.getValue().getAsString();
        if (key.isBlank() || value.isBlank()) continue;
        DictionaryDiagnostics.checkFormatting(value, warning);
        if (section.equals("words")) result.words.put(key.toLowerCase(Locale.ROOT), value);
        else (section.equals("prefixes") ? result.prefixes : result.suffixes)
            .add(Map.entry(key, value));
      }
    }
    // Longest first, so the first match found in parts is the longest; with "Buy" and "Buy Order"
    // both present, "Buy Order Now" takes "Buy Order".
    result.prefixes.sort(Comparator.comparingInt((Map.Entry<String, String> e) -> e.getKey().length()).reversed());
    result.suffixes.sort(Comparator.comparingInt((Map.Entry<String, String> e) -> e.getKey().length()).reversed());
    if (!result.words.isEmpty()) {
      // The alternation is sorted longest first so the longer word wins at a given position, and
      // the lookarounds reject matches inside a word, so "ore" does not match in "more".
      result.wordPattern = Pattern.compile("(?<![\\p{L}\\p{N}_])(?:"
          + String.join("|", result.words.keySet().stream()
              .sorted(Comparator.comparingInt(String::length).reversed())
              .map(Pattern::quote)
              .toList()) + ")(?![\\p{L}\\p{N}_])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
    return result;
  }

  private void readSection(JsonObject root, String section,
      Map<String, String> target, Map<String, String> exact, Map<String, String> variants,
      NumericEntries numeric, Consumer<String> warning) {
    // An absent section leaves the target tables empty without a warning.
    if (!root.has(section)) return;
    boolean hasConflicts = false;
    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(section).entrySet()) {
      String source = entry.getKey(), value = entry.getValue().getAsString();
      if (source.isBlank() || value.isBlank()) continue;
      DictionaryDiagnostics.checkLine(source, value,
          message -> warning.accept("menus.json / " + source + ": " + message));
      // A later entry overwrites an earlier one under the same exact key, and a differing value
      // flags a conflict, e.g. "Sell" and "§aSell" with different translations.
      String previous = exact.put(exactKey(source), value);
      if (previous != null && !previous.equals(value)) hasConflicts = true;
      // putIfAbsent keeps the first value for a normalized key, the opposite rule from the exact
      // table just above.
      target.putIfAbsent(TranslationManager.normalize(source), value);
      if (NumericTranslation.hasVariables(source)) numeric.add(source, value);
    }
    // Without conflicts the variants map stays empty and lookupExact falls through to the exact
    // table.
    if (!hasConflicts) return;
    // Second pass: every entry whose value differs from the final exact value (earlier entries
    // that lost the collision) is stored by raw source, so lookupExact still finds it by its
    // original spelling.
    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(section).entrySet()) {
      String source = entry.getKey(), value = entry.getValue().getAsString();
      if (!source.isBlank() && !value.isBlank() && !value.equals(exact.get(exactKey(source)))) {
        variants.put(source, value);
      }
    }
  }

  /**
   * The memo pair is written together inside this synchronized method, so a reader never sees one
   * title paired with another title's result.
   */
  public synchronized boolean isScreen(String title) {
    if (title.equals(lastScreenTitle)) return lastScreenMatch;
    String plain = stripFormatting(title).strip();
    // The page counter is removed after stripping, so "(1/3) Auction House" is tested as "Auction
    // House".
    plain = PAGE_PREFIX.matcher(plain).replaceFirst("");
    lastScreenTitle = title;
    String screen = plain;
    return lastScreenMatch = screens.stream().anyMatch(p -> p.matcher(screen).matches());
  }

  /**
   * Returns false whenever no bestiary titles were loaded. Otherwise it accepts "Bestiary" or any
   * title starting with "Bestiary " (case-insensitive, page counter removed), but not "Bestiaryx".
   */
  public boolean isBestiaryScreen(String title) {
    if (bestiaryTitles == null) return false;
    String screen = PAGE_PREFIX.matcher(stripFormatting(title).strip()).replaceFirst("");
    return screen.equalsIgnoreCase("Bestiary") || screen.regionMatches(true, 0, "Bestiary ", 0, 9);
  }

  public String bazaarGroup(String name) { return bazaarGroups.get(exactKey(name)); }

  /**
   * For "Wheat ➜ Instant Buy" this returns "Wheat"; it returns null when there is no arrow or when
   * the text after the first arrow is not "instant buy" in exactKey form.
   */
  public String bazaarInstantBuyProduct(String screenTitle) {
    String title = PAGE_PREFIX.matcher(stripFormatting(screenTitle).strip()).replaceFirst("");
    Matcher path = BAZAAR_PATH.matcher(title);
    return path.matches() && exactKey(path.group(3)).equals("instant buy") ? path.group(1) : null;
  }

  /**
   * A product layout shows two different trade buttons, or a trade button together with one of
   * the product controls.
   */
  static boolean isBazaarProductLayout(int slotCount, IntFunction<String> buttonAt) {
    // Two distinct trade buttons return true at once; a repeated identical trade button does not
    // count twice. Null names (empty slots) are skipped.
    String firstTrade = null;
    boolean productControl = false;
    for (int slot = 0; slot < slotCount; slot++) {
      String name = buttonAt.apply(slot);
      if (name == null) continue;
      String key = exactKey(name);
      if (BAZAAR_TRADE_BUTTONS.contains(key)) {
        if (firstTrade != null && !firstTrade.equals(key)) return true;
        firstTrade = key;
      } else if (BAZAAR_PRODUCT_BUTTONS.contains(key)) {
        productControl = true;
      }
      // Checked after every slot, so "Manage Orders" seen before "Buy Instantly" also returns true
      // as soon as the trade button appears.
      if (firstTrade != null && productControl) return true;
    }
    return false;
  }

  public record BazaarProductTitle(String text, String parent, String parentTranslation) {}

  /**
   * The page counter is kept as found and only the text after it is translated.
   */
  BazaarProductTitle verifiedBazaarProductTitle(String original, TranslationManager manager) {
    String text = stripFormatting(original).strip();
    Matcher page = PAGE_PREFIX.matcher(text);
    String prefix = page.find() ? page.group() : "";
    String body = text.substring(prefix.length());
    Matcher path = BAZAAR_PATH.matcher(body);
    if (!path.matches()) {
      // No arrow: the whole body is translated as a single part and no parent is reported.
      return new BazaarProductTitle(prefix + translateBazaarPart(body, manager), null, null);
    }
    // With an arrow, parent and child are translated separately and the separator is kept. The
    // untranslated parent and its translation are returned alongside the full title.
    String parent = path.group(1);
    String translatedParent = translateBazaarPart(parent, manager);
    return new BazaarProductTitle(prefix + translatedParent + path.group(2)
        + translateBazaarPart(path.group(3), manager), parent, translatedParent);
  }

  /**
   * Tries the bazaar group table, then an exact item name, then a truncated product with the
   * ellipsis removed; a truncated result equal to its input counts as no translation and the
   * original, ellipsis included, is returned.
   */
  private String translateBazaarPart(String original, TranslationManager manager) {
    String translated = bazaarGroup(original);
    if (translated == null) translated = manager.translateExactItemName(original);
    if (translated != null) return translated;
    String candidate = stripEllipsis(original);
    translated = manager.translateTruncatedBazaarProduct(candidate);
    return translated != null && !translated.equals(candidate) ? translated : original;
  }

  /**
   * "Enchanted Carr…" and "Enchanted Carr..." both become "Enchanted Carr"; text without either
   * ending is returned unchanged.
   */
  private static String stripEllipsis(String text) {
    if (text.endsWith("…")) return text.substring(0, text.length() - 1).stripTrailing();
    if (text.endsWith("...")) return text.substring(0, text.length() - 3).stripTrailing();
    return text;
  }

  public String factoryRabbitName(String name) {
    return factoryRabbits.get(stripFormatting(name).strip());
  }

  /**
   * With no bazaar groups loaded no path is translated at all. The cache key is the string alone,
   * so the manager passed with the first call for a string decides the stored result.
   */
  String bazaarPath(String original, TranslationManager manager) {
    if (bazaarGroups.isEmpty()) return null;
    return bazaarPathCache.computeIfAbsent(
        original, key -> Optional.ofNullable(translateBazaarPath(key, manager))).orElse(null);
  }

  private String translateBazaarPath(String original, TranslationManager manager) {
    String text = stripFormatting(original).strip();
    Matcher page = PAGE_PREFIX.matcher(text);
    String prefix = page.find() ? page.group() : "";
    Matcher path = BAZAAR_PATH.matcher(text.substring(prefix.length()));
    if (!path.matches()) return null;

    String parent = path.group(1);
    String child = path.group(3);
    // "Item ➜ Instant Buy" titles translate the action through the title tables and the item by
    // exact name, keeping the original item name when that fails; a missing action translation
    // aborts with null.
    if (exactKey(child).equals("instant buy")) {
      String action = title(child);
      if (action == null) return null;
      String item = manager.translateExactItemName(parent);
      return prefix + (item == null ? parent : item) + path.group(2) + action;
    }
    String group = bazaarGroup(parent);
    // Top-level tabs translate through the title tables; any other parent must be a known bazaar
    // group, or the whole path is left untranslated.
    String left = BAZAAR_TABS.contains(exactKey(parent)) ? title(parent) : group;
    if (left == null) return null;

    // The child is tried as a group name, then an exact item name; the truncation fallbacks below
    // apply only when the parent is a group.
    String right = bazaarGroup(child);
    if (right == null) right = manager.translateExactItemName(child);
    // Inside a group the product name may be truncated; try it without the ellipsis.
    if (right == null && group != null) {
      String candidate = stripEllipsis(child);
      right = manager.translateTruncatedBazaarProduct(candidate);
      if (right == null) right = manager.translate(candidate);
      // Untranslated "Enchanted ..." products fall back to the generic enchanted product label.
      if ((right == null || right.equals(candidate))
          && candidate.regionMatches(true, 0, "Enchanted", 0, 9)
          && (candidate.length() == 9 || Character.isWhitespace(candidate.charAt(9)))) {
        String label = line("Enchanted product…");
        if (label != null) right = label;
      }
      // A translation equal to the trimmed candidate means nothing changed, so the original child
      // is kept, ellipsis and all.
      if (right != null && right.equals(candidate)) {
        return prefix + left + path.group(2) + child;
      }
    }
    // Returns null when the child stays unknown, which the cache then also stores as a miss.
    return right == null ? null : prefix + left + path.group(2) + right;
  }

  public MenuTranslations bestiaryTitles() { return bestiaryTitles; }

  public Component bestiaryReward(Component original) {
    if (hasOpaqueContents(original) || ManualTextFormatting.hasInlineGraphics(original)) return original;
    return bestiaryRewards.translate(original, null);
  }

  public int size() {
    return exactTitles.size() + exactLines.size() + words.size() + prefixes.size() + suffixes.size();
  }

  public synchronized boolean preservesItemText(String screenTitle) {
    if (screenTitle.equals(lastPreservedScreen)) return lastPreservedMatch;
    boolean match = preserveItemTextScreens.contains(exactKey(screenTitle));
    lastPreservedScreen = screenTitle;
    lastPreservedMatch = match;
    return match;
  }

  /**
   * Misses are cached as empty Optionals, so an unknown title costs one full lookup only.
   */
  public String title(String original) {
    return titleCache.computeIfAbsent(original, key -> Optional.ofNullable(translateTitle(key))).orElse(null);
  }

  /**
   * Order: exact and variant match on the whole text, then the text after a page counter, then the
   * body inside decorations, then numeric and level-suffix matching on the whole original.
   */
  private String translateTitle(String original) {
    String exact = lookupExact(original, exactTitles, titleVariants);
    if (exact != null) return exact;
    String plain = stripFormatting(original);
    Matcher page = PAGE_PREFIX.matcher(plain);
    // The recursive call bypasses the cache; if the body fails, the later steps still run on the
    // full text.
    if (page.find()) {
      String body = translateTitle(plain.substring(page.end()));
      if (body != null) return page.group() + body;
    }
    // Translate the body between surrounding spaces and decoration symbols, keeping them in place.
    int[] bounds = trimmedBounds(plain);
    // The trimmed path works on the formatting-stripped text, so the kept decorations lose their
    // formatting codes in the returned string.
    if (bounds[0] > 0 || bounds[1] < plain.length()) {
      String body = translateNumericTitle(plain.substring(bounds[0], bounds[1]));
      if (body != null) {
        return plain.substring(0, bounds[0]) + body + plain.substring(bounds[1]);
      }
    }
    // Also reached when the text has no decorations, since then the trimmed body would equal the
    // whole text.
    return translateNumericTitle(original);
  }

  /**
   * Uses the same exact, normalized and numeric chain as lines, but with the title tables.
   */
  private String translateNumericTitle(String original) {
    NumericTranslation.Line value = lookupNumeric(original, exactTitles, titleVariants, titles, numericTitles);
    if (value != null) return value.text();

    // A known title followed by a level or counter suffix keeps that suffix.
    String plain = stripFormatting(original);
    // Titles are scanned in load order and the first case-insensitive prefix whose tail fits
    // TITLE_LEVEL wins, e.g. a title key followed by " IV" returns its value plus " IV". The tail
    // must be non-empty.
    for (Map.Entry<String, String> entry : titles.entrySet()) {
      int length = entry.getKey().length();
      if (plain.length() > length && plain.regionMatches(true, 0, entry.getKey(), 0, length)) {
        String tail = plain.substring(length);
        if (TITLE_LEVEL.matcher(tail).matches()) return entry.getValue() + tail;
      }
    }
    return null;
  }

  private static boolean isDecorationChar(char c) {
    return TranslationManager.isHypixelIcon(c) || "✔✓✖✗✘⚑⚐▶►⏵⌂⛏⸕".indexOf(c) >= 0;
  }

  /**
   * Returns half-open bounds [left, right); for "  ✔ Done ✔" that is [4, 8], i.e. "Done". A text
   * made only of spaces and decorations gives left == right.
   */
  private static int[] trimmedBounds(String text) {
    int left = 0, right = text.length();
    while (left < right && (Character.isWhitespace(text.charAt(left))
        || isDecorationChar(text.charAt(left)))) {
      left++;
    }
    while (right > left && (Character.isWhitespace(text.charAt(right - 1))
        || isDecorationChar(text.charAt(right - 1)))) {
      right--;
    }
    return new int[] {left, right};
  }

  /** Translates the body of a title framed by decorations, keeping the decorations and their style. */
  public Component decoratedTitle(Component original) {
    // Returns null whenever the caller should fall back: any opaque content in the tree, an exact
    // match for the whole title (exact entries take priority), no decoration at either end, or no
    // translation for the body.
    if (hasOpaqueContents(original)) return null;
    if (exactTitles.containsKey(exactKey(original.getString()))) return null;
    // Bounds are computed on the rendered string, so the same offsets can slice the rendered
    // component and keep each piece's style.
    Component rendered = StyledTextLayout.rendered(original);
    String text = rendered.getString();
    int[] bounds = trimmedBounds(text);
    if (bounds[0] == 0 && bounds[1] == text.length()) return null;
    String value = translateNumericTitle(text.substring(bounds[0], bounds[1]));
    if (value == null) return null;
    // The body slice supplies the style the translated label inherits; the leading and trailing
    // slices are appended unchanged.
    Component body = ManualTextFormatting.slice(rendered, bounds[0], bounds[1]);
    return Component.empty()
        .append(ManualTextFormatting.slice(rendered, 0, bounds[0]))
        .append(ManualTextFormatting.translateLabel(value, body))
        .append(ManualTextFormatting.slice(rendered, bounds[1], text.length()));
  }

  /**
   * Returns only the text of the line match; matchLine also exposes the template used.
   */
  public String line(String original) {
    NumericTranslation.Line match = matchLine(original);
    return match == null ? null : match.text();
  }

  /**
   * Unlike title, lines go through lookupNumeric only, with no page counter or decoration
   * handling.
   */
  public NumericTranslation.Line matchLine(String original) {
    return lineCache.computeIfAbsent(original,
        key -> Optional.ofNullable(lookupNumeric(key, exactLines, lineVariants, lines, numericLines)))
        .orElse(null);
  }

  private static String exactKey(String original) {
    return EXACT_SPACES.matcher(stripFormatting(original).strip()).replaceAll(" ")
        .toLowerCase(Locale.ROOT);
  }

  /**
   * Text without a section sign skips the regex and is returned as the same string.
   */
  private static String stripFormatting(String original) {
    return original.indexOf('§') < 0 ? original : FORMATTING.matcher(original).replaceAll("");
  }

  /**
   * The raw-string variant is checked before the exact key, so conflicting spellings get their own
   * translation.
   */
  private static String lookupExact(String original, Map<String, String> exact,
      Map<String, String> variants) {
    String variant = variants.get(original);
    return variant != null ? variant : exact.get(exactKey(original));
  }

  /**
   * Returns a Line whose template is null for a direct hit with no number binding, and the
   * matching template otherwise; null when nothing matches.
   */
  private static NumericTranslation.Line lookupNumeric(String original, Map<String, String> exact,
      Map<String, String> variants, Map<String, String> normalized, NumericEntries numeric) {
    String result = lookupExact(original, exact, variants);
    String key = null;
    if (result == null) {
      key = TranslationManager.normalize(original);
      result = normalized.get(key);
    }
    if (result != null) {
      // After a direct hit, any template whose target equals that value is matched against the
      // normalized text to fill in the real numbers; the first template that binds wins, otherwise
      // the plain value is returned.
      for (NumericTranslation template : numeric.boundExact.getOrDefault(result, List.of())) {
        if (key == null) key = TranslationManager.normalize(original);
        NumericTranslation.Match bound = template.match(key, false);
        if (bound != null) return new NumericTranslation.Line(bound.translation(), template);
      }
      return new NumericTranslation.Line(result, null);
    }
    // Templates with the same icons are tried before all the others.
    String icons = extractIcons(original);
    // Only reached when no direct hit was found, so key was already set to the normalized text
    // above.
    for (NumericTranslation template : numeric.byIcons.getOrDefault(icons, List.of())) {
      NumericTranslation.Match match = template.match(key, false);
      if (match != null) return new NumericTranslation.Line(match.translation(), template);
    }
    // Remaining templates in load order; those from the same icon bucket are skipped because they
    // were already tried.
    for (NumericAlias alias : numeric.ordered) {
      if (alias.icons.equals(icons)) continue;
      NumericTranslation.Match match = alias.translation.match(key, false);
      if (match != null) return new NumericTranslation.Line(match.translation(), alias.translation);
    }
    return null;
  }

  /**
   * Text with inline graphics goes straight to the per-node tree translation; titles try the
   * decorated form first.
   */
  public Component component(Component original, boolean isTitle) {
    if (ManualTextFormatting.hasInlineGraphics(original)) return translateComponentTree(original);
    if (isTitle) {
      Component decorated = decoratedTitle(original);
      if (decorated != null) return decorated;
    }
    // Titles use title(); other text uses matchLine so the matching template is available for the
    // style-slot step below.
    NumericTranslation.Line line = isTitle ? null : matchLine(original.getString());
    String value = isTitle ? title(original.getString()) : line == null ? null : line.text();
    // Templates that reorder their numbers carry the styles over slot by slot.
    if (line != null && line.template() != null && line.template().hasReorderedNumbers()) {
      Component rendered = StyledTextLayout.rendered(original);
      List<ManualTextFormatting.TokenMatch> slots = line.template().styleSlots(rendered.getString(),
          ManualTextFormatting.parse(value, Style.EMPTY).getString());
      if (!slots.isEmpty()) return ManualTextFormatting.translatedLore(value, rendered, slots, true);
    }
    if (value != null) return ManualTextFormatting.translateLabel(value, original);
    // An untranslated title is returned as is; an untranslated line still gets prefix, suffix and
    // word translation.
    return isTitle ? original : parts(original);
  }

  /** Translates a leading prefix, a trailing suffix and whole words of a label, keeping their styles. */
  public Component parts(Component original) {
    // Opaque or graphic content cannot be flattened safely into one string, so each node is
    // handled separately instead.
    if (hasOpaqueContents(original) || ManualTextFormatting.hasInlineGraphics(original)) {
      return translateComponentTree(original);
    }
    // Each visited piece is parsed so inline formatting codes become styles; offsets below then
    // refer to visible characters only.
    MutableComponent rendered = Component.empty();
    original.visit((style, text) -> {
      rendered.append(ManualTextFormatting.parse(text, style));
      return Optional.empty();
    }, Style.EMPTY);
    String text = rendered.getString();
    // Prefix and suffix checks start and end at the trimmed bounds, so surrounding spaces are
    // kept.
    int left = 0, right = text.length();
    while (left < right && Character.isWhitespace(text.charAt(left))) left++;
    while (right > left && Character.isWhitespace(text.charAt(right - 1))) right--;
    // Keyed by start offset, each value holding the end offset and the replacement; the TreeMap
    // order lets the result be assembled left to right.
    TreeMap<Integer, Map.Entry<Integer, String>> spans = new TreeMap<>();
    // Only the first (longest) prefix found at the left bound is used, and it must end on a word
    // boundary.
    for (Map.Entry<String, String> prefix : prefixes) {
      if (text.regionMatches(true, left, prefix.getKey(), 0, prefix.getKey().length())
          && isWordBoundary(text, left + prefix.getKey().length(), prefix.getKey())) {
        spans.put(left, Map.entry(left + prefix.getKey().length(), prefix.getValue()));
        break;
      }
    }
    // The loop stops at the first suffix that ends at the right bound, even when it is rejected
    // for overlapping the prefix, so shorter suffixes are not tried after that.
    for (Map.Entry<String, String> suffix : suffixes) {
      if (right < suffix.getKey().length()
          || !text.regionMatches(true, right - suffix.getKey().length(), suffix.getKey(), 0,
              suffix.getKey().length())) continue;
      int start = right - suffix.getKey().length();
      // The suffix is kept only when it starts at or after the prefix's end; with no prefix it is
      // always kept.
      if (spans.isEmpty() || spans.firstEntry().getValue().getKey() <= start) {
        spans.put(start, Map.entry(right, suffix.getValue()));
      }
      break;
    }
    if (wordPattern != null) {
      Matcher match = wordPattern.matcher(text);
      // The token runs from the preceding whitespace to the match end, so a word inside "/warp
      // hub" or a URL is left as it is.
      while (match.find()) {
        int start = match.start(), end = match.end();
        int tokenStart = start;
        while (tokenStart > 0 && !Character.isWhitespace(text.charAt(tokenStart - 1))) {
          tokenStart--;
        }
        String token = text.substring(tokenStart, end);
        // Words inside commands and links stay untouched.
        if (token.startsWith("/") || token.contains("://") || token.startsWith("www.")) continue;
        // A word overlapping a prefix or suffix span is dropped, e.g. a word at [3, 8) next to a
        // prefix span [0, 5); successive finds never overlap each other.
        if (spans.entrySet().stream().noneMatch(span -> start < span.getValue().getKey()
            && end > span.getKey())) {
          spans.put(start, Map.entry(end, words.get(match.group().toLowerCase(Locale.ROOT))));
        }
      }
    }
    // The same object is returned when nothing matched; translateComponentTree relies on this
    // identity to detect changes.
    if (spans.isEmpty()) return original;
    MutableComponent result = Component.empty();
    int offset = 0;
    // Gaps between spans are sliced from the rendered text with their styles; each span's
    // replacement takes the style of the text it replaces.
    for (var span : spans.entrySet()) {
      result.append(ManualTextFormatting.slice(rendered, offset, span.getKey()));
      MutableComponent source = ManualTextFormatting.slice(
          rendered, span.getKey(), span.getValue().getKey());
      String replacement = span.getValue().getValue();
      result.append(ManualTextFormatting.translateLabel(replacement, source));
      offset = span.getValue().getKey();
    }
    return result.append(ManualTextFormatting.slice(rendered, offset, text.length()));
  }

  /**
   * Only keys ending in a letter or digit need a boundary: "Sell" is rejected in "Sellers" but
   * accepted before ":" or at the end. A key ending in punctuation always passes.
   */
  private static boolean isWordBoundary(String text, int end, String key) {
    return !Character.isLetterOrDigit(key.charAt(key.length() - 1))
        || end >= text.length()
        || (!Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_');
  }

  /**
   * True if this node or any descendant holds non-literal contents such as translatable or keybind
   * text.
   */
  public static boolean hasOpaqueContents(Component original) {
    return !(original.getContents() instanceof PlainTextContents)
        || original.getSiblings().stream().anyMatch(MenuTranslations::hasOpaqueContents);
  }

  /**
   * Rebuilds the root with its own contents and style, then translates the root's text and each
   * direct sibling separately; siblings with graphics or opaque parts recurse back here through
   * parts.
   */
  private Component translateComponentTree(Component original) {
    MutableComponent result = MutableComponent.create(original.getContents())
        .withStyle(original.getStyle());
    boolean changed = false;
    // Inline graphics and non-literal contents are copied without translation.
    if (!ManualTextFormatting.isInlineGraphic(original)
        && original.getContents() instanceof PlainTextContents plain) {
      // A literal leaf without siblings, so parts sees only this node's own text.
      Component leaf = Component.literal(plain.text()).withStyle(original.getStyle());
      Component translated = parts(leaf);
      // The copy is mutable, so the translated siblings can be appended to it below.
      if (translated != leaf) {
        result = translated.copy();
        changed = true;
      }
    }
    for (Component sibling : original.getSiblings()) {
      Component translated = parts(sibling);
      result.append(translated);
      changed |= translated != sibling;
    }
    // Returns the original object when no node changed, keeping the identity check in parts
    // meaningful for callers.
    return changed ? result : original;
  }
}
