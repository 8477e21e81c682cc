/*
 * Replaces the lines of item and menu tooltips with Russian text from a TranslationManager and
 * keeps each piece's original style. register hooks the tooltip event in a late phase.
 * translateForDisplay gathers the screen context and takes a translated copy from a small cache,
 * which cachedTranslation fills by calling translateStackTooltip. That method works out which menu
 * the tooltip belongs to, such as auction preview, Bazaar pages, stat lists or module lists. It
 * runs the matching passes, then the general multi-line item and menu passes, then a per-fragment
 * pass, and sets the title last. Style transfer is done by replaceStyledText and alignTranslation,
 * which map each translated character back onto a styled source character. The static cache, the
 * single-entry routing memo and the failure-log timestamp are shared between calls.
 */
package ru.telrono.tooltip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import ru.telrono.ClientUi;
import ru.telrono.TelroNoClient;
import ru.telrono.TranslationProfiler;
import ru.telrono.translation.ComponentListCache;
import ru.telrono.translation.ManualTextFormatting;
import ru.telrono.translation.MenuTranslations;
import ru.telrono.translation.NumericTranslation;
import ru.telrono.translation.StyledTextLayout;
import ru.telrono.translation.TranslationManager;

/**
 * Переводит строки тултипов предметов и меню, сохраняя исходные стили.
 */
public final class TooltipTranslator {
	/* ––– Явные паттерны меню/предметов ––– */

	private static final Pattern RABBIT_RARITY = Pattern.compile("(?:COMMON|UNCOMMON|RARE|EPIC|LEGENDARY|MYTHIC|DIVINE|SPECIAL) RABBIT");
	/**
	 * Four groups: the rabbit name, the " - " separator, an optional bracketed level such as
	 * "[1,200] " (empty when absent), and the job title. translateFactoryWorkerTitle pairs these
	 * groups one to one with TRANSLATED_WORKER_TITLE.
	 */
	private static final Pattern FACTORY_WORKER_TITLE = Pattern.compile("^(Rabbit (?:Bro|Cousin|Sis|Daddy|Granny|Uncle|Dog))( - )((?:\\[[0-9,]+\\] )?)(Unemployed|Intern|Employee|Assistant|Manager|Director|Executive|Vice President|President|CEO|Board Member)$");
	/**
	 * Splits a translated worker title at its first " — " or " - " into the same four group
	 * numbers as FACTORY_WORKER_TITLE, so group 3 holds the level and group 4 holds the job.
	 */
	private static final Pattern TRANSLATED_WORKER_TITLE = Pattern.compile("^(.+?)( [—-] )((?:\\[[0-9,]+\\] )?)(.+)$");
	/**
	 * Nine groups over one joined description sentence. Group 7 is the production rate, for
	 * example "+12.5", and is copied unchanged. Groups 1 and 3 get the translated name and job,
	 * and the rest become fixed Russian wording.
	 */
	private static final Pattern FACTORY_WORKER_DESCRIPTION = Pattern.compile("^(Rabbit (?:Bro|Cousin|Sis|Daddy|Granny|Uncle|Dog))( is an? )(Intern|Employee|Assistant|Manager|Director|Executive|Vice President|President|CEO|Board Member)( at your )(Chocolate Factory)( and can produce )(\\+[0-9][0-9,.]*)( Chocolate per second)(!)$");
	/**
	 * Group 1 is the item name and the optional group 2 is an amount suffix. Because group 1 is
	 * lazy, "Wheat x64" splits into "Wheat" and " x64", and "Wheat" alone leaves group 2
	 * unmatched.
	 */
	private static final Pattern MENU_COST_ITEM = Pattern.compile("^(.+?)(\\s+x[0-9][0-9,]*)?$");
	/**
	 * Group 1 holds leading spaces and an optional count such as "2x " or "2× ", group 2 the
	 * trimmed item name, and group 3 the trailing spaces. For "2x Wooden Sword" the name spans
	 * characters 3 to 15.
	 */
	private static final Pattern AUCTION_ITEM_NAME = Pattern.compile("^(\\s*(?:[0-9][0-9,]*[x×]\\s+)?)(\\S(?:.*?\\S)?)(\\s*)$");
	/**
	 * Group 1 is the field label with its spacing, for example "Selling: ". Group 2 is the item
	 * name without trailing spaces, which group 3 keeps.
	 */
	private static final Pattern MENU_ITEM_FIELD = Pattern.compile("^(\\s*(?:Item|Selling|Bidding on|Purchasing):\\s+)(\\S(?:.*?\\S)?)(\\s*)$");
	/**
	 * Group 2 is a player name of 1 to 16 characters from [A-Za-z0-9_], optionally led by
	 * bracketed ranks. Group 3 is either the " for a marvelous …" tail or trailing horizontal
	 * space only.
	 */
	private static final Pattern AUCTION_PARTICIPANT = Pattern.compile("^(\\s*(?:Seller:|Buyer:|Item sold to)\\h+)((?:\\[[^]\\r\\n]+]\\h+)*[A-Za-z0-9_]{1,16})(\\h+for a marvelous .+|\\h*)$");
	/**
	 * Leading check, cross or arrow marks form group 1. Group 2 is the name. The optional group 3
	 * is a progress suffix such as " (3/5)" or " -- 40%", which stays outside the translated name.
	 */
	private static final Pattern MARKED_MENU_NAME = Pattern.compile(
		"^(\\s*[✔✓✖✗✘▶►⏵]+\\s*)(.+?)(\\s+(?:\\([0-9,./% ]+\\)|--\\s*[0-9]+(?:\\.[0-9]+)?%))?$",
		Pattern.UNICODE_CHARACTER_CLASS
	);
	/**
	 * Matches count lines such as "1 product" or "1,024 products". Together with the "Click to
	 * view products!" line it marks a Bazaar product list.
	 */
	private static final Pattern BAZAAR_PRODUCT_COUNT = Pattern.compile("^\\d[\\d,]* products?$", Pattern.CASE_INSENSITIVE);
	/**
	 * A product row: a leading icon of symbol or private-use characters, the name, then a "price |
	 * price" column whose numbers may end in k, m or b, for example " 1.2k | 980".
	 */
	private static final Pattern BAZAAR_PRODUCT_ROW = Pattern.compile("^(\\s*[\\p{So}\\p{Co}]+\\s*)(.+?)(\\s+\\d[\\d,.]*[kKmMbB]?\\s*\\|\\s*\\d[\\d,.]*[kKmMbB]?\\s*)$");
	/**
	 * "Export 64x Wheat" gives group 1 "Export ", group 2 "64x " and group 3 "Wheat". Only group 3
	 * is looked up as an item, and group 2 is copied as it is.
	 */
	private static final Pattern EXPORT_TASK_NAME = Pattern.compile("^(Export\\s+)([0-9][0-9,]*x\\s+)(.+)$", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 takes any leading whitespace, symbols, private-use icons and the three listed extra
	 * characters. Group 2 is a stat name of letters and spaces, and group 3 a signed number with
	 * an optional percent. "Health +100" gives "Health" and " +100".
	 */
	private static final Pattern PROFILE_STAT_ROW = Pattern.compile("^([\\s\\p{S}\\p{Co}\u03b1\u24c8\u0d60]*)([A-Za-z][A-Za-z ]*?)(\\s+[+-]?[0-9]+(?:[,.][0-9]+)*%?\\s*)$");
	/**
	 * Entries are lowercase because they are compared with the TranslationManager.normalize output
	 * of the title line. A title in this set turns on the per-row stat translation in
	 * translateMenuLines.
	 */
	private static final Set<String> PROFILE_STAT_CATEGORIES = Set.of(
		"combat stats",
		"mining stats",
		"farming stats",
		"foraging stats",
		"fishing stats",
		"hunting stats",
		"wisdom stats",
		"misc stats",
		"miscellaneous stats",
		"gathering stats"
	);
	/**
	 * Group 1 is a signed amount followed by any spaces or icons, for example "+5 ", and group 2
	 * is the rest of the row starting at the first letter. Group 2 is treated as an item name.
	 */
	private static final Pattern STAT_ITEM_CONTRIBUTION = Pattern.compile("^(\\s*[+-][0-9][0-9,.]*%?[\\s\\p{S}\\p{Co}]*)(\\p{L}.*)$");
	/**
	 * Groups are indentation, item name, separating whitespace and the literal "Furniture Recipe",
	 * compared without regard to case. Group 3 is dropped when the row is rebuilt.
	 */
	private static final Pattern FURNITURE_RECIPE_ROW = Pattern.compile("^(\\s*)(\\S(?:.*?\\S)?)(\\s+)(Furniture\\s+Recipe)$", Pattern.UNICODE_CHARACTER_CLASS | Pattern.CASE_INSENSITIVE);
	/**
	 * Matches "64x Wheat for 1,234 coins". The coin word may already be the Russian word for
	 * coins, so a row that another pass has touched still matches. Group 4 is the "for" connector,
	 * translated through the menu dictionary.
	 */
	private static final Pattern STASH_SALE_ROW = Pattern.compile(
		"^(\\s*[0-9][0-9,]*x\\s+)(.+?)(\\s+)(for)(\\s+[0-9][0-9,]*(?:\\.[0-9]+)?[kKmMbB]?\\s+(?:coins?|монет(?:а|ы)?)\\s*)$",
		Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
	);
	/**
	 * Matched against the whole joined candidate text in the multi-line loop, not against a single
	 * row. Group 1 is the Bazaar group and group 2 chooses between inventory and sacks.
	 */
	private static final Pattern BAZAAR_GROUP_SALE = Pattern.compile(
		"^Instantly sell all (.+?) derivatives in your (inventory|sacks)\\.$",
		Pattern.CASE_INSENSITIVE
	);
	/**
	 * "BUY Wheat" or "SELL: Wheat". The colon is optional and stays in group 2 with the spacing,
	 * so only group 1 and group 3 are translated.
	 */
	private static final Pattern BAZAAR_ORDER_TITLE = Pattern.compile("^(BUY|SELL)(:?\\s+)(\\S.*)$");
	/**
	 * "Order: 64x Wheat" on the Bazaar buy-order confirmation screen. The count in group 2 is kept
	 * and group 3 is the item.
	 */
	private static final Pattern BAZAAR_CONFIRM_ITEM = Pattern.compile("^(Order:)(\\s+[0-9][0-9,]*x\\s+)(\\S.*)$");
	/**
	 * Seven groups for "BUY 64x Wheat for 3.2 each." The text between group 4 and group 5 is the
	 * English "for", which is replaced by position. Group 7 keeps the closing '.' or '!'.
	 */
	private static final Pattern BAZAAR_ORDER_SUMMARY = Pattern.compile(
		"^(BUY|SELL)(\\s+\\d[\\d,]*[x×]\\s+)(.+?)(\\s+)for(\\s+\\d[\\d,.]*[kKmMbB]?\\s+)(each)([.!]?)$"
	);
	/**
	 * A customer line that ends with an age such as "5m ago". Group 1 starts at the unit letter,
	 * so the digits stay in the prefix and ageLabel supplies the rest.
	 */
	private static final Pattern BAZAAR_CUSTOMER_AGE = Pattern.compile("^\\s*[-–] .+ \\d+([smhdw] ago)$");
	/**
	 * Used with find() to spot the first line of a history entry, which begins with an age such as
	 * "12h ago".
	 */
	private static final Pattern BAZAAR_HISTORY_START = Pattern.compile("^\\s*\\d+[smhdw] ago\\s+");
	/**
	 * Named groups mark every word that can be translated. The optional groups verb, priceLabel,
	 * each, total and by may be absent, and translateBazaarHistory then skips them because their
	 * start is -1. Numbers and the player name after "by" are never inside a translated group.
	 */
	private static final Pattern BAZAAR_HISTORY_ROW = Pattern.compile(
		"^\\s*\\d+(?<age>[smhdw] ago)\\s+"
			+ "(?:(?<verb>Claimed|Created|Cancelled)\\s+)?"
			+ "(?<action>Instant Buy|Instant Sell|Buy Order|Buy Offer|Sell Offer|Sell Order)"
			+ "(?<connector>\\s+(?:of|for)\\s+)"
			+ "\\d[\\d,]*x\\s+"
			+ "(?<item>.+?)"
			+ "(?:\\s+(?<priceLabel>for|at|worth:?)"
				+ "\\s+\\d[\\d,.]*[kKmMbB]?\\s+(?<coins>coins?)"
				+ "(?:\\s+(?<each>each))?"
				+ "(?:\\s+\\((?<total>total)\\s+\\d[\\d,.]*[kKmMbB]?\\))?)?"
			+ "(?:\\s+(?<by>by)\\s+\\S.*)?$",
		Pattern.CASE_INSENSITIVE
	);
	/**
	 * "You need 64 more Wheat" gives amount "64" and item "Wheat". The amount may contain commas
	 * and one decimal part.
	 */
	private static final Pattern MINION_REQUIREMENT = Pattern.compile("^You need ([0-9][0-9,]*(?:\\.[0-9]+)?) more (.+?)$");
	/**
	 * Group 1 is the subject, group 2 the horizontal spacing and group 3 the recipe label. It is
	 * only tried after the translation has been seen to start with a Russian recipe label.
	 */
	private static final Pattern RECIPE_REWARD = Pattern.compile("^(.+?)(\\h+)(Dwarven Forge Recipe|Recipes?)$", Pattern.CASE_INSENSITIVE);
	/**
	 * System.nanoTime of the last logged failure. 0 means nothing has been logged, so the first
	 * failure always prints.
	 */
	private static long lastFailureLog;
	/**
	 * Holds up to 32 translated line lists, looked up by manager, DisplayContext and the
	 * untranslated source lines. Screen-width wrapping happens after the lookup, so width does not
	 * affect the key.
	 */
	private static final ComponentListCache displayCache = new ComponentListCache(32);

	/**
	 * Target of the Bazaar "Go Back" button: the English destination that the "To …" line must
	 * match, its translation (may be null) and the Russian prefix that replaces "To ".
	 */
	record BazaarReturn(String destination, String translatedName, String label) {
	}

	/**
	 * Part of the cache key together with the source lines, so the same lines under a different
	 * menu state get their own cache entry.
	 */
	private record DisplayContext(String itemName, boolean menuOpen, boolean bestiaryOpen, BazaarReturn bazaarReturn) {
	}

	/**
	 * Location of an auction preview: the heading line, the item row and the character range of
	 * the bare item name inside that row.
	 */
	private record AuctionPreview(
		String itemName,
		int headerIndex,
		int titleIndex,
		int nameStart,
		int nameEnd
	) {
	}

	/**
	 * Single-entry memo for shouldTranslateMenuTooltip. These five fields are read and written
	 * only inside that synchronized method.
	 */
	private static TranslationManager routeManager;
	/**
	 * Starts at -1. Together with the null manager this means the first call always computes.
	 */
	private static long routeRevision = -1L;
	private static String routeName;
	private static boolean routeMenuOpen;
	private static boolean routeResult;

	private TooltipTranslator() {}

	/**
	 * The inspection snapshot is copied before translation because the tooltip list is changed in
	 * place. capture then receives the before and after lists.
	 */
	public static void register(TranslationManager manager) {
		registerAfterDefault(ItemTooltipCallback.EVENT, (stack, context, type, tooltip) -> {
			Minecraft client = Minecraft.getInstance();
			// Off the client thread clientThread is false, and translateForDisplay then returns
			// without touching the list.
			boolean clientThread = client != null && client.isSameThread();
			List<Component> inspectionSource = clientThread && TooltipInspection.isArmed()
				? List.copyOf(tooltip)
				: null;
			translateForDisplay(stack, tooltip, manager, clientThread);
			if (inspectionSource != null) {
				TooltipInspection.capture(stack, inspectionSource, tooltip, TelroNoClient.isEnabled());
			}
		});
	}

	/**
	 * Places the listener in a named phase ordered after the default phase, so lines added by
	 * default-phase listeners are already in the list when translation runs.
	 */
	static void registerAfterDefault(Event<ItemTooltipCallback> event, ItemTooltipCallback listener) {
		// Слушатель регистрируется в отдельной фазе, которая идет после фазы по умолчанию.
		Identifier phase = Identifier.parse("hypixel_translator:translate_last");
		event.addPhaseOrdering(Event.DEFAULT_PHASE, phase);
		event.register(phase, listener);
	}

	static void translateForDisplay(
		ItemStack stack,
		List<Component> tooltip,
		TranslationManager manager,
		boolean clientThread
	) {
		// The supplier reads the manager's preserve flag when it is called, so a change between
		// tooltips takes effect at once.
		translateForDisplay(stack, tooltip, manager, clientThread, () -> manager.isItemTextPreserved());
	}

	static void translateForDisplay(
		ItemStack stack,
		List<Component> tooltip,
		TranslationManager manager,
		boolean clientThread,
		BooleanSupplier preserveItemText
	) {
		// Returns early when called off the client thread, when the translator is disabled or when
		// there is nothing to translate. The list is then left exactly as received.
		if (!clientThread || !TelroNoClient.isEnabled() || stack.isEmpty() || tooltip.isEmpty()) return;
		long started = TranslationProfiler.begin();
		try {
			// This check sits inside the try block so that the profiler end in finally also runs
			// when item text is preserved.
			if (preserveItemText.getAsBoolean()) return;
			boolean menuOpen = manager.isMenuOpen();
			BazaarReturn bazaarReturn = null;
			// The Bazaar "Go Back" button needs to know where it leads. A verified product menu
			// gives its parent group. Otherwise the instant-buy product is read from the open
			// screen's title.
			if (menuOpen && "Go Back".equals(itemNameOf(stack))) {
				MenuTranslations.BazaarProductTitle productMenu = manager.verifiedBazaarProduct();
				if (productMenu != null && productMenu.parent() != null) {
					bazaarReturn = new BazaarReturn(productMenu.parent(), productMenu.parentTranslation(), "К разделу: ");
				} else {
					Screen screen = ClientUi.screen(Minecraft.getInstance());
					String product = screen == null ? null
						: manager.getMenus().bazaarInstantBuyProduct(screen.getTitle().getString());
					if (product != null) {
						bazaarReturn = new BazaarReturn(product, manager.translateExactItemName(product), "К товару: ");
					}
				}
			}
			// Bestiary family titles only count while a menu is open.
			List<Component> translated = cachedTranslation(stack, tooltip, manager, menuOpen,
				menuOpen && manager.isBestiaryOpen(), bazaarReturn);
			// Replaces the contents of the event's list, since the caller renders that same list
			// object.
			tooltip.clear();
			tooltip.addAll(translated);
		} catch (RuntimeException exception) {
			// При ошибке тултип остается исходным; сообщение выводится не чаще раза в пять секунд.
			long now = System.nanoTime();
			// Failures within 5,000,000,000 ns (five seconds) of the last logged one return
			// silently. The tooltip has not been cleared yet, so it stays untranslated.
			if (lastFailureLog != 0L && now - lastFailureLog <= 5_000_000_000L) return;
			lastFailureLog = now;
			System.err.println("[Hypixel Translator] Tooltip kept original: " + exception);
		} finally {
			TranslationProfiler.end(TranslationProfiler.Area.TOOLTIP, started);
		}
	}

	/**
	 * Overload without bestiary or Bazaar context.
	 */
	static List<Component> cachedTranslation(
		ItemStack stack,
		List<Component> source,
		TranslationManager manager,
		boolean menuOpen
	) {
		return cachedTranslation(stack, source, manager, menuOpen, false);
	}

	/**
	 * Overload without a Bazaar return target.
	 */
	static List<Component> cachedTranslation(
		ItemStack stack,
		List<Component> source,
		TranslationManager manager,
		boolean menuOpen,
		boolean bestiaryOpen
	) {
		return cachedTranslation(stack, source, manager, menuOpen, bestiaryOpen, null);
	}

	static List<Component> cachedTranslation(
		ItemStack stack,
		List<Component> source,
		TranslationManager manager,
		boolean menuOpen,
		boolean bestiaryOpen,
		BazaarReturn bazaarReturn
	) {
		// The key uses the formatting-free hover name, so two stacks whose names differ only in
		// colour codes share an entry when their lines are equal.
		DisplayContext context = new DisplayContext(itemNameOf(stack), menuOpen, bestiaryOpen, bazaarReturn);
		MenuTranslations familyTitles = bestiaryOpen ? manager.getMenus().bestiaryTitles() : null;
		String familyTitle = familyTitles == null ? null : familyTitles.title(context.itemName());
		// On a hit the cached list is returned directly. On a miss a copy of the source is
		// translated, so the source list used in the key is never changed.
		List<Component> cached = displayCache.get(manager, context, source);
		TranslationProfiler.tooltipCache(cached != null);
		List<Component> result = cached == null ? new ArrayList<>(source) : cached;
		if (cached == null) {
			translateStackTooltip(stack, result, manager, menuOpen, familyTitles, familyTitle, bazaarReturn);
			displayCache.put(manager, context, source, result);
		}
		// Ширина зависит от экрана и не участвует в ключе кэша.
		wrapTooltipLines(result, findTitleIndex(context.itemName(), source),
			familyTitle == null && !shouldTranslateMenuTooltip(context.itemName(), manager, menuOpen));
		return result;
	}

	/**
	 * Uncached entry point without bestiary or Bazaar context. The title index is taken before
	 * translating, while the title still equals the English item name.
	 */
	static void translateTooltip(ItemStack stack, List<Component> tooltip, TranslationManager manager, boolean menuOpen) {
		String itemName = itemNameOf(stack);
		int titleIndex = findTitleIndex(itemName, tooltip);
		translateStackTooltip(stack, tooltip, manager, menuOpen, null, null, null);
		wrapTooltipLines(tooltip, titleIndex, !shouldTranslateMenuTooltip(itemName, manager, menuOpen));
	}

	/**
	 * Used for matching and cache keys, so coloured and plain names compare the same.
	 */
	private static String itemNameOf(ItemStack stack) {
		// Имя предмета без кодов форматирования.
		return ChatFormatting.stripFormatting(stack.getHoverName().getString());
	}

	private static void translateStackTooltip(
		ItemStack stack,
		List<Component> tooltip,
		TranslationManager manager,
		boolean menuOpen,
		MenuTranslations familyTitles,
		String familyTitle,
		BazaarReturn bazaarReturn
	) {
		// Without a usable name no title can be found, and the tooltip is left unchanged.
		String itemName = itemNameOf(stack);
		if (itemName == null || itemName.isBlank()) return;
		int firstModule = -1;
		// First pass: lines whose text still holds manual formatting codes are turned into styled
		// components, so later regexes see plain text. The first line ending in " Module" is also
		// recorded.
		for (int i = 0; i < tooltip.size(); i++) {
			Component line = tooltip.get(i);
			if (MenuTranslations.hasOpaqueContents(line)) continue;
			String raw = line.getString();
			if (ManualTextFormatting.hasCodes(raw) && !ManualTextFormatting.hasInlineGraphics(line)) {
				line = StyledTextLayout.rendered(line);
				tooltip.set(i, line);
				raw = line.getString();
			}
			if (firstModule < 0 && raw.stripTrailing().endsWith(" Module")) firstModule = i;
		}
		// An auction preview names its item in a row under a heading rather than in the hover
		// name, so that row's name becomes the item name for the rest of this method.
		AuctionPreview auction = menuOpen ? findAuctionPreview(tooltip) : null;
		Component auctionRow = auction == null ? null : tooltip.get(auction.titleIndex());
		if (auction != null) {
			// Переводится только имя предмета из строки аукциона; префикс и суффикс возвращаются в конце.
			itemName = auction.itemName();
			tooltip.set(auction.headerIndex(), manager.getMenus().component(tooltip.get(auction.headerIndex()), true));
			tooltip.set(auction.titleIndex(), ManualTextFormatting.slice(auctionRow, auction.nameStart(), auction.nameEnd()));
		}
		// Searched after any auction substitution. It is -1 when no non-blank line equals the item
		// name, and every title-based step checks for that.
		int titleIndex = findTitleIndex(itemName, tooltip);
		// Only the first line after the title that matches the BazaarReturn destination is
		// rewritten.
		if (bazaarReturn != null && TranslationManager.sameText(itemName, "Go Back")) {
			for (int index = titleIndex + 1; index < tooltip.size(); index++) {
				Component destination = translateBazaarReturnLink(tooltip.get(index), bazaarReturn);
				if (destination != null) {
					tooltip.set(index, destination);
					break;
				}
			}
		}
		if (firstModule >= 0) translateModuleLines(tooltip, firstModule, titleIndex, manager);
		if (menuOpen) translateCostSection(tooltip, titleIndex, manager);
		// Detects a "BUY …"/"SELL …" title on a screen that shows "Price per unit:". The result is
		// stored here and set as the title near the end.
		Component bazaarOrderTitle = menuOpen && titleIndex >= 0
			? translateBazaarOrderTitle(tooltip.get(titleIndex), tooltip, manager) : null;
		boolean bazaarHistory = menuOpen && TranslationManager.sameText(itemName, "Bazaar History");
		// The label switch in hasSalePriceLabel compares case-sensitively, so only those exact
		// Bazaar button names count.
		boolean bazaarTrade = titleIndex >= 0 && hasSalePriceLabel(itemName, tooltip);
		boolean bazaarProducts = menuOpen && isBazaarProductList(tooltip);
		boolean commodity = menuOpen && tooltip.stream()
			.anyMatch(line -> TranslationManager.normalize(line.getString()).endsWith(" commodity"));
		// A title that is a stat name, not an item with an exact translation, is translated as a
		// stat row. This uses exact stat lookup.
		Component statTitle = menuOpen && titleIndex >= 0 && manager.translateExactItemName(itemName) == null
			? translateStatRow(tooltip.get(titleIndex), manager, true) : null;
		// XP tasks are recognised by a marker line or, failing that, by the phrase "your total
		// skyblock xp" anywhere in the normalized joined tooltip.
		boolean xpTask = menuOpen && tooltip.stream().anyMatch(line -> TranslationManager.sameText(line.getString(), "XP Task")
			|| TranslationManager.sameText(line.getString(), "Progression Task"));
		if (!xpTask && menuOpen) {
			xpTask = TranslationManager.normalize(String.join(" ",
				tooltip.stream().map(Component::getString).toList()
			)).contains("your total skyblock xp");
		}
		// menu picks the menu-style path. Any special screen detected above, or the general
		// routing rule, forces it.
		boolean menu = xpTask || commodity || bazaarTrade || bazaarProducts
			|| bazaarOrderTitle != null || statTitle != null || familyTitle != null
			|| shouldTranslateMenuTooltip(itemName, manager, menuOpen);
		// Furniture items keep their item-title path even inside menus, and they skip the rabbit
		// detection below.
		boolean furnitureItem = manager.hasItemTranslation(itemName)
			&& tooltip.stream().anyMatch(line -> TranslationManager.sameText(line.getString(), "Furniture"));
		// A rabbit rarity line inside a menu marks a factory rabbit. Its name comes from the menu
		// dictionary, not from item translations.
		String factoryRabbit = menuOpen && !furnitureItem
			&& tooltip.stream().anyMatch(line -> RABBIT_RARITY.matcher(line.getString()).matches())
			? manager.getMenus().factoryRabbitName(itemName)
			: null;
		// Every line except the title gets bestiary reward translation (only on bestiary screens)
		// and stat icon decoration before any text pass runs.
		for (int index = 0; index < tooltip.size(); index++) {
			if (index == titleIndex) continue;
			Component line = tooltip.get(index);
			if (familyTitles != null) line = manager.getMenus().bestiaryReward(line);
			tooltip.set(index, StatIcons.decorate(line));
		}
		// Bazaar history has its own parser and skips every general pass. Menu tooltips get
		// item-specific lines (when the name has item translations) and menu lines before the
		// general pass.
		if (bazaarHistory) {
			translateBazaarHistory(tooltip, titleIndex, manager);
		} else if (menu) {
			if (manager.hasItemTranslation(itemName)) {
				translateItemLines(itemName, tooltip, manager, titleIndex);
				translateItemLines(itemName, tooltip, manager, titleIndex, true);
			}
			translateMenuLines(tooltip, titleIndex, manager);
		}
		if (!bazaarHistory) {
			// Shop rows are translated through menu lines without fragments only when a menu is
			// open but this tooltip was not classified as a menu.
			translateTooltipLines(itemName, tooltip, manager, titleIndex, !menu && menuOpen, menuOpen);
		}
		// A pet whose name has a level bracket after position 0 keeps the item-title path, so
		// applyItemTranslation can split level and name.
		boolean favoritePet = TranslationManager.petLevelStart(itemName) > 0 && manager.hasItemTranslation(itemName);
		// Bestiary family titles come from their own dictionary. Otherwise menu titles come from
		// the general menu dictionary.
		MenuTranslations titleDictionary = familyTitle != null ? familyTitles : manager.getMenus();
		String title = familyTitle != null ? familyTitle
			: menu ? titleDictionary.title(itemName) : null;
		// Bazaar group names act as titles for menu buttons, but not for commodity items, which
		// use their exact item translation.
		if (title == null && menu && !commodity) {
			title = titleDictionary.bazaarGroup(itemName);
		}
		// A common-line translation of the name that differs from the menu title shows the name is
		// also a general phrase. The menu title is then used only under the conditions below.
		String commonTitle = title != null && !xpTask
			? manager.translateCommonLine(itemName) : null;
		// Title priority: order title, stat title, factory rabbit, commodity, menu title, and
		// finally the item translation.
		if (bazaarOrderTitle != null) {
			tooltip.set(titleIndex, bazaarOrderTitle);
		} else if (statTitle != null) {
			tooltip.set(titleIndex, statTitle);
		} else if (factoryRabbit != null && titleIndex >= 0) {
			tooltip.set(titleIndex, applyItemTranslation(tooltip.get(titleIndex), factoryRabbit));
		} else if (commodity && titleIndex >= 0 && manager.translateExactItemName(itemName) != null) {
			tooltip.set(titleIndex, applyItemTranslation(tooltip.get(titleIndex),
				manager.translateExactItemName(itemName)));
		} else if (!favoritePet && !furnitureItem && titleIndex >= 0 && title != null && (familyTitle != null || TranslationManager.sameText(itemName, title)
			|| commonTitle == null || TranslationManager.sameText(title, commonTitle))) {
			// Worker titles keep the level span by group. Otherwise the dictionary's decorated
			// title is used, and plain styled replacement is the last resort.
			Component decorated = translateFactoryWorkerTitle(tooltip.get(titleIndex), title);
			if (decorated == null) decorated = titleDictionary.decoratedTitle(tooltip.get(titleIndex));
			tooltip.set(titleIndex, decorated != null ? decorated
				: replaceStyledText(tooltip.get(titleIndex), title));
		} else {
			translateItemTitle(itemName, tooltip, manager);
		}
		// Puts back the auction row: the original text before the name, the translated name, and
		// the original text after the name.
		if (auction != null) {
			tooltip.set(
				titleIndex,
				Component.empty()
					.append(ManualTextFormatting.slice(auctionRow, 0, auction.nameStart()))
					.append(tooltip.get(titleIndex))
					.append(ManualTextFormatting.slice(auctionRow, auction.nameEnd(), auctionRow.getString().length()))
			);
		}
	}

	/**
	 * Skips leading blank lines, requires one of three exact headings, then takes the next
	 * non-blank line as the item row. For "AUCTION FOR ITEM:", "", "2x Wooden Sword" it returns
	 * header 0, title 2 and name range 3 to 15.
	 */
	private static AuctionPreview findAuctionPreview(List<Component> tooltip) {
		int index = 0;
		while (index < tooltip.size() && tooltip.get(index).getString().isBlank()) index++;
		if (index == tooltip.size()) return null;
		String heading = tooltip.get(index).getString().strip();
		if (!heading.equals("AUCTION FOR ITEM:")
			&& !heading.equals("BIDDING ON ITEM:")
			&& !heading.equals("BUYING ITEM:")) {
			return null;
		}
		int headerIndex = index;
		do {
			index++;
		} while (index < tooltip.size() && tooltip.get(index).getString().isBlank());
		if (index == tooltip.size()) return null;
		Component row = tooltip.get(index);
		// Rows with opaque contents or inline graphics are not sliced, so no preview is reported
		// for them.
		if (MenuTranslations.hasOpaqueContents(row) || ManualTextFormatting.hasInlineGraphics(row)) return null;
		Matcher name = AUCTION_ITEM_NAME.matcher(row.getString());
		if (!name.matches()) return null;
		return new AuctionPreview(name.group(2), headerIndex, index, name.start(2), name.end(2));
	}

	/**
	 * Переводит строки вида «&lt;имя&gt; Module» и описание под каждой из них.
	 */
	private static void translateModuleLines(List<Component> tooltip, int firstModule, int titleIndex, TranslationManager manager) {
		for (int i = firstModule; i < tooltip.size(); i++) {
			Component row = tooltip.get(i);
			String raw = row.getString();
			if (i == titleIndex || !raw.stripTrailing().endsWith(" Module")
				|| MenuTranslations.hasOpaqueContents(row) || ManualTextFormatting.hasInlineGraphics(row)) continue;
			int end = raw.stripTrailing().length();
			int start = raw.length() - raw.stripLeading().length();
			int split = end - " Module".length();
			// Fires when the row is only " Module" with no name before it.
			if (start >= split) continue;
			String name = raw.substring(start, split);
			String value = manager.translateExactItemName(name);
			String module = manager.translateCommonLine("Module");
			// Both the module name and the word "Module" must have translations, or the row is
			// left alone.
			if (value == null || module == null) continue;
			tooltip.set(i, Component.empty()
				.append(ManualTextFormatting.slice(row, 0, start))
				.append(replaceStyledText(
					ManualTextFormatting.slice(row, split + 1, end), module))
				.append(ManualTextFormatting.slice(row, split, split + 1))
				.append(replaceStyledText(
					ManualTextFormatting.slice(row, start, split), "«" + value + "»"))
				.append(ManualTextFormatting.slice(row, end, raw.length()))
			);
			// Collects at most 12 following lines, stopping at a blank line or the next module.
			// These lines are then translated as item text under the module name, with no title to
			// skip.
			int limit = i + 1;
			while (limit < tooltip.size() && limit - i <= 12
				&& !tooltip.get(limit).getString().isBlank()
				&& !tooltip.get(limit).getString().stripTrailing().endsWith(" Module")) limit++;
			translateItemLines(name, tooltip.subList(i + 1, limit), manager, -1);
		}
	}

	/**
	 * Returns null unless the source is a worker title, the translation splits into four groups,
	 * and both carry the same level text. Each source group's styled span then receives the
	 * matching translated group.
	 */
	private static Component translateFactoryWorkerTitle(Component source, String translation) {
		if (MenuTranslations.hasOpaqueContents(source) || ManualTextFormatting.hasInlineGraphics(source)) return null;
		Matcher original = FACTORY_WORKER_TITLE.matcher(source.getString());
		Matcher target = TRANSLATED_WORKER_TITLE.matcher(translation);
		if (!original.matches() || !target.matches()) return null;
		if (!original.group(3).equals(target.group(3))) return null;
		var result = Component.empty();
		for (int group = 1; group <= 4; group++) {
			Component span = ManualTextFormatting.slice(source, original.start(group), original.end(group));
			result.append(replaceStyledText(span, target.group(group)));
		}
		return result;
	}

	/**
	 * Переносит длинные строки по ширине экрана; при explicitOnly обрабатываются только строки
	 * с явными переводами строк.
	 */
	private static void wrapTooltipLines(List<Component> tooltip, int titleIndex, boolean explicitOnly) {
		// A quick scan lets ordinary tooltips with no explicit breaks return without rebuilding
		// the list.
		if (explicitOnly) {
			boolean hasParagraphs = false;
			for (Component line : tooltip) {
				if (StyledTextLayout.hasLineBreak(line)) {
					hasParagraphs = true;
					break;
				}
			}
			if (!hasParagraphs) return;
		}
		Minecraft client = Minecraft.getInstance();
		boolean hasFont = client != null && client.font != null;
		int width = hasFont
			? Math.max(40, Math.min(280, client.getWindow().getGuiScaledWidth() - 24))
			: 280;
		List<Component> wrapped = new ArrayList<>();
		for (int index = 0; index < tooltip.size(); index++) {
			Component line = tooltip.get(index);
			// The title, opaque lines, lines with visible whitespace and, in explicit-only mode,
			// lines without breaks are copied as they are.
			if (index == titleIndex || MenuTranslations.hasOpaqueContents(line)
				|| StyledTextLayout.hasVisibleWhitespace(line)
				|| explicitOnly && !StyledTextLayout.hasLineBreak(line)) {
				wrapped.add(line);
			} else if (!hasFont) {
				wrapped.addAll(StyledTextLayout.logicalLines(line));
			} else {
				wrapped.addAll(StyledTextLayout.wrap(
					StyledTextLayout.rendered(line),
					client.font.getSplitter(), width, true
				));
			}
		}
		tooltip.clear();
		tooltip.addAll(wrapped);
	}

	/**
	 * Решает, переводить ли тултип как элемент меню; результат последнего запроса запоминается.
	 */
	static synchronized boolean shouldTranslateMenuTooltip(String itemName, TranslationManager manager, boolean menuOpen) {
		if (routeManager == manager && routeRevision == manager.getRevision()
			&& routeMenuOpen == menuOpen && Objects.equals(routeName, itemName)) return routeResult;
		String normalized = TranslationManager.normalize(itemName);
		boolean rootButton = normalized.equals("skyblock menu (click)") || normalized.equals("skyblock menu");
		boolean result = rootButton || menuOpen && (
			manager.getMenus().title(itemName) != null || !manager.hasItemTranslation(itemName)
		);
		routeManager = manager;
		routeRevision = manager.getRevision();
		routeName = itemName;
		routeMenuOpen = menuOpen;
		routeResult = result;
		return result;
	}

	/**
	 * Full menu pass, including all fragment-level row translators.
	 */
	private static void translateMenuLines(List<Component> tooltip, int titleIndex, TranslationManager manager) {
		translateMenuLines(tooltip, titleIndex, manager, true);
	}

	/**
	 * Returns true only for the four exact Bazaar button names when some line starts with the
	 * label that button's screen shows.
	 */
	private static boolean hasSalePriceLabel(String title, List<Component> tooltip) {
		String label = switch (title) {
			case "Buy Instantly", "Sell Instantly" -> "Price per unit:";
			case "Create Buy Order" -> "Top Orders:";
			case "Create Sell Offer" -> "Top Offers:";
			default -> null;
		};
		return label != null && tooltip.stream().anyMatch(line -> line.getString().startsWith(label));
	}

	/**
	 * Both markers must be present: the click hint and a product-count line.
	 */
	private static boolean isBazaarProductList(List<Component> tooltip) {
		return tooltip.stream().anyMatch(line -> TranslationManager.sameText(line.getString(), "Click to view products!"))
			&& tooltip.stream().anyMatch(line -> BAZAAR_PRODUCT_COUNT.matcher(line.getString().strip()).matches());
	}

	/**
	 * With fragments false (shop rows from translateTooltipLines) only the multi-line dictionary
	 * matching runs, without exact item-name lookup or the row-specific translators.
	 */
	private static void translateMenuLines(List<Component> tooltip, int titleIndex, TranslationManager manager, boolean fragments) {
		// The worker description is merged and replaced before the loop because it removes lines
		// and so changes the indices.
		if (fragments) translateFactoryWorkerDescription(tooltip, titleIndex, manager);
		// Missing-material rows are handled only on the quick-upgrade button, or on "Next Tier"
		// when the joined text contains the minion-upgrade sentence.
		if (fragments && titleIndex >= 0 && (TranslationManager.sameText(tooltip.get(titleIndex).getString(), "Quick-Upgrade Minion")
			|| TranslationManager.sameText(tooltip.get(titleIndex).getString(), "Next Tier") && TranslationManager.normalize(
				String.join(" ", tooltip.stream().map(Component::getString).toList()))
					.contains("view the items required to upgrade this minion to the next tier.")
		)) {
			translateMissingMaterials(tooltip, titleIndex, manager);
		}
		boolean profileStats = fragments && titleIndex >= 0
			&& PROFILE_STAT_CATEGORIES.contains(TranslationManager.normalize(tooltip.get(titleIndex).getString()));
		boolean statSources = fragments && titleIndex >= 0
			&& TranslationManager.sameText(tooltip.get(titleIndex).getString(), "Flat Bonuses");
		String title = titleIndex >= 0 ? tooltip.get(titleIndex).getString() : "";
		boolean bazaarBulkSale = fragments && (TranslationManager.sameText(title, "Sell Inventory Now")
			|| TranslationManager.sameText(title, "Sell Sacks Now"));
		boolean bulkSale = TranslationManager.sameText(title, "Sell Stash Now") || bazaarBulkSale;
		boolean bazaarOrder = BAZAAR_ORDER_TITLE.matcher(title).matches();
		boolean bazaarOrderSummary = fragments && TranslationManager.sameText(title, "Manage Orders");
		boolean back = fragments && TranslationManager.sameText(title, "Go Back");
		boolean bazaarProducts = fragments && isBazaarProductList(tooltip);
		boolean bazaarConfirmation = fragments && TranslationManager.sameText(title, "Buy Order")
			&& tooltip.stream().anyMatch(line -> TranslationManager.sameText(line.getString(), "Bazaar"));
		for (int index = 0; index < tooltip.size(); index++) {
			// Auction participant rows are left for translateTooltipLines, which keeps the player
			// name.
			if (index == titleIndex || AUCTION_PARTICIPANT.matcher(tooltip.get(index).getString()).matches()) continue;
			// Profile stat rows are tried before the visible-whitespace check, so aligned stat
			// columns can still be translated.
			if (profileStats) {
				Component stat = translateProfileStat(tooltip.get(index), manager);
				if (stat != null) {
					tooltip.set(index, stat);
					continue;
				}
			}
			// Lines with visible whitespace are skipped by every later step.
			if (StyledTextLayout.hasVisibleWhitespace(tooltip.get(index))) continue;
			if (bazaarOrderSummary) {
				Component row = translateBazaarOrderSummary(tooltip.get(index), manager);
				if (row != null) {
					tooltip.set(index, row);
					continue;
				}
			}
			if (bazaarConfirmation) {
				Component confirmRow = translateBazaarConfirmRow(tooltip.get(index), manager);
				if (confirmRow != null) {
					tooltip.set(index, confirmRow);
					continue;
				}
			}
			// Single-line translators run in a fixed order, and the first that returns a component
			// ends work on the line.
			if (fragments) {
				Component itemField = translateItemField(tooltip.get(index), manager);
				if (itemField != null) {
					tooltip.set(index, itemField);
					continue;
				}
				Component markedRow = translateMarkedRow(tooltip.get(index), manager,
					bazaarProducts ? BAZAAR_PRODUCT_ROW : MARKED_MENU_NAME);
				if (markedRow != null) {
					tooltip.set(index, markedRow);
					continue;
				}
			}
			if (statSources) {
				Component contribution = translateStatContribution(tooltip.get(index), manager);
				if (contribution != null) {
					tooltip.set(index, contribution);
					continue;
				}
			}
			if (fragments) {
				Component recipe = translateFurnitureRecipe(tooltip.get(index), manager);
				if (recipe != null) {
					tooltip.set(index, recipe);
					continue;
				}
			}
			// Строки статов без явного перевода меню остаются как есть.
			if (StatIcons.isStatRow(tooltip.get(index)) && manager.getMenus().line(tooltip.get(index).getString()) == null) {
				continue;
			}
			// Ищется самый длинный перевод для нескольких подряд идущих строк (до 12).
			StringBuilder combined = new StringBuilder();
			int matchEnd = -1;
			String translated = null;
			NumericTranslation template = null;
			// Each step adds one more line, up to 12 in a row. It stops at the title, a blank
			// line, opaque contents, visible whitespace or inline graphics. A later match replaces
			// an earlier one, so the longest matching span wins.
			for (int end = index; end < Math.min(tooltip.size(), index + 12)
				&& end != titleIndex
				&& !tooltip.get(end).getString().isBlank()
				&& !MenuTranslations.hasOpaqueContents(tooltip.get(end))
				&& !StyledTextLayout.hasVisibleWhitespace(tooltip.get(end))
				&& !ManualTextFormatting.hasInlineGraphics(tooltip.get(end)); end++) {
				appendPart(combined, tooltip.get(end).getString());
				NumericTranslation.Line menuLine = manager.getMenus().matchLine(combined.toString());
				String candidate = menuLine == null ? null : menuLine.text();
				// Candidate order: menu dictionary, common lines, bulk-sale sentence, Go Back
				// destination, and then an exact item name, tried only for a single line.
				if (candidate == null) candidate = manager.translateCommonLine(combined.toString());
				if (candidate == null && bazaarBulkSale) candidate = bulkSaleText(combined, manager);
				// "To Farming" on the Go Back button becomes the Russian "to section" prefix plus
				// the translated group name, when the group is known.
				if (candidate == null && back && end == index && combined.toString().startsWith("To ")) {
					String destination = manager.getMenus().bazaarGroup(combined.substring(3));
					if (destination != null) candidate = "К разделу " + destination;
				}
				if (candidate == null && fragments && end == index) {
					candidate = manager.translateExactItemName(combined.toString());
				}
				if (candidate != null) {
					matchEnd = end;
					translated = candidate;
					template = menuLine == null ? null : menuLine.template();
				}
			}
			if (translated != null) {
				// Lines are removed from the end of the span backwards so the indices stay valid.
				// The index then skips the inserted lines, minus one for the loop's own increment.
				List<Component> replacement = replaceStyledLines(tooltip, index, matchEnd, translated, template);
				for (int remove = matchEnd; remove >= index; remove--) tooltip.remove(remove);
				tooltip.addAll(index, replacement);
				index += replacement.size() - 1;
				continue;
			}
			// No dictionary match: stash sale rows and customer age rows are tried, and anything
			// else goes to piecewise translation through parts.
			if (fragments) {
				Component source = tooltip.get(index);
				if (bulkSale) {
					source = translateStashSaleRow(source, manager);
				}
				if (bazaarOrder) {
					Matcher age = BAZAAR_CUSTOMER_AGE.matcher(source.getString());
					if (age.matches() && !MenuTranslations.hasOpaqueContents(source)
						&& !ManualTextFormatting.hasInlineGraphics(source)) {
						// Everything up to the age unit is kept, including the digits, and the
						// unit text is replaced. "- Name 5m ago" keeps "- Name 5" and gets the
						// minutes label.
						tooltip.set(index, Component.empty()
							.append(ManualTextFormatting.slice(source, 0, age.start(1)))
							.append(replaceStyledText(
								ManualTextFormatting.slice(source, age.start(1), age.end(1)),
								ageLabel(age.group(1))
							))
						);
						continue;
					}
				}
				tooltip.set(index, manager.getMenus().parts(source));
			}
		}
	}

	/**
	 * The label goes through menu parts, the item through item translation, and trailing
	 * whitespace is kept. Returns null when the item has no translation.
	 */
	private static Component translateItemField(Component source, TranslationManager manager) {
		if (MenuTranslations.hasOpaqueContents(source) || ManualTextFormatting.hasInlineGraphics(source)) return null;
		Matcher field = MENU_ITEM_FIELD.matcher(source.getString());
		if (!field.matches()) return null;
		String item = manager.translateItemName(field.group(2));
		if (item == null) return null;
		return Component.empty()
			.append(manager.getMenus().parts(ManualTextFormatting.slice(source, 0, field.start(2))))
			.append(applyItemTranslation(ManualTextFormatting.slice(source, field.start(2), field.end(2)), item))
			.append(ManualTextFormatting.slice(source, field.end(2), source.getString().length()))
		;
	}

	/**
	 * The label and tail are translated separately and the player name slice is kept as it is.
	 */
	private static Component translateAuctionParticipant(Component source, MenuTranslations menus) {
		Matcher row = AUCTION_PARTICIPANT.matcher(source.getString());
		if (!row.matches()
			|| MenuTranslations.hasOpaqueContents(source)
			|| ManualTextFormatting.hasInlineGraphics(source)) {
			return null;
		}
		// Ник игрока остается исходным, переводятся только подпись и хвост строки.
		Component label = ManualTextFormatting.slice(source, 0, row.end(1));
		Component name = ManualTextFormatting.slice(source, row.start(2), row.end(2));
		Component tail = ManualTextFormatting.slice(source, row.start(3), row.end(3));
		return Component.empty()
			.append(menus.parts(label))
			.append(name)
			.append(menus.component(tail, false));
	}

	/**
	 * The row is rendered first so the pattern matches visible text. Export tasks translate only
	 * the item after the count. Other names try the exact item, then the menu title, then the
	 * common line, and return null when the result equals the name.
	 */
	private static Component translateMarkedRow(Component original, TranslationManager manager, Pattern pattern) {
		if (MenuTranslations.hasOpaqueContents(original) || ManualTextFormatting.hasInlineGraphics(original)) return null;
		original = StyledTextLayout.rendered(original);
		Matcher row = pattern.matcher(original.getString());
		if (!row.matches()) return null;
		String name = row.group(2);
		Component nameSource = ManualTextFormatting.slice(original, row.start(2), row.end(2));
		Matcher export = EXPORT_TASK_NAME.matcher(name);
		Component translated;
		if (export.matches()) {
			String item = manager.translateExactItemName(export.group(3));
			if (item == null) return null;
			translated = Component.empty()
				.append(replaceStyledText(
					ManualTextFormatting.slice(nameSource, 0, export.end(1)), "Экспортируйте "))
				.append(ManualTextFormatting.slice(nameSource, export.start(2), export.end(2)))
				.append(applyItemTranslation(ManualTextFormatting.slice(nameSource, export.start(3), export.end(3)), item));
		} else {
			String value = manager.translateExactItemName(name);
			if (value == null) value = manager.getMenus().title(name);
			if (value == null) value = manager.translateCommonLine(name);
			if (value == null || TranslationManager.sameText(value, name)) return null;
			translated = applyItemTranslation(nameSource, value);
		}
		return Component.empty()
			.append(ManualTextFormatting.slice(original, 0, row.start(2)))
			.append(translated)
			.append(ManualTextFormatting.slice(original, row.end(2), original.getString().length()))
		;
	}

	/**
	 * From each line after a worker title, up to 12 lines are joined with spaces that take the
	 * next line's first style. At the first span that matches the description, the lines are
	 * replaced by one translated line when the menu title for "name - [1] job" splits into name
	 * and job.
	 */
	private static void translateFactoryWorkerDescription(List<Component> tooltip, int titleIndex, TranslationManager manager) {
		if (titleIndex < 0 || !FACTORY_WORKER_TITLE.matcher(tooltip.get(titleIndex).getString()).matches()) return;
		for (int start = titleIndex + 1; start < tooltip.size(); start++) {
			var source = Component.empty();
			for (int end = start; end < Math.min(tooltip.size(), start + 12); end++) {
				Component row = tooltip.get(end);
				if (row.getString().isBlank() || MenuTranslations.hasOpaqueContents(row)
					|| ManualTextFormatting.hasInlineGraphics(row)
					|| StyledTextLayout.hasVisibleWhitespace(row)) break;
				Component trimmed = StyledTextLayout.trim(row);
				if (end > start) source.append(Component.literal(" ").withStyle(firstStyleOf(trimmed)));
				source.append(trimmed);
				Matcher match = FACTORY_WORKER_DESCRIPTION.matcher(source.getString());
				if (!match.matches()) continue;
				// Names and jobs are found by building a level-1 worker title and reading it from
				// the menu dictionary.
				String title = manager.getMenus().title(match.group(1) + " - [1] " + match.group(3));
				Matcher translated = title == null ? null : TRANSLATED_WORKER_TITLE.matcher(title);
				if (translated != null && translated.matches()) {
					var result = Component.empty()
						.append(replaceStyledText(ManualTextFormatting.slice(source, match.start(1), match.end(1)), translated.group(1)))
						.append(replaceStyledText(ManualTextFormatting.slice(source, match.start(2), match.end(2)), " — "))
						.append(replaceStyledText(ManualTextFormatting.slice(source, match.start(3), match.end(3)), translated.group(4)))
						.append(replaceStyledText(ManualTextFormatting.slice(source, match.start(4), match.end(4)), " на вашей "))
						.append(replaceStyledText(ManualTextFormatting.slice(source, match.start(5), match.end(5)), "шоколадной фабрике"))
						.append(replaceStyledText(ManualTextFormatting.slice(source, match.start(6), match.end(6)), ". Производство: "))
						.append(ManualTextFormatting.slice(source, match.start(7), match.end(7)))
						.append(replaceStyledText(ManualTextFormatting.slice(source, match.start(8), match.end(8)),
								" шоколада в секунду"))
						.append(ManualTextFormatting.slice(source, match.start(9), match.end(9)));
					for (int i = end; i >= start; i--) tooltip.remove(i);
					tooltip.add(start, result);
				}
				// The inner loop stops after the first match whether or not a translation was
				// found, and the outer loop moves on to the next start line.
				break;
			}
		}
	}

	/**
	 * For "Wheat x64" only "Wheat" is translated and " x64" is copied. Returns null when no exact
	 * translation exists or it equals the source.
	 */
	private static Component applyMenuCost(Component original, TranslationManager manager) {
		if (MenuTranslations.hasOpaqueContents(original) || ManualTextFormatting.hasInlineGraphics(original)) return null;
		Matcher match = MENU_COST_ITEM.matcher(original.getString());
		if (!match.matches()) return null;
		String translated = manager.translateExactItemName(match.group(1));
		if (translated == null || TranslationManager.sameText(translated, match.group(1))) return null;
		return Component.empty()
			.append(applyItemTranslation(ManualTextFormatting.slice(original, 0, match.end(1)), translated))
			.append(ManualTextFormatting.slice(original, match.end(1), original.getString().length()))
		;
	}

	/**
	 * Переводит названия предметов в разделе стоимости, который начинается строкой «Cost», «Cost:»
	 * или «Requires:» и заканчивается пустой строкой.
	 */
	private static void translateCostSection(List<Component> tooltip, int titleIndex, TranslationManager manager) {
		boolean costSection = false;
		for (int i = 0; i < tooltip.size(); i++) {
			if (i == titleIndex) continue;
			String text = tooltip.get(i).getString().strip();
			if (text.isEmpty()) costSection = false;
			if (text.equals("Cost") || text.equals("Cost:") || text.equals("Requires:")) {
				costSection = true;
			} else if (costSection) {
				Component translated = applyMenuCost(tooltip.get(i), manager);
				if (translated != null) tooltip.set(i, translated);
			}
		}
	}

	private static Component translateProfileStat(Component original, TranslationManager manager) {
		return translateStatRow(original, manager, false);
	}

	/**
	 * exactStat selects exact stat lookup, used for titles, or looser stat lookup, used for
	 * profile rows. The translation is parsed with the name's first style, and the text around the
	 * name is copied.
	 */
	private static Component translateStatRow(Component original, TranslationManager manager, boolean exactStat) {
		if (MenuTranslations.hasOpaqueContents(original) || ManualTextFormatting.hasInlineGraphics(original)) return null;
		original = StyledTextLayout.rendered(original);
		Matcher match = PROFILE_STAT_ROW.matcher(original.getString());
		if (!match.matches()) return null;
		String translated = exactStat ? manager.translateExactStatName(match.group(2))
			: manager.translateStatName(match.group(2));
		if (translated == null || translated.isBlank()) return null;
		Component name = ManualTextFormatting.slice(original, match.start(2), match.end(2));
		return Component.empty()
			.append(ManualTextFormatting.slice(original, 0, match.start(2)))
			.append(ManualTextFormatting.parse(translated, firstStyleOf(name)))
			.append(ManualTextFormatting.slice(original, match.end(2), original.getString().length()))
		;
	}

	/**
	 * "+5 Wooden Sword" keeps "+5 " and translates the rest. Rows whose tail is not a translated
	 * item return null.
	 */
	private static Component translateStatContribution(Component original, TranslationManager manager) {
		if (MenuTranslations.hasOpaqueContents(original) || ManualTextFormatting.hasInlineGraphics(original)) return null;
		original = StyledTextLayout.rendered(original);
		Matcher match = STAT_ITEM_CONTRIBUTION.matcher(original.getString());
		if (!match.matches() || !manager.hasItemTranslation(match.group(2))) return null;
		String item = manager.translateItemName(match.group(2));
		if (item == null || item.isBlank()) return null;
		return Component.empty()
			.append(ManualTextFormatting.slice(original, 0, match.start(2)))
			.append(applyItemTranslation(ManualTextFormatting.slice(original, match.start(2), match.end(2)), item))
		;
	}

	/**
	 * The indentation is kept, the name is replaced with its exact translation, and "Furniture
	 * Recipe" becomes " — " plus its menu translation. The whitespace in group 3 is dropped.
	 */
	private static Component translateFurnitureRecipe(Component original, TranslationManager manager) {
		if (MenuTranslations.hasOpaqueContents(original) || ManualTextFormatting.hasInlineGraphics(original)) return null;
		Matcher match = FURNITURE_RECIPE_ROW.matcher(original.getString());
		if (!match.matches()) return null;
		String item = manager.translateExactItemName(match.group(2));
		String recipe = manager.getMenus().line("Furniture Recipe");
		if (item == null || recipe == null) return null;
		return Component.empty()
			.append(ManualTextFormatting.slice(original, match.start(1), match.end(1)))
			.append(replaceStyledText(ManualTextFormatting.slice(original, match.start(2), match.end(2)), item))
			.append(replaceStyledText(ManualTextFormatting.slice(original, match.start(4), match.end(4)), " — " + recipe))
		;
	}

	/**
	 * Returns the unchanged source, not null, when nothing applies, because the caller always
	 * passes the result on to parts. Either the item or the connector alone is enough for a
	 * rewrite.
	 */
	private static Component translateStashSaleRow(Component original, TranslationManager manager) {
		if (MenuTranslations.hasOpaqueContents(original) || ManualTextFormatting.hasInlineGraphics(original)) return original;
		Matcher match = STASH_SALE_ROW.matcher(original.getString());
		if (!match.matches()) return original;
		String item = manager.translateExactItemName(match.group(2));
		if (item == null && TranslationManager.sameText(match.group(2), "Other items")) {
			item = manager.getMenus().line("Other items");
		}
		String connector = manager.getMenus().line(match.group(4));
		if (item == null && connector == null) return original;
		Component itemSource = ManualTextFormatting.slice(original, match.start(2), match.end(2));
		Component connectorSource = ManualTextFormatting.slice(original, match.start(4), match.end(4));
		return Component.empty()
			.append(ManualTextFormatting.slice(original, 0, match.start(2)))
			.append(item == null ? itemSource
				: replaceStyledText(itemSource, item))
			.append(ManualTextFormatting.slice(original, match.end(2), match.start(4)))
			.append(connector == null ? connectorSource
				: replaceStyledText(connectorSource, connector))
			.append(ManualTextFormatting.slice(original, match.end(4), original.getString().length()))
		;
	}

	/**
	 * The group name is looked up as a Bazaar group, then as an exact item, and left in English if
	 * both fail. The result starts with a § formatting code.
	 */
	private static String bulkSaleText(CharSequence original, TranslationManager manager) {
		Matcher row = BAZAAR_GROUP_SALE.matcher(original);
		if (!row.matches()) return null;
		String group = row.group(1);
		String name = manager.getMenus().bazaarGroup(group);
		if (name == null) name = manager.translateExactItemName(group);
		String container = row.group(2).equalsIgnoreCase("inventory")
			? "из инвентаря" : "из мешков";
		return "§sМгновенно продайте " + container + " все товары группы "
			+ (name == null ? group : name) + ".";
	}

	/**
	 * Requires a "Price per unit:" line somewhere in the tooltip and a menu translation for BUY or
	 * SELL. The item keeps its English text when it has no exact translation.
	 */
	private static Component translateBazaarOrderTitle(Component source, List<Component> tooltip, TranslationManager manager) {
		Matcher order = BAZAAR_ORDER_TITLE.matcher(source.getString());
		if (!order.matches()
			|| MenuTranslations.hasOpaqueContents(source)
			|| ManualTextFormatting.hasInlineGraphics(source)
			|| tooltip.stream().noneMatch(line -> line.getString().startsWith("Price per unit:"))) return null;
		String action = manager.getMenus().line(order.group(1));
		if (action == null) return null;
		String item = manager.translateExactItemName(order.group(3));
		Component itemSource = ManualTextFormatting.slice(source, order.start(3), order.end(3));
		return Component.empty()
			.append(replaceStyledText(
				ManualTextFormatting.slice(source, 0, order.end(1)), action))
			.append(ManualTextFormatting.slice(source, order.start(2), order.end(2)))
			.append(item == null ? itemSource
				: applyItemTranslation(itemSource, item))
		;
	}

	/**
	 * A missing label translation leaves that slice unchanged, because replaceStyledText returns
	 * the source for a null translation.
	 */
	private static Component translateBazaarConfirmRow(Component source, TranslationManager manager) {
		if (MenuTranslations.hasOpaqueContents(source) || ManualTextFormatting.hasInlineGraphics(source)) return null;
		Matcher row = BAZAAR_CONFIRM_ITEM.matcher(source.getString());
		if (!row.matches()) return null;
		String label = manager.getMenus().line(row.group(1));
		String name = manager.translateExactItemName(row.group(3));
		Component item = ManualTextFormatting.slice(source, row.start(3), row.end(3));
		return Component.empty()
			.append(replaceStyledText(
				ManualTextFormatting.slice(source, 0, row.end(1)), label))
			.append(ManualTextFormatting.slice(source, row.start(2), row.end(2)))
			.append(name == null ? item
				: applyItemTranslation(item, name))
		;
	}

	/**
	 * Keeps the count, spacing, price and final punctuation. It replaces the action, the item, the
	 * English "for", which is cut by position between groups 4 and 5, and the word "each".
	 */
	private static Component translateBazaarOrderSummary(Component source, TranslationManager manager) {
		if (MenuTranslations.hasOpaqueContents(source) || ManualTextFormatting.hasInlineGraphics(source)) return null;
		Matcher row = BAZAAR_ORDER_SUMMARY.matcher(source.getString());
		if (!row.matches()) return null;
		String action = manager.getMenus().line(row.group(1));
		if (action == null) return null;
		String item = manager.translateExactItemName(row.group(3));
		Component itemSource = ManualTextFormatting.slice(source, row.start(3), row.end(3));
		return Component.empty()
			.append(replaceStyledText(
				ManualTextFormatting.slice(source, 0, row.end(1)), action))
			.append(ManualTextFormatting.slice(source, row.start(2), row.end(2)))
			.append(item == null ? itemSource
				: applyItemTranslation(itemSource, item))
			.append(ManualTextFormatting.slice(source, row.start(4), row.end(4)))
			.append(replaceStyledText(
				ManualTextFormatting.slice(source, row.end(4), row.start(5)), "по"))
			.append(ManualTextFormatting.slice(source, row.start(5), row.end(5)))
			.append(replaceStyledText(
				ManualTextFormatting.slice(source, row.start(6), row.end(6)), "за шт."))
			.append(ManualTextFormatting.slice(source, row.start(7), row.end(7)))
		;
	}

	/**
	 * The first three characters, "To ", are replaced by the return label. The rest is translated
	 * as an item only when BazaarReturn carries a translation.
	 */
	private static Component translateBazaarReturnLink(Component source, BazaarReturn target) {
		String text = source.getString();
		if (!text.startsWith("To ") || MenuTranslations.hasOpaqueContents(source)
			|| ManualTextFormatting.hasInlineGraphics(source)) return null;
		String destination = text.substring(3);
		if (!TranslationManager.sameText(destination, target.destination())) return null;
		String item = target.translatedName();
		Component label = ManualTextFormatting.slice(source, 3, text.length());
		return Component.empty()
			.append(replaceStyledText(
				ManualTextFormatting.slice(source, 0, 3), target.label()))
			.append(item == null ? label
				: applyItemTranslation(label, item))
		;
	}

	/**
	 * Lines that do not start an entry are translated whole through the menu component. An entry
	 * line absorbs up to five continuation lines, is parsed with BAZAAR_HISTORY_ROW, and replaces
	 * those lines with one rebuilt line.
	 */
	private static void translateBazaarHistory(List<Component> tooltip, int titleIndex, TranslationManager manager) {
		for (int i = 0; i < tooltip.size(); i++) {
			if (i == titleIndex) continue;
			Component source = tooltip.get(i);
			if (MenuTranslations.hasOpaqueContents(source) || ManualTextFormatting.hasInlineGraphics(source)) continue;
			if (!BAZAAR_HISTORY_START.matcher(source.getString()).find()) {
				tooltip.set(i, manager.getMenus().component(source, false));
				continue;
			}
			var paragraph = Component.empty().append(source);
			int end = i;
			// Запись истории может продолжаться на следующих строках; они склеиваются в один абзац.
			for (int j = i + 1; j < Math.min(i + 6, tooltip.size()) && j != titleIndex; j++) {
				Component next = tooltip.get(j);
				String text = next.getString();
				if (text.isBlank() || BAZAAR_HISTORY_START.matcher(text).find()
					|| MenuTranslations.hasOpaqueContents(next)
					|| ManualTextFormatting.hasInlineGraphics(next)) break;
				paragraph.append(" ").append(next);
				end = j;
			}
			source = paragraph;
			Matcher row = BAZAAR_HISTORY_ROW.matcher(source.getString());
			if (!row.matches()) {
				continue;
			}
			// Insertion order must follow the order of the groups in the text, because offset only
			// moves forward while the gaps between fields are copied.
			LinkedHashMap<String, String> fields = new LinkedHashMap<>();
			fields.put("age", ageLabel(row.group("age")));
			if (row.group("verb") != null) {
				fields.put("verb", switch (row.group("verb").toLowerCase(Locale.ROOT)) {
					case "claimed" -> "Получено";
					case "created" -> "Создано";
					default -> "Отменено";
				});
			}
			fields.put("action", manager.getMenus().title(row.group("action")));
			fields.put("connector", ": ");
			fields.put("item", manager.translateExactItemName(row.group("item")));
			if (row.group("priceLabel") != null) {
				fields.put("priceLabel", switch (row.group("priceLabel").toLowerCase(Locale.ROOT)) {
					case "at" -> "по";
					case "for" -> manager.getMenus().line("for");
					default -> "стоимость:";
				});
			}
			fields.put("coins", manager.translateCommonLine("coins"));
			fields.put("each", "за шт.");
			fields.put("total", "итого");
			fields.put("by", "от");
			var translated = Component.empty();
			int offset = 0;
			for (var field : fields.entrySet()) {
				int start = row.start(field.getKey());
				// An absent optional group has start -1, and a null translation leaves its span to
				// be copied with the next gap.
				if (start < 0 || field.getValue() == null) continue;
				translated.append(ManualTextFormatting.slice(source, offset, start));
				offset = row.end(field.getKey());
				translated.append(replaceStyledText(ManualTextFormatting.slice(source, start, offset), field.getValue()));
			}
			translated.append(ManualTextFormatting.slice(source, offset, source.getString().length()));
			tooltip.set(i, translated);
			// Continuation lines are removed only after a successful match. Unmatched entries keep
			// their separate lines.
			for (int j = end; j > i; j--) tooltip.remove(j);
		}
	}

	/**
	 * Chooses the Russian unit by the first letter of the captured "m ago"-style text. The result
	 * starts with a space, so "5" + label reads as a number, a space and the unit.
	 */
	private static String ageLabel(String age) {
		return switch (age.charAt(0)) {
			case 's' -> " с. назад";
			case 'm' -> " мин. назад";
			case 'h' -> " ч. назад";
			case 'd' -> " дн. назад";
			case 'w' -> " нед. назад";
			default -> age;
		};
	}

	/**
	 * Joins up to three lines that begin with "You need " and keeps the longest span that matches
	 * and has a translated item. "You need 64 more Wheat" becomes the label, "64", " × " and the
	 * item name.
	 */
	private static void translateMissingMaterials(List<Component> tooltip, int titleIndex, TranslationManager manager) {
		String label = manager.getMenus().line("Missing materials:");
		if (label == null) return;
		for (int start = 0; start < tooltip.size(); start++) {
			if (start == titleIndex || !tooltip.get(start).getString().startsWith("You need ")) continue;
			var joined = Component.empty();
			int matchedEnd = -1;
			Component replacement = null;
			for (int end = start; end < Math.min(start + 3, tooltip.size()); end++) {
				Component line = tooltip.get(end);
				if (end == titleIndex || line.getString().isBlank()
					|| MenuTranslations.hasOpaqueContents(line)
					|| ManualTextFormatting.hasInlineGraphics(line)) break;
				// A copy is taken on each step, so a partial join never changes a component that
				// an earlier step already used.
				joined = joined.copy().append(end == start ? "" : " ").append(line);
				Matcher match = MINION_REQUIREMENT.matcher(joined.getString());
				if (!match.matches()) continue;
				String item = manager.translateExactItemName(match.group(2));
				if (item == null) continue;
				replacement = Component.empty()
					.append(replaceStyledText(
							ManualTextFormatting.slice(joined, 0, match.start(1)),
							label + " "
						))
					.append(ManualTextFormatting.slice(joined, match.start(1), match.end(1)))
					.append(replaceStyledText(
							ManualTextFormatting.slice(joined, match.end(1), match.start(2)),
							" × "
						))
					.append(replaceStyledText(
							ManualTextFormatting.slice(joined, match.start(2), match.end(2)),
							item
						));
				matchedEnd = end;
			}
			if (replacement == null) continue;
			for (int end = matchedEnd; end >= start; end--) tooltip.remove(end);
			tooltip.add(start, replacement);
		}
	}

	/**
	 * Compares with TranslationManager.sameText and returns the first non-blank match, or -1.
	 */
	private static int findTitleIndex(String itemName, List<Component> tooltip) {
		for (int i = 0; i < tooltip.size(); i++) {
			String text = tooltip.get(i).getString();
			if (text == null || text.isBlank()) continue;
			if (TranslationManager.sameText(text, itemName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Skips a translation equal to the name unless it carries formatting codes, and rewrites only
	 * the first line matching the name.
	 */
	private static void translateItemTitle(String itemName, List<Component> tooltip, TranslationManager manager) {
		String translated = manager.translateItemName(itemName);
		if (translated == null || translated.isBlank() || TranslationManager.sameText(itemName, translated) && !ManualTextFormatting.hasCodes(translated)) return;
		for (int i = 0; i < tooltip.size(); i++) {
			Component original = tooltip.get(i);
			String text = original.getString();
			if (text == null || text.isBlank()) continue;
			if (TranslationManager.sameText(text, itemName)) {
				tooltip.set(i, applyItemTranslation(original, translated));
				return;
			}
		}
	}

	/** Переводит отображаемое имя предмета, сохраняя его стили. */
	public static Component translateItemNameForDisplay(Component original, TranslationManager manager) {
		if (manager == null || MenuTranslations.hasOpaqueContents(original)) return original;
		String translated = manager.translateItemName(ChatFormatting.stripFormatting(original.getString()));
		if (translated == null || translated.isBlank() || TranslationManager.sameText(original.getString(), translated) && !ManualTextFormatting.hasCodes(translated)) {
			return original;
		}
		return applyItemTranslation(original, translated);
	}

	/**
	 * For a pet whose level bracket begins at the same place in source and translation, with equal
	 * text before it, the level and name are translated as separate spans. For "[Lvl 5] Tiger"
	 * against a "[Ур. 5] …" translation, both brackets end at 7 and the name starts at 8.
	 */
	private static Component applyItemTranslation(Component original, String translated) {
		original = StyledTextLayout.rendered(original);
		String text = original.getString();
		int sourceLevel = TranslationManager.petLevelStart(text);
		int targetLevel = translated.indexOf("[Ур. ");
		if (sourceLevel >= 0 && sourceLevel == targetLevel && text.regionMatches(0, translated, 0, sourceLevel)) {
			int sourceEnd = text.indexOf(']', sourceLevel) + 1;
			int targetEnd = translated.indexOf(']', targetLevel) + 1;
			// Only applies when some name text follows the translated bracket. Otherwise the whole
			// line is replaced.
			if (targetEnd > targetLevel && targetEnd < translated.length()) {
				// Уровень питомца и его имя переводятся раздельно; совпадающие значки в конце остаются исходными.
				int sourceName = sourceEnd;
				while (sourceName < text.length() && Character.isWhitespace(text.charAt(sourceName))) sourceName++;
				String translatedName = translated.substring(targetEnd).stripLeading();
				int sourceSuffix = text.length();
				int targetSuffix = translatedName.length();
				// Trailing characters that are identical and are icons or whitespace are cut from
				// both names. They keep their source style through the suffix slice.
				while (sourceSuffix > sourceName && targetSuffix > 0) {
					char last = text.charAt(sourceSuffix - 1);
					if (last != translatedName.charAt(targetSuffix - 1)
						|| !TranslationManager.isHypixelIcon(last) && !Character.isWhitespace(last)) break;
					sourceSuffix--;
					targetSuffix--;
				}
				return Component.empty()
					.append(ManualTextFormatting.slice(original, 0, sourceLevel))
					.append(replaceStyledText(
						ManualTextFormatting.slice(original, sourceLevel, sourceEnd),
						translated.substring(targetLevel, targetEnd)
					))
					.append(ManualTextFormatting.slice(original, sourceEnd, sourceName))
					.append(replaceStyledText(
						ManualTextFormatting.slice(original, sourceName, sourceSuffix),
						translatedName.substring(0, targetSuffix)
					))
					.append(ManualTextFormatting.slice(original, sourceSuffix, text.length()))
				;
			}
		}
		return replaceStyledText(original, translated);
	}

	private static void translateTooltipLines(String itemName, List<Component> tooltip, TranslationManager manager, int titleIndex) {
		translateTooltipLines(itemName, tooltip, manager, titleIndex, false, false);
	}

	/**
	 * Order matters: item-specific lines, then common lines, then shop rows. After that each
	 * remaining line gets participant handling (menus only) or translation by tree fragment.
	 */
	private static void translateTooltipLines(String itemName, List<Component> tooltip, TranslationManager manager, int titleIndex, boolean shopRows, boolean menuOpen) {
		translateItemLines(itemName, tooltip, manager, titleIndex);
		translateItemLines(itemName, tooltip, manager, titleIndex, true);
		if (shopRows) translateMenuLines(tooltip, titleIndex, manager, false);
		for (int index = 0; index < tooltip.size(); index++) {
			if (index == titleIndex) continue;
			Component original = tooltip.get(index);
			if (menuOpen) {
				Component participant = translateAuctionParticipant(original, manager.getMenus());
				if (participant != null) {
					tooltip.set(index, participant);
					continue;
				}
			}
			if (StyledTextLayout.hasVisibleWhitespace(original)) continue;
			Component translated = translateStyledFragments(original, itemName, manager);
			// translateStyledTree returns the same object when nothing changed, so a reference
			// check avoids needless replacements.
			if (translated != original) tooltip.set(index, translated);
		}
	}

	private static void translateItemLines(String itemName, List<Component> tooltip, TranslationManager manager, int titleIndex) {
		translateItemLines(itemName, tooltip, manager, titleIndex, false);
	}

	/**
	 * Greedy longest match over up to 12 consecutive lines, stopping at graphics, visible
	 * whitespace or blank lines. commonOnly switches from item-specific lookup to common lines. A
	 * translation identical to the text is ignored unless it carries codes.
	 */
	private static void translateItemLines(String itemName, List<Component> tooltip, TranslationManager manager, int titleIndex, boolean commonOnly) {
		int index = 0;
		while (index < tooltip.size()) {
			if (index == titleIndex) {
				index++;
				continue;
			}
			StringBuilder combined = new StringBuilder();
			int endLimit = Math.min(tooltip.size(), index + 12);
			int matchEnd = -1;
			String matchTranslation = null;
			NumericTranslation template = null;
			for (int end = index; end < endLimit && end != titleIndex; end++) {
				if (ManualTextFormatting.hasInlineGraphics(tooltip.get(end))
					|| StyledTextLayout.hasVisibleWhitespace(tooltip.get(end))) break;
				String part = tooltip.get(end).getString();
				if (part == null || part.isBlank()) {
					break;
				}
				appendPart(combined, part);
				String candidate = combined.toString();
				NumericTranslation.Line itemLine = commonOnly ? null
					: manager.matchItemLine(itemName, candidate);
				String translated = commonOnly ? manager.translateCommonLine(candidate)
					: itemLine == null ? null : itemLine.text();
				if (translated == null || translated.isBlank() || TranslationManager.sameText(combined.toString(), translated) && !ManualTextFormatting.hasCodes(translated)) continue;
				matchEnd = end;
				matchTranslation = translated;
				template = itemLine == null ? null : itemLine.template();
			}
			if (matchEnd < index || matchTranslation == null) {
				index++;
				continue;
			}
			List<Component> replacements = replaceStyledLines(tooltip, index, matchEnd, matchTranslation, template);
			for (int remove = matchEnd; remove >= index; remove--) tooltip.remove(remove);
			tooltip.addAll(index, replacements);
			// Moves at least one line forward, so an empty replacement still makes progress.
			index += Math.max(1, replacements.size());
		}
	}

	/**
	 * Adds a space only when neither side of the join has whitespace: "Deals" and "damage" give
	 * "Deals damage", while "Deals " and "damage" gain nothing. part must be non-empty, which the
	 * callers ensure by skipping blank lines.
	 */
	private static void appendPart(StringBuilder combined, String part) {
		if (!combined.isEmpty()
			&& !Character.isWhitespace(combined.charAt(combined.length() - 1))
			&& !Character.isWhitespace(part.charAt(0))) {
			combined.append(' ');
		}
		combined.append(part);
	}

	private static List<Component> replaceStyledLines(List<Component> tooltip, int start, int end, String translation) {
		return replaceStyledLines(tooltip, start, end, translation, null);
	}

	/**
	 * A translation containing '\n' stays one component for wrapTooltipLines to split. Otherwise
	 * it is spread over as many lines as were replaced.
	 */
	private static List<Component> replaceStyledLines(
		List<Component> tooltip,
		int start,
		int end,
		String translation,
		NumericTranslation template
	) {
		Component source = joinLines(tooltip, start, end);
		Component formatted = translateLine(source, translation, template);
		if (translation.indexOf('\n') >= 0) return List.of(formatted);
		return splitFormatted(tooltip, start, end, formatted);
	}

	/**
	 * Edge whitespace is peeled off and kept, and the middle is handled by recursion. Manual codes
	 * or reordered numbers go to translatedLore, and everything else to replaceStyledText.
	 */
	private static Component translateLine(Component original, String translation, NumericTranslation template) {
		String raw = original.getString();
		int first = 0;
		int last = raw.length();
		while (first < last && Character.isWhitespace(raw.charAt(first))) first++;
		while (last > first && Character.isWhitespace(raw.charAt(last - 1))) last--;
		if (first < last && (first > 0 || last < raw.length())) {
			// Пробелы по краям исходной строки сохраняются, переводится только ее середина.
			String middle = translation;
			if (first > 0) middle = middle.stripLeading();
			if (last < raw.length()) middle = middle.stripTrailing();
			return Component.empty()
				.append(ManualTextFormatting.slice(original, 0, first))
				.append(translateLine(ManualTextFormatting.slice(original, first, last), middle, template))
				.append(ManualTextFormatting.slice(original, last, raw.length()));
		}
		boolean manual = ManualTextFormatting.hasCodes(translation);
		List<ManualTextFormatting.TokenMatch> slots = List.of();
		if (template != null && template.hasReorderedNumbers()) {
			String plain = manual
				? ManualTextFormatting.parse(translation, Style.EMPTY).getString() : translation;
			// Style slots let numbers that move to a new place in the translation keep the style
			// they had in the source.
			slots = template.styleSlots(raw, plain);
		}
		if (!manual && slots.isEmpty()) return replaceStyledText(original, translation);
		return keepSignedPrefix(original, ManualTextFormatting.translatedLore(
			translation, original, slots, isAbilityLine(raw)
		));
	}

	/**
	 * Joins the lines with a space between them where neither side already has whitespace. That
	 * space takes the next line's first style. Lines must be non-empty.
	 */
	private static Component joinLines(List<Component> lines, int start, int end) {
		if (start == end) return lines.get(start);
		var joined = Component.empty();
		for (int i = start; i <= end; i++) {
			Component row = lines.get(i);
			if (i > start) {
				String prev = lines.get(i - 1).getString();
				String next = row.getString();
				if (!Character.isWhitespace(prev.charAt(prev.length() - 1)) && !Character.isWhitespace(next.charAt(0))) {
					joined.append(Component.literal(" ").withStyle(firstStyleOf(row)));
				}
			}
			joined.append(row);
		}
		return joined;
	}

	/**
	 * Cuts are placed in proportion to the source line lengths and snapped to word boundaries.
	 * With source lengths 10 and 30 and a 50-character translation, the first cut is near round(10
	 * × 50 / 40) = 13.
	 */
	private static List<Component> splitFormatted(List<Component> tooltip, int start, int end, Component formatted) {
		if (start == end) return List.of(formatted);
		String plain = formatted.getString();
		List<Component> result = new ArrayList<>();
		int total = 0;
		for (int i = start; i <= end; i++) total += tooltip.get(i).getString().length();
		int consumed = 0;
		int offset = 0;
		// Перевод делится на столько же строк пропорционально длинам исходных строк.
		for (int i = start; i <= end; i++) {
			consumed += tooltip.get(i).getString().length();
			int next = i == end || total == 0 ? plain.length()
				: snapToWordBoundary(plain, (int) Math.round(consumed * (double) plain.length() / total));
			next = Math.max(offset, Math.min(plain.length(), next));
			int from = offset;
			int to = next;
			// Whitespace at each cut is trimmed, so no piece starts or ends with the space it was
			// split at.
			if (i != start) while (from < to && Character.isWhitespace(plain.charAt(from))) from++;
			if (i != end) while (to > from && Character.isWhitespace(plain.charAt(to - 1))) to--;
			result.add(ManualTextFormatting.slice(formatted, from, to));
			offset = next;
		}
		return result;
	}

	/**
	 * Falls back to the component's own style when it has no visible text.
	 */
	private static Style firstStyleOf(Component original) {
		List<StyledText> parts = collectStyledText(original);
		return parts.isEmpty() ? original.getStyle() : parts.get(0).style;
	}

	/**
	 * Moves an inside-word position to the nearer space, preferring the left one on a tie. For
	 * "abc def ghi" at 5, the spaces at 3 and 7 are equally far, so it returns 4, the start of
	 * "def".
	 */
	private static int snapToWordBoundary(String text, int position) {
		if (text == null || text.isEmpty() || position <= 0 || position >= text.length()) return position;
		if (Character.isWhitespace(text.charAt(position))) return skipWhitespace(text, position);
		int left = text.lastIndexOf(" ", position);
		int right = text.indexOf(' ', position);
		// A left space at index 0 or none at all is treated as no left boundary.
		if (left <= 0) return right < 0 ? text.length() : skipWhitespace(text, right);
		if (right < 0) return left;
		return position - left <= right - position ? skipWhitespace(text, left) : skipWhitespace(text, right);
	}

	private static int skipWhitespace(String text, int position) {
		while (position < text.length() && Character.isWhitespace(text.charAt(position))) position++;
		return position;
	}

	private static boolean isHypixelIcon(char value) {
		return TranslationManager.isHypixelIcon(value);
	}

	private static Component replaceStyledText(Component original, String translation) {
		if (translation == null || translation.isBlank()) return original;
		List<StyledText> decoratedParts = collectStyledText(original);
		// Обфусцированные части по краям сохраняются, переводится только текст между ними.
		if (!decoratedParts.isEmpty() && (decoratedParts.getFirst().style.isObfuscated() || decoratedParts.getLast().style.isObfuscated())) {
			String text = original.getString();
			int left = 0;
			int right = text.length();
			for (StyledText part : decoratedParts) {
				if (!part.style.isObfuscated()) break;
				left += part.text.length();
			}
			for (int i = decoratedParts.size() - 1; i >= 0 && decoratedParts.get(i).style.isObfuscated(); i--) {
				right -= decoratedParts.get(i).text.length();
			}
			if (left < right) {
				String prefix = text.substring(0, left);
				String suffix = text.substring(right);
				String middle = translation;
				if (!prefix.isEmpty() && middle.startsWith(prefix)) middle = middle.substring(prefix.length());
				if (!suffix.isEmpty() && middle.endsWith(suffix)) middle = middle.substring(0, middle.length() - suffix.length());
				return Component.empty()
					.append(ManualTextFormatting.slice(original, 0, left))
					.append(replaceStyledText(ManualTextFormatting.slice(original, left, right), middle))
					.append(ManualTextFormatting.slice(original, right, text.length()))
				;
			}
		}
		// Reset-based translations are parsed against the source so the resets fall back to its
		// styles.
		if (ManualTextFormatting.hasSourceReset(translation)) {
			return keepSignedPrefix(original, ManualTextFormatting.parseSource(translation, original));
		}
		if (ManualTextFormatting.hasCodes(translation)) return keepSignedPrefix(
			original, ManualTextFormatting.parse(translation, firstStyleOf(original))
		);
		// Подпись рецепта получает стиль метки «Recipe», а название — стиль исходного названия.
		int recipeColon = translation.indexOf(": ");
		// Used only when the source row ends in a recipe label. The translated label before ": "
		// gets the label's style, the original spacing is kept, and the rest is applied to the
		// subject by recursion.
		if (recipeColon >= 0 && (translation.startsWith("Рецепт:") || translation.startsWith("Рецепты:")
			|| translation.startsWith("Рецепт кузницы:") || translation.startsWith("Рецепты миньона:"))) {
			String source = original.getString();
			Matcher recipe = RECIPE_REWARD.matcher(source.stripTrailing());
			if (recipe.matches()) {
				int nameStart = recipe.start(1);
				while (nameStart < recipe.end(1) && Character.isWhitespace(source.charAt(nameStart))) nameStart++;
				Component label = ManualTextFormatting.slice(original, recipe.start(3), recipe.end(3));
				Component subject = ManualTextFormatting.slice(original, nameStart, recipe.end(1));
				return Component.empty()
					.append(ManualTextFormatting.slice(original, 0, nameStart))
					.append(Component.literal(translation.substring(0, recipeColon + 1)).withStyle(firstStyleOf(label)))
					.append(ManualTextFormatting.slice(original, recipe.start(2), recipe.end(2)))
					.append(replaceStyledText(subject, translation.substring(recipeColon + 2)))
				;
			}
		}
		// В кнопке SkyBlock Menu скобки сохраняют свой стиль, текст до и внутри скобок переводится отдельно.
		if (TranslationManager.normalize(original.getString()).equals("skyblock menu (click)")) {
			String source = original.getString();
			int open = source.lastIndexOf('(');
			int close = source.lastIndexOf(')');
			int targetOpen = translation.lastIndexOf('(');
			int targetClose = translation.lastIndexOf(')');
			// Applies only when the translation ends with ")" and has "(" after index 0. Otherwise
			// normal alignment handles the button text.
			if (targetOpen > 0 && targetClose == translation.length() - 1 && targetClose > targetOpen) {
				return Component.empty()
					.append(replaceStyledText(ManualTextFormatting.slice(original, 0, open), translation.substring(0, targetOpen)))
					.append(ManualTextFormatting.slice(original, open, open + 1))
					.append(replaceStyledText(ManualTextFormatting.slice(original, open + 1, close), translation.substring(targetOpen + 1, targetClose)))
					.append(ManualTextFormatting.slice(original, close, source.length()));
			}
		}
		List<Component> replacements = buildFragments(decoratedParts, translation, original.getStyle());
		// A single fragment is returned as it is, and several are grouped under an empty parent
		// component.
		if (replacements.size() == 1) return replacements.get(0);
		MutableComponent result = Component.empty();
		for (Component replacement : replacements) result.append(replacement);
		return result;
	}

	/**
	 * "+5 Strength" translated to "+5 …" gets its '+' from the source, so the sign keeps the
	 * original colour even when parsing restyled it.
	 */
	private static Component keepSignedPrefix(Component original, Component translated) {
		// Знак «+» перед числом сохраняет исходный стиль.
		Component rendered = StyledTextLayout.rendered(original);
		String source = rendered.getString();
		String target = translated.getString();
		if (source.startsWith("+") && target.startsWith("+")
			&& source.length() > 1 && Character.isDigit(source.charAt(1))) {
			return Component.empty()
				.append(ManualTextFormatting.slice(rendered, 0, 1))
				.append(ManualTextFormatting.slice(translated, 1, target.length()));
		}
		return translated;
	}

	private static Component translateStyledFragments(Component original, String itemName, TranslationManager manager) {
		return translateStyledTree(original, itemName, manager);
	}

	/** Переводит текстовые фрагменты дерева компонента по отдельности, не трогая встроенную графику. */
	private static Component translateStyledTree(Component original, String itemName, TranslationManager manager) {
		if (original == null) return null;
		// A copy of this node without children. The children are appended below, translated or
		// not.
		MutableComponent result = MutableComponent.create(original.getContents()).withStyle(original.getStyle());
		boolean changed = false;
		boolean graphical = ManualTextFormatting.isInlineGraphic(original);
		if (!graphical && original.getContents() instanceof PlainTextContents plainText) {
			String text = plainText.text();
			String translated = manager.translateFragment(itemName, text);
			if (translated != null && !translated.isBlank() && (!TranslationManager.sameText(text, translated) || ManualTextFormatting.hasCodes(translated))) {
				result = formatTranslated(translated, text, original.getStyle());
				changed = true;
			}
		} else if (!graphical && original.getSiblings().isEmpty()) {
			String text = original.getString();
			String translated = manager.translateFragment(itemName, text);
			if (translated != null && !translated.isBlank() && (!TranslationManager.sameText(text, translated) || ManualTextFormatting.hasCodes(translated))) {
				result = formatTranslated(translated, text, original.getStyle());
				changed = true;
			}
		}
		for (Component sibling : original.getSiblings()) {
			Component translatedSibling = translateStyledTree(sibling, itemName, manager);
			result.append(translatedSibling);
			changed |= translatedSibling != sibling;
		}
		return changed ? result : original;
	}

	/**
	 * Text without codes is parsed in the source style. Coded text is wrapped in an empty parent
	 * that carries the source style.
	 */
	private static MutableComponent formatTranslated(String text, String source, Style original) {
		if (!ManualTextFormatting.hasCodes(text)) return ManualTextFormatting.parse(text, original);
		return Component.empty()
			.withStyle(original)
			.append(parseLoreOrPlain(text, source, original))
		;
	}

	private static MutableComponent parseLoreOrPlain(String text, String source, Style original) {
		if (ManualTextFormatting.hasSourceReset(text)) {
			return ManualTextFormatting.parseSource(text, Component.literal(source).withStyle(original));
		}
		// Строки способностей разбираются обычным парсером, остальные — как описание предмета.
		return isAbilityLine(source) ? ManualTextFormatting.parse(text, original)
			: ManualTextFormatting.parseLore(text, original);
	}

	private static boolean isAbilityLine(String source) {
		String normalized = TranslationManager.normalize(source);
		return normalized.startsWith("ability:")
			|| normalized.startsWith("item ability:")
			|| normalized.startsWith("spirit ability:");
	}

	/**
	 * A single run without icons gets the whole translation in its style. Otherwise leading icons
	 * are split off, or styles are aligned character by character.
	 */
	private static List<Component> buildFragments(List<StyledText> parts, String translation, Style fallback) {
		List<Component> result = new ArrayList<>();
		if (translation == null || translation.isEmpty()) return result;
		if (parts.size() == 1 && countVisible(parts.getFirst().text) == parts.getFirst().text.length()) {
			return List.of(Component.literal(translation).withStyle(parts.getFirst().style));
		}
		List<Component> caption = splitCaption(parts, translation);
		if (caption != null) return caption;
		return alignTranslation(parts, translation, fallback);
	}

	/**
	 * Applies only when the translation has no icons. Leading icon and whitespace runs are copied,
	 * and the translation is fitted to the caption after them. Returns null when no icon was found
	 * or no caption text remains.
	 */
	private static List<Component> splitCaption(List<StyledText> parts, String translation) {
		// Ведущие значки сохраняются как есть, перевод без значков накладывается на текст после них.
		if (!stripIcons(translation).equals(translation)) return null;
		List<Component> prefix = new ArrayList<>();
		List<StyledText> caption = new ArrayList<>();
		boolean hasIcon = false;
		boolean leading = true;
		for (StyledText part : parts) {
			if (!leading) {
				caption.add(part);
				continue;
			}
			int end = 0;
			while (end < part.text.length()) {
				char value = part.text.charAt(end);
				if (!isHypixelIcon(value) && !Character.isWhitespace(value)) break;
				hasIcon |= isHypixelIcon(value);
				end++;
			}
			if (end > 0) prefix.add(Component.literal(part.text.substring(0, end)).withStyle(part.style));
			if (end < part.text.length()) {
				caption.add(new StyledText(part.text.substring(end), part.style));
				leading = false;
			}
		}
		if (!hasIcon || caption.isEmpty()) return null;
		prefix.addAll(buildFragments(caption, translation, caption.getFirst().style));
		return prefix;
	}

	/**
	 * Each source character gets its style. Tokens matched between source and translation serve as
	 * anchors, and the gaps between them are mapped through boundaries. Out-of-order anchors fall
	 * back to parseSource.
	 */
	private static List<Component> alignTranslation(List<StyledText> parts, String translation, Style fallback) {
		StringBuilder sourceBuilder = new StringBuilder();
		List<Style> sourceStyles = new ArrayList<>();
		for (StyledText part : parts) {
			sourceBuilder.append(part.text);
			for (int i = 0; i < part.text.length(); i++) sourceStyles.add(part.style);
		}
		String source = sourceBuilder.toString();
		if (source.isEmpty()) return List.of(Component.literal(translation).withStyle(fallback));
		if (countVisible(source) != source.length()) translation = TranslationManager.preserveInlineIcons(source, translation);
		List<ManualTextFormatting.TokenMatch> anchors = ManualTextFormatting.matchStyleTokens(source, translation);
		// Значки Hypixel на совпавших позициях берутся из исходной строки.
		StringBuilder restoredTranslation = null;
		// An icon at an anchor's source position replaces the differing translated character, so
		// icons keep their original glyph.
		for (var token : anchors) {
			char original = source.charAt(token.sourceStart());
			if (isHypixelIcon(original) && original != translation.charAt(token.targetStart())) {
				if (restoredTranslation == null) restoredTranslation = new StringBuilder(translation);
				restoredTranslation.setCharAt(token.targetStart(), original);
			}
		}
		if (restoredTranslation != null) translation = restoredTranslation.toString();
		List<StyleBoundary> boundaries = new ArrayList<>();
		int from = 0;
		int to = 0;
		for (ManualTextFormatting.TokenMatch anchor : anchors) {
			if (anchor.sourceStart() < from) {
				MutableComponent original = Component.empty();
				for (StyledText part : parts) original.append(Component.literal(part.text).withStyle(part.style));
				return List.of(ManualTextFormatting.parseSource(translation, original));
			}
			addBoundaries(boundaries, source, from, anchor.sourceStart(), translation, to, anchor.targetStart());
			from = anchor.sourceEnd();
			to = anchor.targetEnd();
		}
		addBoundaries(boundaries, source, from, source.length(), translation, to, translation.length());
		List<Component> result = new ArrayList<>();
		StringBuilder currentText = new StringBuilder();
		Style currentStyle = null;
		int translationIndex = 0;
		while (translationIndex < translation.length()) {
			int next = translationIndex + 1;
			// Подряд идущие кириллические символы получают один стиль.
			if (Character.UnicodeScript.of(translation.charAt(translationIndex))
				== Character.UnicodeScript.CYRILLIC) {
				while (next < translation.length() && Character.UnicodeScript.of(translation.charAt(next))
					== Character.UnicodeScript.CYRILLIC) {
					next++;
				}
			}
			// A whole Cyrillic run takes one style, read at its midpoint. A run over indices 4 to
			// 10 is styled from index 7.
			Style style = styleForIndex((translationIndex + next) / 2, sourceStyles, boundaries, anchors);
			if (style == null) style = fallback;
			if (currentStyle != null && !currentStyle.equals(style)) {
				result.add(Component.literal(currentText.toString()).withStyle(currentStyle));
				currentText.setLength(0);
			}
			currentStyle = style;
			currentText.append(translation, translationIndex, next);
			translationIndex = next;
		}
		if (!currentText.isEmpty()) result.add(Component.literal(currentText.toString()).withStyle(currentStyle == null ? fallback : currentStyle));
		return result;
	}

	/**
	 * Maps a source gap onto a translation gap. Leading whitespace is paired, trailing whitespace
	 * is trimmed, and words are paired only when both sides have the same word count. With two
	 * words on each side the second word takes the style of the second source word.
	 */
	private static void addBoundaries(List<StyleBoundary> boundaries, String source, int sourcePos, int sourceEnd, String target, int targetPos, int targetEnd) {
		boundaries.add(new StyleBoundary(targetPos, sourcePos));
		while (sourcePos < sourceEnd && targetPos < targetEnd
			&& Character.isWhitespace(source.charAt(sourcePos))
			&& Character.isWhitespace(target.charAt(targetPos))) {
			targetPos++;
			boundaries.add(new StyleBoundary(targetPos, ++sourcePos));
		}
		int originalEnd = sourceEnd;
		int translatedEnd = targetEnd;
		while (sourceEnd > sourcePos && targetEnd > targetPos
			&& Character.isWhitespace(source.charAt(sourceEnd - 1))
			&& Character.isWhitespace(target.charAt(targetEnd - 1))) {
			sourceEnd--;
			targetEnd--;
		}
		var wordStart = boundaries.size();
		while (sourcePos < sourceEnd && targetPos < targetEnd) {
			while (sourcePos < sourceEnd && !Character.isWhitespace(source.charAt(sourcePos))) sourcePos++;
			while (targetPos < targetEnd && !Character.isWhitespace(target.charAt(targetPos))) targetPos++;
			if (sourcePos == sourceEnd || targetPos == targetEnd) break;
			boundaries.add(new StyleBoundary(targetPos, sourcePos));
			while (sourcePos < sourceEnd && Character.isWhitespace(source.charAt(sourcePos))) sourcePos++;
			while (targetPos < targetEnd && Character.isWhitespace(target.charAt(targetPos))) targetPos++;
			boundaries.add(new StyleBoundary(targetPos, sourcePos));
		}
		// Границы по словам остаются, только если число слов в исходнике и переводе совпало.
		if (sourcePos != sourceEnd || targetPos != targetEnd) {
			boundaries.subList(wordStart, boundaries.size()).clear();
		}
		boundaries.add(new StyleBoundary(targetEnd, sourceEnd));
		if (targetEnd != translatedEnd) boundaries.add(new StyleBoundary(translatedEnd, originalEnd));
	}

	/**
	 * Inside an anchor, the source character at the same offset is used, capped at the anchor's
	 * last character. Elsewhere the source position is interpolated between the boundaries on each
	 * side: with boundaries (0,0) and (10,20), index 5 maps to 10.
	 */
	private static Style styleForIndex(int translationIndex, List<Style> sourceStyles, List<StyleBoundary> boundaries, List<ManualTextFormatting.TokenMatch> anchors) {
		// Совпавшие токены берут стиль соответствующих символов исходника.
		for (var anchor : anchors) {
			if (translationIndex >= anchor.targetStart() && translationIndex < anchor.targetEnd()) {
				return styleAt(sourceStyles, anchor.sourceStart()
					+ Math.min(translationIndex - anchor.targetStart(), anchor.sourceEnd() - anchor.sourceStart() - 1));
			}
		}
		// The list always has at least one entry, because addBoundaries adds an entry before its
		// loops.
		StyleBoundary left = boundaries.get(0);
		StyleBoundary right = boundaries.get(boundaries.size() - 1);
		for (int i = 1; i < boundaries.size(); i++) {
			StyleBoundary candidate = boundaries.get(i);
			if (candidate.translation > translationIndex) {
				right = candidate;
				break;
			}
			left = candidate;
		}
		int sourceIndex;
		if (right.translation <= left.translation) {
			sourceIndex = left.source;
		} else {
			double fraction = (translationIndex - left.translation) / (double) (right.translation - left.translation);
			sourceIndex = left.source + (int) Math.floor(fraction * (right.source - left.source));
		}
		return styleAt(sourceStyles, sourceIndex);
	}

	/**
	 * Clamps the index into range and returns Style.EMPTY for an empty list.
	 */
	private static Style styleAt(List<Style> styles, int index) {
		if (styles.isEmpty()) return Style.EMPTY;
		int safeIndex = Math.max(0, Math.min(styles.size() - 1, index));
		return styles.get(safeIndex);
	}

	/**
	 * Counts non-icon characters. A count lower than the length means the text contains icons.
	 */
	private static int countVisible(String text) {
		if (text == null || text.isEmpty()) return 0;
		int result = 0;
		for (int i = 0; i < text.length(); i++) if (!isHypixelIcon(text.charAt(i))) result++;
		return result;
	}

	private static String stripIcons(String text) {
		if (text == null || text.isEmpty()) return "";
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char value = text.charAt(i);
			if (!isHypixelIcon(value)) result.append(value);
		}
		return result.toString();
	}

	/**
	 * One run of text visited with its resolved style.
	 */
	private static final class StyledText {
		private final String text;
		private final Style style;

		private StyledText(String text, Style style) {
			this.text = text;
			this.style = style;
		}
	}

	/**
	 * Pairs a translation position with a source position for interpolation.
	 */
	private static final class StyleBoundary {
		private final int translation;
		private final int source;

		private StyleBoundary(int translation, int source) {
			this.translation = translation;
			this.source = source;
		}
	}

	/**
	 * Flattens the component into styled runs, dropping empty strings. Returning Optional.empty
	 * keeps the visit going to the end.
	 */
	private static List<StyledText> collectStyledText(Component component) {
		List<StyledText> result = new ArrayList<>();
		component.visit((style, text) -> {
			if (text != null && !text.isEmpty()) {
				result.add(new StyledText(text, style));
			}
			return Optional.empty();
		}, Style.EMPTY);
		return result;
	}
}
