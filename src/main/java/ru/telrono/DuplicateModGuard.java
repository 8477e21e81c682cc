/*
 * Collects every candidate mod location at pre-launch and throws if two or more of them carry
 * metadata for the hypixel_translator id. onPreLaunch gathers jars from the mods folder, entries
 * from the fabric.addMods property and the loaded mod's own origin paths into one ordered set,
 * then hands it to check. check reads each candidate's fabric.mod.json, from a jar or a directory,
 * and keys matching copies by real path, so one file reached by several routes counts once. Any
 * IOException during this is rethrown as IllegalStateException from pre-launch.
 */
package ru.telrono;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipException;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/** Stops the game at pre-launch when more than one copy of Hypixel Translator is installed. */
public final class DuplicateModGuard implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        FabricLoader loader = FabricLoader.getInstance();
        // Development runs skip the check entirely.
        if (loader.isDevelopmentEnvironment()) return;
        try {
            // The fabric.modsFolder property overrides the default of the game directory's mods
            // subfolder.
            Path mods = Path.of(System.getProperty("fabric.modsFolder", loader.getGameDir().resolve("mods").toString()));
            Set<Path> candidates = new LinkedHashSet<>();
            if (Files.isDirectory(mods)) {
                try (Stream<Path> paths = Files.list(mods)) {
                    // Hidden files are skipped, and addJar drops anything that is not a regular
                    // .jar file.
                    for (Path path : paths.toList()) if (!Files.isHidden(path)) addJar(path, candidates);
                }
            }
            String additional = System.getProperty("fabric.addMods", "");
            // Remembers list files already read, so an @-list that names itself or another list
            // already read is not read again.
            Set<Path> lists = new HashSet<>();
            // Entries are split on the platform path separator, so a value like a.jar:b.jar on
            // Unix yields two sources; blank pieces from doubled separators are ignored.
            for (String part : additional.split(Pattern.quote(File.pathSeparator))) {
                if (!part.isBlank()) addSource(part, candidates, lists);
            }
            // Also include the origin paths of the loaded copy of this mod.
            loader.getModContainer("hypixel_translator").ifPresent(mod -> candidates.addAll(mod.getOrigin().getPaths()));
            check(candidates);
        } catch (IOException exception) {
            throw new IllegalStateException("[HT] Не удалось проверить копии Hypixel Translator: " + exception.getMessage(), exception);
        }
    }

    private static void addJar(Path path, Set<Path> result) throws IOException {
        // toRealPath resolves links and relative segments, so the same jar reached twice becomes
        // one set entry.
        if (Files.isRegularFile(path) && path.getFileName().toString().endsWith(".jar")) result.add(path.toRealPath());
    }

    private static void addSource(String source, Set<Path> result, Set<Path> lists) throws IOException {
        // A leading @ names a text file whose non-blank lines are each handled as another source,
        // recursively.
        if (source.startsWith("@")) {
            Path file = Path.of(source.substring(1)).toRealPath();
            if (!lists.add(file)) return;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) addSource(line.strip(), result, lists);
            }
        } else {
            Path path = Path.of(source);
            if (Files.isDirectory(path)) {
                // A directory holding fabric.mod.json counts as one unpacked mod; any other
                // directory is walked through all its subfolders for jars.
                if (Files.isRegularFile(path.resolve("fabric.mod.json"))) result.add(path.toRealPath());
                else try (Stream<Path> files = Files.walk(path)) {
                    for (Path candidate : files.toList()) addJar(candidate, result);
                }
            } else addJar(path, result);
        }
    }

    public static void check(Collection<Path> candidates) throws IOException {
        Map<Path, String> copies = new LinkedHashMap<>();
        for (Path candidate : candidates) {
            // Origin paths are added without resolving, so they are made real here to match the
            // jars found in the mods folder; the loaded jar then gives one map entry, not two.
            Path path = candidate.toRealPath();
            String metadata;
            if (!Files.isDirectory(path)) {
                // Files that are not valid archives are skipped.
                try (JarFile jar = new JarFile(path.toFile())) {
                    var entry = jar.getJarEntry("fabric.mod.json");
                    // An archive without fabric.mod.json is not a mod and is skipped.
                    if (entry == null) continue;
                    try (var stream = jar.getInputStream(entry)) {
                        metadata = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                    }
                } catch (ZipException ignored) {
                    continue;
                }
            } else {
                Path file = path.resolve("fabric.mod.json");
                if (!Files.isRegularFile(file)) continue;
                metadata = Files.readString(file, StandardCharsets.UTF_8);
            }
            try {
                // Metadata that is not a JSON object, or whose id is not a plain value, throws and
                // lands in the catch below.
                JsonObject json = JsonParser.parseString(metadata).getAsJsonObject();
                if (json.has("id") && "hypixel_translator".equals(json.get("id").getAsString())) {
                    // A missing version is shown as ?.
                    copies.put(path, json.has("version") ? json.get("version").getAsString() : "?");
                }
            } catch (RuntimeException ignored) {
                // unreadable metadata is not counted as a copy
            }
        }
        // Example: two jars in the mods folder that both declare id hypixel_translator give two
        // entries and throw, even if both report the same version, with one line per file name and
        // version.
        if (copies.size() > 1) {
            StringBuilder message = new StringBuilder("[HT] Найдено несколько копий Hypixel Translator. "
                    + "Оставьте один JAR для вашей версии Minecraft и перезапустите игру. / "
                    + "Multiple Hypixel Translator copies found; keep only one JAR:\n");
            copies.forEach((path, version) -> message.append(path.getFileName()).append(" — ").append(version).append('\n'));
            throw new IllegalStateException(message.toString());
        }
    }
}
