/*
 * Checks CurseForge for a newer release of the mod and posts a clickable chat notice about it.
 * register hooks the connection events and the client tick. Joining a Hypixel server resets the
 * Session and starts check, which fetches on a daemon thread and stores a Result with a timestamp
 * that the tick handler and later checks read. Session allows the notice once per connection, and
 * its generation counter drops replies from checks started on an earlier connection. A small JSON
 * settings file holds the on/off flag.
 */
package ru.telrono.update;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import ru.telrono.ClientUi;
import ru.telrono.JoinNotice;

public final class UpdateNotice {
	private final String installed, minecraft; private final Path settings;
	/**
	 * Guards against running two fetch threads at once.
	 */
	private final AtomicBoolean checking = new AtomicBoolean();
	private volatile boolean enabled = true;
	/**
	 * Written by the worker thread and read on the client thread, so both are volatile.
	 */
	private volatile Result cached; private volatile long checkedAt;
	private final Session session = new Session();

	/**
	 * available false means the fetch failed; true with an empty release means nothing newer was
	 * found.
	 */
	public record Result(Optional<CurseForgeUpdates.Release> release, boolean available) {}

	public UpdateNotice(String installed, String minecraft, Path settings) {
		this.installed = installed; this.minecraft = minecraft; this.settings = settings;
		// A missing file keeps the default of true, while an oversized, unreadable or malformed
		// file turns checks off.
		if (Files.isRegularFile(settings)) try {
			if (Files.size(settings) <= 4_096) enabled = JsonParser.parseString(Files.readString(settings)).getAsJsonObject()
				.get("enabled").getAsBoolean();
			else enabled = false;
		} catch (Exception e) {
			enabled = false;
			System.err.println("[SkyRus] Cannot read update-check.json; update checks disabled.");
		}
	}

	public void register() {
		ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
			ServerData server = c.getCurrentServer(); session.join(server == null ? null : server.ip);
			// No reply consumer is passed, so nothing is printed here; the tick handler shows the
			// notice once the result arrives.
			if (session.hypixel() && enabled) check(c, null);
		});
		ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> session.disconnect());
		ClientTickEvents.END_CLIENT_TICK.register(c -> {
			Result r = cached;
			// The cache is read into a local once per tick, so Session.tick and message see the
			// same Result.
			if (session.tick(c.player != null && c.level != null, enabled, r))
				ClientUi.chat(c).addClientSystemMessage(message(r.release().orElseThrow(), false));
		});
	}

	public boolean enabled() { return enabled; }

	/** Persists the local preference. */
	public void setEnabled(boolean value) throws IOException {
		Files.createDirectories(settings.toAbsolutePath().getParent());
		// The flag changes only after the write succeeds, so a failed write leaves the old value
		// in memory.
		Files.writeString(settings, "{\n  \"enabled\": " + value + "\n}\n"); enabled = value;
	}

	public void check(Minecraft client, Consumer<Component> reply) {
		if (!enabled) { if (reply != null) reply.accept(status("Проверка обновлений выключена. Включить: /ht update on")); return; }
		// Successful results are reused for 6 hours and failed ones for 30 minutes; for example, a
		// failed result that is 45 minutes old is fetched again, while a successful one is reused.
		Result r = cached; long ttl = Duration.ofMinutes(r != null && r.available() ? 360 : 30).toNanos();
		if (r != null && System.nanoTime() - checkedAt < ttl) {
			// Marking the session shown stops the tick handler from repeating a notice that the
			// reply already gave.
			if (reply != null) { reply.accept(statusFor(r)); if (r.release().isPresent()) session.markShown(); }
			return;
		}
		if (!checking.compareAndSet(false, true)) { if (reply != null) reply.accept(status("Проверка обновлений уже выполняется.")); return; }
		if (reply != null) reply.accept(status("Проверяю обновления SkyRus на CurseForge…"));
		// Captured so that a reply finishing after a disconnect or rejoin is dropped.
		long generation = session.generation();
		Thread worker = new Thread(() -> {
			Result result;
			try { result = new Result(CurseForgeUpdates.findUpdate(CurseForgeUpdates.fetch(), installed, minecraft), true); }
			catch (Exception ignored) { result = new Result(Optional.empty(), false); }
			// checking is released only after the cache and timestamp are set, so the next check
			// finds the fresh result.
			cached = result; checkedAt = System.nanoTime(); checking.set(false);
			if (reply != null) {
				Result completed = result;
				// Runs on the client thread and checks again that updates are enabled and the
				// player is still in the same session.
				client.execute(() -> { if (enabled && client.player != null && session.generation() == generation) {
					reply.accept(statusFor(completed));
					if (completed.release().isPresent()) session.markShown();
				} });
			}
		}, "SkyRus-update-check");
		worker.setDaemon(true); worker.start();
	}
	private Component statusFor(Result result) {
		if (!result.available()) return status("Не удалось проверить обновления. Игра и перевод доступны как обычно.");
		if (result.release().isPresent()) return message(result.release().get(), false);
		return status("Новых выпусков для Minecraft " + minecraft + " не найдено. Установлена " + installed + ".");
	}

	public static Component status(String text) {
		return Component.literal("[SkyRus] ").withStyle(ChatFormatting.GOLD).append(Component.literal(text).withStyle(ChatFormatting.WHITE));
	}

	/** Builds the update notice; with {@code test} set it produces a preview message. */
	public static Component message(CurseForgeUpdates.Release release, boolean test) {
		// The preview links to the project's file list instead of the release URL.
		URI url = test ? URI.create(CurseForgeUpdates.PROJECT_URL + "/files/all") : release.url();
		return Component.empty()
			.append(Component.literal(test ? "[SkyRus · ТЕСТ] " : "[SkyRus] ").withStyle(ChatFormatting.GOLD))
			.append(Component.literal(test ? "Пример уведомления о новой версии " : "Доступна новая версия ").withStyle(ChatFormatting.WHITE))
			.append(Component.literal(release.version()).withStyle(ChatFormatting.AQUA))
			.append(Component.literal(". ").withStyle(ChatFormatting.WHITE))
			.append(Component.literal("Открыть CurseForge").withStyle(s -> s.withColor(ChatFormatting.YELLOW).withUnderlined(true)
				.withClickEvent(new ClickEvent.OpenUrl(url)).withHoverEvent(new HoverEvent.ShowText(Component.literal("Нажмите, чтобы открыть страницу мода")))))
			.append(Component.literal(test ? ". Это тест; наличие обновления не проверялось." : ".").withStyle(ChatFormatting.WHITE));
	}

	/** Per-connection state for the update notice shown after joining. */
	public static final class Session {
		private boolean hypixel, shown; private int ticks; private long generation;
		public boolean hypixel() { return hypixel; }
		public long generation() { return generation; }
		public void markShown() { shown = true; }
		/**
		 * Starts a 100-tick delay and bumps the generation, which makes replies from the previous
		 * connection stale.
		 */
		public void join(String address) { hypixel = JoinNotice.isHypixel(address); shown = false; ticks = 100; generation++; }
		public void disconnect() { hypixel = false; shown = false; generation++; }
		/** Returns true at most once per session, after the join delay and once a newer version is known. */
		public boolean tick(boolean inWorld, boolean enabled, Result result) {
			if (!hypixel || shown || !inWorld) return false;
			// Ticks are counted only while in a world. Starting from 100, the hundredth such tick
			// brings the count to 0 and falls through; after that, the check on ticks > 0 skips
			// the decrement.
			if (ticks > 0 && --ticks > 0) return false;
			// A missing or empty result leaves shown false, so the notice appears on a later tick
			// once the worker has stored a newer release.
			if (!enabled || result == null || !result.available() || result.release().isEmpty()) return false;
			shown = true; return true;
		}
	}
}
