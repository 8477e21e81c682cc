/*
 * Adds a lowercase translated alias to a tooltip so that a search can match it in either language.
 * The constructor normalizes the term pairs and compiles them into one alternation pattern.
 * searchableText then appends the rewritten text, caching results per input string.
 */
package ru.telrono.translation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class TooltipSearchIndex {
	private static final Pattern COLORS = Pattern.compile("(?i)§[0-9a-fk-ors]");
	private static final Pattern SPACE = Pattern.compile("\\s+");
	private static final int CACHE_LIMIT = 512;

	private final Map<String, String> terms;
	private final Pattern phrases;
	private final Map<String, String> cache = new ConcurrentHashMap<>();

	public TooltipSearchIndex(Map<String, String> translations) {
		HashMap<String, String> normalized = new HashMap<>();
		translations.forEach((source, target) -> {
			// Keys starting with an underscore are skipped. After normalizing, blank sides and
			// pairs whose two sides are equal are dropped; duplicate normalized keys keep
			// whichever pair the map visits last.
			if (source == null || target == null || source.startsWith("_")) return;
			String key = normalize(source);
			String value = normalize(target);
			if (!key.isBlank() && !value.isBlank() && !key.equals(value)) normalized.put(key, value);
		});
		terms = Map.copyOf(normalized);
		// Sorting longest first makes the alternation prefer "iron sword" over "iron" at the same
		// position. The lookarounds stop a term from matching inside a longer word.
		String alternatives = terms.keySet().stream()
			.sorted(Comparator.comparingInt(String::length).reversed().thenComparing(Comparator.naturalOrder()))
			.map(Pattern::quote)
			.collect(Collectors.joining("|"));
		phrases = alternatives.isEmpty() ? null : Pattern.compile("(?<![\\p{L}\\p{N}_])(?:" + alternatives + ")(?![\\p{L}\\p{N}_])");
	}

	public String searchableText(String original) {
		if (original == null || original.isBlank() || original.length() > 16_384 || phrases == null) return original;
		String alias = cache.get(original);
		if (alias == null) {
			alias = buildAlias(original);
			synchronized (cache) {
				// The cache has no eviction; once it holds 512 entries, new inputs are recomputed
				// on every call. The lock makes the size check and insert atomic among writers.
				if (cache.size() < CACHE_LIMIT) cache.putIfAbsent(original, alias);
			}
		}
		return alias.isEmpty() ? original : original + "\n" + alias;
	}

	private String buildAlias(String original) {
		String plain = COLORS.matcher(original).replaceAll("").toLowerCase(Locale.ROOT);
		StringBuilder translated = new StringBuilder();
		boolean changed = false;
		// The limit of -1 keeps trailing empty lines, so the alias has the same number of lines as
		// the original.
		for (String line : plain.split("\\R", -1)) {
			Matcher matcher = phrases.matcher(normalize(line));
			StringBuilder output = new StringBuilder();
			while (matcher.find()) {
				changed = true;
				// The matched text is exactly one quoted key, because lines are normalized the
				// same way as keys, so the lookup always finds it.
				matcher.appendReplacement(output, Matcher.quoteReplacement(terms.get(matcher.group())));
			}
			matcher.appendTail(output);
			if (!translated.isEmpty()) translated.append('\n');
			translated.append(output);
		}
		if (!changed) return "";
		String alias = translated.toString();
		// A copy with ё replaced by е is added so that searches typed with either letter match.
		String withoutYo = alias.replace('ё', 'е');
		return alias.equals(withoutYo) ? alias : alias + "\n" + withoutYo;
	}

	private static String normalize(String value) {
		return SPACE.matcher(COLORS.matcher(value).replaceAll("")).replaceAll(" ").strip().toLowerCase(Locale.ROOT);
	}
}
