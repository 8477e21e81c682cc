/*
 * Decides which system chat messages are re-laid out after translation, and how each translated
 * line is placed. prepare splits a message's rendered text into lines and returns a Plan only when
 * some line is a known welcome or bestiary notice or starts with at least four spaces. The Plan
 * keeps the source lines so each translated line can be paired by index with its source line.
 * Translated lines whose source looks centred are centred again. Other lines are wrapped to the
 * chat width. If the translated text has a different number of lines than the source, the pairing
 * is dropped.
 */
package ru.telrono.translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class SystemChatLayout {
	private SystemChatLayout() {}

	/**
	 * Matches a plus sign, a number, then a chance, coins, Magic Find or Strength with a
	 * private-use code point, or SkyBlock XP suffix, for example "+25% chance for extra XP orbs".
	 */
	private static final Pattern BESTIARY_REWARD = Pattern.compile("\\+[0-9][0-9,.]*(?:% chance for extra XP orbs|% .+ coins| .+ [\\uE000-\\uF8FF] (?:Magic Find|Strength)| SkyBlock XP)");
	/**
	 * Matches a mob name of letters, spaces, apostrophes or hyphens followed by a Roman or decimal
	 * level, optionally with an arrow to the next level, such as "Zombie IV ➡ V".
	 */
	private static final Pattern MOB_LEVEL = Pattern.compile("[\\p{L}][\\p{L} '\\-]+ (?:[IVXLCDM]+|[0-9]+)(?: ➡ (?:[IVXLCDM]+|[0-9]+))?");

	/**
	 * The source lines are kept in order and indexed by the same position as the translated lines.
	 */
	public record Plan(List<Component> sourceLines) {
		public Component alignLogicalLines(Component translated, StringSplitter splitter, int width) {
			List<Component> target = splitOnNewlines(StyledTextLayout.rendered(translated));
			// Line counts must agree, or source line i would judge the centring of an unrelated
			// translated line, so the text is returned untouched.
			if (target.size() != sourceLines.size()) return translated;
			MutableComponent result = Component.empty();
			for (int i = 0; i < target.size(); i++) {
				Component line = target.get(i);
				if (isCentered(sourceLines.get(i), splitter, width) && !StyledTextLayout.hasVisibleWhitespace(line) && !line.getString().isBlank()) {
					line = StyledTextLayout.trim(line);
					// The trimmed line is centred only if it fits within width minus two (at least
					// one); longer lines stay as translated rather than being cut to centred's
					// first line.
					if (splitter.stringWidth(line) <= Math.max(1, width - 2)) {
						line = StyledTextLayout.centered(line, splitter, width).getFirst();
					}
				}
				if (i > 0) result.append("\n");
				result.append(line);
			}
			return result;
		}

		public List<Component> layout(Component translated, StringSplitter splitter, int width) {
			List<Component> target = splitOnNewlines(StyledTextLayout.rendered(translated));
			// When the counts differ, the whole translation is simply wrapped, so no line is
			// centred.
			if (target.size() != sourceLines.size()) return wrapLines(translated, splitter, width);
			List<Component> output = new ArrayList<>();
			for (int i = 0; i < target.size(); i++) {
				Component source = sourceLines.get(i);
				Component line = target.get(i);
				if (isCentered(source, splitter, width) && !StyledTextLayout.hasVisibleWhitespace(line) && !line.getString().isBlank()) {
					output.addAll(StyledTextLayout.centered(line, splitter, width));
				} else {
					output.addAll(wrapLines(line, splitter, width));
				}
			}
			return output;
		}
	}

	/**
	 * Returns null when the message is ineligible, has opaque contents or inline graphics, or has
	 * no candidate line; callers then leave the message's layout alone.
	 */
	public static Plan prepare(Component original) {
		if (!SystemChatTranslator.isEligible(original.getString())
			|| MenuTranslations.hasOpaqueContents(original)
			|| ManualTextFormatting.hasInlineGraphics(original))
			return null;
		List<Component> source = splitOnNewlines(StyledTextLayout.rendered(original));
		boolean candidate = source.stream().anyMatch(line -> {
			String text = line.getString();
			return !text.isBlank()
				&& (WelcomeChatLayout.matches(text) || isBestiaryLine(text) || countLeadingSpaces(text) >= 4);
		});
		return candidate ? new Plan(List.copyOf(source)) : null;
	}

	private static boolean isBestiaryLine(String raw) {
		String text = plainText(raw);
		// Leading spaces are counted on the raw string because plainText strips them; translated
		// notices also count, so an already translated source line is still treated as centred.
		return translatedNotice(text)
			|| isCollectionNotice(text)
			|| text.equals(">>> CLICK HERE to claim them! <<<")
			|| text.equals(">>> CLICK HERE to pick it up! <<<")
			|| text.equals(">>> CLICK HERE to pick them up! <<<")
			|| text.matches("You have [0-9,]+ pending Bestiary Milestones to be claimed!")
			|| text.equals("BESTIARY") || text.equals("REWARDS")
			|| (countLeadingSpaces(raw) >= 2 && text.matches(".+ (?:Recipes?|Trade)"))
			|| (countLeadingSpaces(raw) >= 2 && (BESTIARY_REWARD.matcher(text).matches() || MOB_LEVEL.matcher(text).matches()));
	}

	/**
	 * Formatting codes are stripped first, so coloured Russian notices compare equal to these
	 * plain strings.
	 */
	public static boolean translatedNotice(String text) {
		text = plainText(text);
		return WelcomeChatLayout.matchesTranslated(text)
			|| isCollectionNotice(text)
			|| text.equals("НАГРАДЫ")
			|| text.equals(">>> Нажмите, чтобы забрать награды! <<<")
			|| text.equals("»» НАЖМИ СЮДА, чтобы забрать их! ««")
			|| text.equals(">>> НАЖМИТЕ СЮДА, чтобы забрать предмет! <<<")
			|| text.equals(">>> НАЖМИТЕ СЮДА, чтобы забрать их! <<<")
			|| text.matches("Доступно наград за рубежи бестиария: [0-9,]+!")
			|| text.matches("Вас ждут [0-9,]+ наград Бестиария!");
	}

	private static boolean isCollectionNotice(String text) {
		return text.startsWith("COLLECTION LEVEL UP ")
			|| text.equals("COLLECTION LEVEL UP")
			|| text.startsWith("НОВЫЙ УРОВЕНЬ КОЛЛЕКЦИИ ")
			|| text.equals("НОВЫЙ УРОВЕНЬ КОЛЛЕКЦИИ")
			|| text.startsWith("COLLECTION UNLOCKED ")
			|| text.startsWith("ОТКРЫТА КОЛЛЕКЦИЯ: ")
			|| text.matches("(?:CO-OP|КООП) » (?:Unlocked while you were offline|You unlocked the tier|Unlocked by .+|Открыто, пока вас не было в игре|Вы открыли этот уровень|Открыл игрок .+)")
			|| text.matches("(?:Рецепт|Рецепты|Обмен): .+")
			|| text.matches("\\+[0-9][0-9,.]* (?:Accessory Bag Slots|ячеек в сумке аксессуаров|SkyBlock XP|опыта SkyBlock)");
	}

	private static String plainText(String text) {
		return ChatFormatting.stripFormatting(text).strip();
	}

	private static boolean isCentered(Component original, StringSplitter splitter, int width) {
		if (StyledTextLayout.hasVisibleWhitespace(original)) return false;
		String text = original.getString();
		// Known notices are treated as centred without measuring.
		if (WelcomeChatLayout.matches(text) || isBestiaryLine(text)) return true;
		int spaces = countLeadingSpaces(text);
		if (spaces < 4 || text.isBlank()) return false;
		// The text's midpoint must sit within one space of a centre column
		float left = splitter.stringWidth(ManualTextFormatting.slice(original, 0, spaces));
		float body = splitter.stringWidth(StyledTextLayout.trim(original));
		float center = left + body / 2;
		float tolerance = Math.max(1, splitter.stringWidth(Component.literal(" ")));
		return Math.abs(center - 160) <= tolerance || Math.abs(center - width / 2.0F) <= tolerance;
	}

	private static int countLeadingSpaces(String text) {
		int index;
		// Only the ASCII space is counted; tabs or other whitespace end the run.
		for (index = 0; index < text.length() && text.charAt(index) == ' '; index++) {}
		return index;
	}

	private static List<Component> splitOnNewlines(Component source) {
		List<Component> result = new ArrayList<>();
		String text = source.getString();
		int start = 0;
		// The loop runs to text.length() so that the last segment is emitted. Empty text gives one
		// empty slice, and a trailing newline gives a final empty slice, which keeps the line
		// count equal to newlines plus one.
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				result.add(ManualTextFormatting.slice(source, start, i));
				start = i + 1;
			}
		}
		return result;
	}

	private static List<Component> wrapLines(Component source, StringSplitter splitter, int width) {
		List<Component> result = new ArrayList<>();
		for (FormattedText line : splitter.splitLines(source, Math.max(1, width), Style.EMPTY)) {
			MutableComponent output = Component.empty();
			line.visit((style, value) -> {
				output.append(Component.literal(value).withStyle(style));
				return Optional.empty();
			}, Style.EMPTY);
			result.add(output);
		}
		// An empty split still yields one empty line, so each source line contributes at least one
		// output line.
		return result.isEmpty() ? List.of(Component.empty()) : result;
	}
}
