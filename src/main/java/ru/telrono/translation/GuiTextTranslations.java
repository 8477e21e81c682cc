/*
 * Translates GUI components and plain strings. Each is matched against a verified bazaar title,
 * then the menu tables, then the bazaar path, and finally the general translator. Component
 * results go into a shared `ComponentListCache` keyed by manager and menu state. String results go
 * into an access-ordered map that is cleared whenever the manager or its revision changes.
 * `string` is synchronized because that map and the static manager and revision fields are shared
 * mutable state. Both methods report elapsed time to the profiler in a finally block, including on
 * early returns.
 */
package ru.telrono.translation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

import ru.telrono.TranslationProfiler;

public final class GuiTextTranslations {
    /**
     * The key includes `menuOpen` because the same text is looked up in menu tables only while a
     * menu is open.
     */
    private record TextKey(boolean menuOpen, String text) {}

    private static final ComponentListCache components = new ComponentListCache(256);
    /**
     * Matches the leading run of formatting codes, for example "§6§l" in "§6§lBazaar", so it can
     * be put back in front of a translated title.
     */
    private static final Pattern PREFIX = Pattern.compile("^(?:§[0-9a-fk-ors])+", Pattern.CASE_INSENSITIVE);
    /**
     * Access order makes iteration start at the least recently used entry, which is the one
     * evicted below.
     */
    private static final Map<TextKey, String> strings = new LinkedHashMap<>(64, 0.75f, true);
    private static TranslationManager stringManager;
    /**
     * Together with a null `stringManager`, this makes the first call reset the cache.
     */
    private static long revision = -1;
    private GuiTextTranslations() {}

    public static Component component(
            Component original,
            TranslationManager manager,
            boolean menuOpen
    ) {
        if (original == null || manager == null) return original;
        long started = TranslationProfiler.begin();
        try {
            String verifiedTitle = menuOpen ? manager.verifiedBazaarTitle(original) : null;
            // A verified title bypasses the cache and is used only when the original has no opaque
            // contents or inline graphics.
            if (verifiedTitle != null
                    && !MenuTranslations.hasOpaqueContents(original)
                    && !ManualTextFormatting.hasInlineGraphics(original))
                return ManualTextFormatting.parseSource(verifiedTitle, original);
            Component cached = components.getComponent(manager, menuOpen, original);
            if (cached != null) return cached;
            // Outside menus the original passes straight through to the general translator below.
            Component translated = menuOpen ? manager.getMenus().component(original, true) : original;
            // An identity comparison is used here: the menu tables signal "no match" by returning
            // the same instance.
            if (translated == original && menuOpen
                    && !MenuTranslations.hasOpaqueContents(original)
                    && !ManualTextFormatting.hasInlineGraphics(original)) {
                String bazaar = manager.getMenus().bazaarPath(original.getString(), manager);
                if (bazaar != null) translated = ManualTextFormatting.parseSource(bazaar, original);
            }
            if (translated == original) translated = manager.translateComponent(original);
            // The result is stored even when it is the original, so untranslated text is also
            // answered from the cache next time.
            components.put(manager, menuOpen, List.of(original), List.of(translated));
            return translated;
        } finally {
            TranslationProfiler.end(TranslationProfiler.Area.GUI_COMPONENT, started);
        }
    }

    public static synchronized String string(
            String original,
            TranslationManager manager,
            boolean menuOpen
    ) {
        if (original == null || original.isBlank() || manager == null) return original;
        long started = TranslationProfiler.begin();
        try {
            String verifiedTitle = menuOpen ? manager.verifiedBazaarTitle(original) : null;
            if (verifiedTitle != null) {
                Matcher matcher = PREFIX.matcher(original);
                // For example, original "§6Bazaar" with verified title T gives "§6T".
                String translated = matcher.find() ? matcher.group() + verifiedTitle : verifiedTitle;
                return ManualTextFormatting.hasSourceReset(translated)
                        ? ManualTextFormatting.sourceLegacy(translated, original)
                        : translated;
            }
            // A different manager or a reloaded dictionary would make the cached strings stale.
            if (stringManager != manager || revision != manager.getRevision()) {
                strings.clear();
                stringManager = manager;
                revision = manager.getRevision();
            }
            var key = new TextKey(menuOpen, original);
            String cached = strings.get(key);
            // Stored values are never null, so null means a cache miss.
            if (cached != null) return cached;
            // The colour prefix is added only to menu or bazaar results; the general translator's
            // output is used as is.
            String translated = menuOpen ? manager.getMenus().title(original) : null;
            if (translated == null && menuOpen)
                translated = manager.getMenus().bazaarPath(original, manager);
            if (translated != null) {
                Matcher matcher = PREFIX.matcher(original);
                if (matcher.find()) translated = matcher.group() + translated;
            } else {
                translated = manager.translate(original);
            }
            // A null or blank translation falls back to the original; a source reset is rebuilt
            // from the original's formatting.
            String result = translated == null || translated.isBlank()
                    ? original
                    : ManualTextFormatting.hasSourceReset(translated)
                    ? ManualTextFormatting.sourceLegacy(translated, original)
                    : translated;
            // Very long texts are not cached, which bounds memory per entry.
            if (original.length() <= 16384 && result.length() <= 16384) {
                strings.put(key, result);
                // Evicts the least recently used entry once the size passes 512, so the map never
                // holds more than 512 entries after a put.
                if (strings.size() > 512) strings.remove(strings.keySet().iterator().next());
            }
            return result;
        } finally {
            TranslationProfiler.end(TranslationProfiler.Area.GUI_STRING, started);
        }
    }
}
