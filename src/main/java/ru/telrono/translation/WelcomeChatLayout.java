/*
 * Recognizes the English island welcome message and its Russian translation, line by line or as
 * one paragraph. The chat layout uses these checks to treat such lines as centred.
 */
package ru.telrono.translation;

import java.util.Set;

public final class WelcomeChatLayout {
	private static final Set<String> TRANSLATED_LINES = Set.of(
		"Это ваш остров! В SkyBlock вас ждут",
		"новые земли, тайны",
		"и знакомства. Собирайте ресурсы,",
		"создавайте предметы и выполняйте",
		"задания, чтобы развиваться.",
		"Приятной игры!",
		"Это ваш остров! В SkyBlock вас ждут новые земли, тайны и знакомства. Собирайте ресурсы, создавайте предметы и выполняйте задания, чтобы развиваться."
	);
	/**
	 * Each wrapped line and the full joined paragraph are both listed, so the message matches
	 * whether or not it arrives split.
	 */
	private static final Set<String> LINES = Set.of(
		">>> CLICK HERE to claim them! <<<",
		"This is your island! The SkyBlock universe has",
		"many lands to discover, secrets to uncover,",
		"and people to meet. Collect resources, craft",
		"items, and complete objectives to advance",
		"your way through SkyBlock.",
		"Have fun!",
		"This is your island! The SkyBlock universe has many lands to discover, secrets to uncover, and people to meet. Collect resources, craft items, and complete objectives to advance your way through SkyBlock."
	);

	public static boolean matches(String original) {
		String plain = original.replaceAll("(?i)§[0-9a-fk-or]", "").strip();
		// Player names of one to sixteen letters, digits or underscores are accepted.
		return LINES.contains(plain) || plain.matches("Welcome to SkyBlock, [A-Za-z0-9_]{1,16}!");
	}

	public static boolean matchesTranslated(String text) {
		// Only surrounding whitespace is removed here; formatting codes are expected to be
		// stripped by the caller.
		String plain = text.strip();
		return plain.matches("Добро пожаловать в SkyBlock, [A-Za-z0-9_]{1,16}!")
			|| TRANSLATED_LINES.contains(plain);
	}
}
