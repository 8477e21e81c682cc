/*
 * Records eligible system chat messages, each with its translation, as JSON lines in a per-session
 * file under a captures directory. Callers enable a session, pass messages to capture, and read
 * progress through isEnabled, status, file and error. Records are built on the calling thread and
 * appended in order by a single daemon writer thread. A session stops itself with a stored reason
 * when it hits the record limit, the byte limit, a full queue or a write error; enabling again
 * then starts a new file. close disables capture and waits up to five seconds for queued writes.
 */
package ru.telrono.translation;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public final class ChatCapture implements AutoCloseable {
   private static final Gson GSON = new Gson();
   /**
    * An NPC, boss or statue tag, followed by a name of 1 to 100 characters and a colon, marks a
    * line as system text even though it looks like speech.
    */
   private static final Pattern NPC = Pattern.compile(
      "^(?:\\[(?:NPC|BOSS|STATUE)]\\s+[^:\\r\\n]{1,100}:|\\[SECURITY] Sloth:)");
   private static final Pattern CHANNEL = Pattern.compile(
      "^(?:Party|Guild|Co-op|Coop|Officer|All|Team|Shout|Spectator)\\s*(?:>|:|\\[)",
      Pattern.CASE_INSENSITIVE);
   /**
    * Matches a 1 to 16 character player name with optional bracketed tags before it, then at least
    * one bracketed tag or symbol character, then a colon. Lines of this kind are treated as player
    * chat.
    */
   private static final Pattern PLAYER_BADGE = Pattern.compile(
      "^(?:\\[[^]\\r\\n]+]\\s*)*[A-Za-z0-9_]{1,16}(?:\\s*\\[[^]\\r\\n]+]|\\s*[^\\p{L}\\p{N}:\\s])+\\s*:");

   private static final int MAX_RECORDS = 10_000;
   private static final long MAX_BYTES = 32L * 1024L * 1024L;

   private final Path directory;
   /**
    * One thread with a 256-slot queue keeps appends to a file in order. When the queue is full,
    * execute throws RejectedExecutionException, which capture turns into a session stop.
    */
   private final ThreadPoolExecutor writer = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(256), task -> {
         final Thread thread = new Thread(task, "HT-chat-capture");
         thread.setDaemon(true);
         return thread;
      });
   /**
    * Volatile so that the unsynchronized getters see the latest session; it is only replaced under
    * the object lock in setEnabled.
    */
   private volatile Session session;
   private boolean closed;

   private static final class Session {
      final Path file;
      volatile boolean enabled = true;
      volatile String error = "";
      /**
       * queued counts records accepted by the executor, while saved and failed are bumped on the
       * writer thread. queued minus both is therefore the number still pending.
       */
      volatile int queued;
      volatile int saved;
      volatile int failed;
      /**
       * Counts bytes queued rather than bytes written, and is only touched under the lock in
       * capture.
       */
      long bytes;

      Session(Path file) {
         this.file = file;
      }
   }

   public ChatCapture(final Path baseDirectory) {
      directory = baseDirectory.resolve("captures");
   }

   public boolean isEnabled() {
      final Session s = session;
      return s != null && s.enabled;
   }

   public Path file() {
      final Session s = session;
      return s == null ? null : s.file;
   }

   public String error() {
      final Session s = session;
      return s == null ? "" : s.error;
   }

   public synchronized void stopWithError(final String reason) {
      if (session != null) stopSession(session, reason);
   }

   public String status() {
      final Session s = session;
      if (s == null) return "выключен; сбор ещё не запускался";
      return (s.enabled ? "включён" : "выключен")
         + ", записано: " + s.saved + ", ожидает записи: " + Math.max(0, s.queued - s.saved - s.failed)
         + (s.failed == 0 ? "" : ", не записано: " + s.failed) + (s.error.isEmpty() ? "" : ", " + s.error);
   }

   public synchronized void setEnabled(final boolean value) {
      if (!value) {
         if (session != null) session.enabled = false;
         return;
      }
      if (closed) throw new IllegalStateException("Сборщик уже закрыт");
      // An already enabled session is kept. A disabled or stopped one is replaced by a session
      // with a timestamped, UUID-suffixed file name, with colons turned into hyphens because ":"
      // is not allowed in Windows file names.
      if (!isEnabled()) {
         session = new Session(directory.resolve("system-chat-"
            + Instant.now().toString().replace(':', '-')
            + "-" + UUID.randomUUID() + ".jsonl"));
      }
   }

   public static boolean isEligible(final String raw) {
      // Empty text and text over 8192 characters are rejected. Every non-empty line must pass. NPC
      // lines skip the remaining checks, and a single own-prefix, emote, channel, player-badge or
      // translator-rejected line makes the whole message ineligible.
      final String text = raw.replaceAll("(?i)§[0-9a-fk-or]", "").strip();
      if (text.isEmpty() || text.length() > 8192) return false;
      for (final String value : text.split("\\R")) {
         final String line = value.strip();
         if (line.isEmpty()) continue;
         if (line.startsWith("[HT]") || line.startsWith("[Hypixel Translator]")) return false;
         if (NPC.matcher(line).find()) continue;
         if (line.startsWith("* ") || CHANNEL.matcher(line).find()
            || PLAYER_BADGE.matcher(line).find()
            || !SystemChatTranslator.isEligible(line)) return false;
      }
      return true;
   }

   public synchronized void capture(final Component original, final Component translated,
         final boolean translationEnabled) {
      final Session s = session;
      if (s == null || !s.enabled || !isEligible(original.getString())) return;
      // Checked before a record is built, so a session queues at most 10,000 records and the next
      // eligible message stops it.
      if (s.queued >= MAX_RECORDS) {
         stopSession(s, "лимит " + MAX_RECORDS + " сообщений; начните новый сбор");
         return;
      }
      final JsonObject record = new JsonObject();
      record.addProperty("schemaVersion", 1);
      record.addProperty("time", Instant.now().toString());
      record.addProperty("sequence", s.queued + 1);
      record.addProperty("text", original.getString());
      record.addProperty("translatedText", translated.getString());
      record.addProperty("translationEnabled", translationEnabled);
      // "unchanged" compares texts with codes stripped, so a translation that only changes colours
      // is counted as unchanged.
      record.addProperty("translationStatus", !translationEnabled ? "disabled"
         : plainText(original).equals(plainText(translated)) ? "unchanged" : "changed");
      addEncoded(record, "component", original);
      addEncoded(record, "translatedComponent", translated);
      final byte[] line = (GSON.toJson(record) + "\n").getBytes(StandardCharsets.UTF_8);
      // The check uses the encoded line size, so the line that would cross 32 MiB is dropped and
      // the session stops.
      if (s.bytes + line.length > MAX_BYTES) {
         stopSession(s, "лимит 32 МиБ; начните новый сбор");
         return;
      }
      try {
         writer.execute(() -> {
            try {
               Files.createDirectories(directory);
               Files.write(s.file, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
               s.saved++;
            } catch (Exception ex) {
               s.failed++;
               stopSession(s, "ошибка записи: " + ex.getMessage());
            }
         });
         // The counters grow only after execute has accepted the task, so a rejected record is
         // neither counted nor sized.
         s.queued++;
         s.bytes += line.length;
      } catch (RejectedExecutionException ex) {
         stopSession(s, "очередь записи заполнена; начните новый сбор");
      }
   }

   private static String plainText(final Component value) {
      return value.getString().replaceAll("(?i)§[0-9a-fk-or]", "");
   }

   private static void addEncoded(final JsonObject record, final String key, final Component value) {
      try {
         // An encoding failure is stored under the key plus "Error" rather than dropping the
         // record.
         final DataResult<JsonElement> encoded = ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, value);
         encoded.result().ifPresent(json -> record.add(key, json));
         encoded.error().ifPresent(error -> record.addProperty(key + "Error", error.message()));
      } catch (RuntimeException ex) {
         record.addProperty(key + "Error", ex.toString());
      }
   }

   /**
    * Static and unlocked because the writer thread also calls it. It does not clear the session,
    * so status keeps showing the reason until a new session starts.
    */
   private static void stopSession(final Session s, final String reason) {
      s.enabled = false;
      s.error = reason;
      System.err.println("[Hypixel Translator] Chat capture stopped: " + reason);
   }

   @Override
   public synchronized void close() {
      setEnabled(false);
      // Set after disabling so that any later setEnabled(true) throws instead of starting a
      // session on a shut-down writer.
      closed = true;
      writer.shutdown();
      try {
         if (!writer.awaitTermination(5L, TimeUnit.SECONDS)) {
            System.err.println("[Hypixel Translator] Capture writes still pending at shutdown");
         }
      } catch (InterruptedException ex) {
         Thread.currentThread().interrupt();
      }
   }
}
