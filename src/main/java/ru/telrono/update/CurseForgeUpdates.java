/*
 * Checks a CurseForge file listing for a build of the mod newer than the installed one. fetch
 * downloads the listing as text, with limits on time, size and content type. findUpdate parses
 * that text and picks the highest accepted version tagged for Fabric and the given Minecraft
 * version. Release builds the file page URI from the chosen file id.
 */
package ru.telrono.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.Version;

public final class CurseForgeUpdates {
	public static final int PROJECT_ID = 1728163;
	public static final String PROJECT_URL = "https://www.curseforge.com/minecraft/mc-mods/skyrus";
	/**
	 * The system property, when set, replaces the default listing URL; it is read once, when the
	 * class loads.
	 */
	public static final URI FEED = URI.create(System.getProperty("hypixel_translator.updateFeed",
			"https://www.curseforge.com/api/v1/mods/" + PROJECT_ID + "/files?pageIndex=0&pageSize=50&sort=dateCreated&sortDescending=true"));
	private static final int MAX_BYTES = 512 * 1024;
	/**
	 * Group 1 is the mod version, group 2 the optional Minecraft version;
	 * "hypixel-translator-1.2.0-beta.1+mc1.21.4.jar" yields "1.2.0-beta.1" and "1.21.4".
	 */
	private static final Pattern ARTIFACT = Pattern.compile(
			"^(?:hypixel-translator-)?(\\d+\\.\\d+\\.\\d+(?:-(?:alpha|beta|rc)[.-]\\d+(?:\\.\\d+)?)?)(?:[+-]mc(\\d+(?:\\.\\d+)+))?(?:\\.jar)?$");
	private CurseForgeUpdates() {}
	public record Release(String version, long fileId) {
		public URI url() {
			return URI.create(PROJECT_URL + "/files/" + fileId);
		}
	}

	public static String fetch() throws IOException {
		HttpURLConnection http = (HttpURLConnection) FEED.toURL().openConnection();
		// With redirects off, a 3xx answer fails the HTTP_OK check instead of being followed.
		http.setInstanceFollowRedirects(false);
		http.setConnectTimeout(4_000);
		http.setReadTimeout(5_000);
		http.setRequestProperty("Accept", "application/json");
		http.setRequestProperty("User-Agent", "SkyRus-Update-Check");
		// Bounds the whole body read, but it is checked only between reads, so one read can still
		// block for up to the read timeout.
		long deadline = System.nanoTime() + Duration.ofSeconds(12).toNanos();
		try {
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + http.getResponseCode());
			// An unknown length is reported as -1 and passes here; the loop below enforces the
			// limit either way.
			if (http.getContentLengthLong() > MAX_BYTES)
				throw new IOException("Update feed too large");
			String type = http.getContentType();
			if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json"))
				throw new IOException("Update feed is not JSON");
			try (InputStream input = http.getInputStream();
					ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[8_192]; int read;
				while ((read = input.read(buffer)) != -1) {
					// After 520,000 bytes, an 8,192-byte read would reach 528,192, which is over
					// 524,288, so it throws.
					if (output.size() + read > MAX_BYTES || System.nanoTime() > deadline)
						throw new IOException("Update feed limit exceeded");
					output.write(buffer, 0, read);
				}
				// Always decoded as UTF-8, whatever charset the header names.
				return output.toString(StandardCharsets.UTF_8);
			}
		} finally {
			http.disconnect();
		}
	}

	public static Optional<Release> findUpdate(String json, String installed, String minecraft) {
		Matcher currentName = ARTIFACT.matcher(installed);
		// These two checks sit outside the try below, so their exceptions are not wrapped as
		// "Invalid update metadata".
		if (!currentName.matches()) throw new IllegalArgumentException("Unrecognized installed version");
		if (currentName.group(2) != null && !currentName.group(2).equals(minecraft))
			throw new IllegalArgumentException("Installed Minecraft suffix mismatch");
		try {
			Version current = Version.parse(currentName.group(1));
			JsonObject root = JsonParser.parseString(json).getAsJsonObject();
			JsonArray files = root.getAsJsonArray("data");
			if (files == null) throw new IllegalArgumentException("Missing CurseForge file list");
			// Starting from the installed version means only strictly newer files win; an equal
			// version leaves the result empty.
			Release best = null; Version bestVersion = current;
			for (JsonElement element : files) {
				try {
				JsonObject file = element.getAsJsonObject();
				// A missing field causes an exception that the inner catch absorbs, skipping only
				// this entry.
				if (file.get("projectId").getAsInt() != PROJECT_ID || file.get("status").getAsInt() != 4) continue;
				// Only release types 1 and 2 are considered.
				if (file.get("releaseType").getAsInt() < 1 || file.get("releaseType").getAsInt() > 2) continue;
				JsonArray tags = file.getAsJsonArray("gameVersions");
				if (tags == null || !containsTag(tags, "Fabric") || !containsTag(tags, minecraft)) continue;
				long id = file.get("id").getAsLong(); if (id <= 0) continue;
				// displayName is tried first; fileName is used only when displayName is absent or
				// rejected, because break stops after the first accepted name.
				for (String key : new String[] {"displayName", "fileName"}) {
					if (!file.has(key) || file.get(key).isJsonNull()) continue;
					Matcher name = ARTIFACT.matcher(file.get(key).getAsString());
					// && binds tighter than ||, so the suffix mismatch is one condition; alpha
					// builds are dropped, while beta and rc builds are kept.
					if (!name.matches() || name.group(2) != null && !name.group(2).equals(minecraft) || name.group(1).contains("-alpha")) continue;
					Version version = Version.parse(name.group(1));
					if (version.compareTo(bestVersion) > 0) { bestVersion = version; best = new Release(name.group(1), id); }
					break;
				}
				} catch (Exception ignored) {
					// A malformed entry is skipped; the remaining files are still checked.
				}
			}
			return Optional.ofNullable(best);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid update metadata", e);
		}
	}

	/**
	 * Exact, case-sensitive match; elements that are not primitives are ignored.
	 */
	private static boolean containsTag(JsonArray values, String expected) {
		for (JsonElement value : values)
			if (value.isJsonPrimitive() && expected.equals(value.getAsString())) return true;
		return false;
	}
}
