// Stand-in for Fabric Loader's own start-up: reads each fabric.mod.json on the class path, adds Minecraft as a
// mod, runs the "preLaunch" entry points, then the "client" ones, then starts the stand-in client.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.client.Minecraft;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    private Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoaderImpl() {
    }

    /** Usage: --gameDir DIR. */
    public static void launch(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) INSTANCE.gameDir = Path.of(args[i + 1]).toAbsolutePath();
        }
        Files.createDirectories(INSTANCE.getConfigDir());
        INSTANCE.findMods();
        try {
            for (PreLaunchEntrypoint entrypoint : INSTANCE.entrypoints("preLaunch", PreLaunchEntrypoint.class)) entrypoint.onPreLaunch();
        } catch (RuntimeException exception) {
            System.err.println("Pre-launch failed: " + exception.getMessage());
            System.exit(1);
        }
        Minecraft client = new Minecraft(System.out);
        for (ClientModInitializer entrypoint : INSTANCE.entrypoints("client", ClientModInitializer.class)) entrypoint.onInitializeClient();
        client.run(System.in);
    }

    private void findMods() throws IOException {
        // Only minecraft is added as a built-in mod, and its origin is empty; Fabric Loader also
        // lists java and fabricloader, and points minecraft at its game jars.
        mods.put("minecraft", new ModContainer(new ModContainer.ModMetadata("minecraft", version(Minecraft.VERSION)),
                new ModContainer.ModOrigin(List.of())));
        ClassLoader loader = FabricLoaderImpl.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject json;
            try (InputStream input = url.openStream()) {
                json = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String id = json.get("id").getAsString();
            // A second fabric.mod.json with the same id silently replaces the first, where Fabric
            // Loader refuses duplicate mod ids.
            mods.put(id, new ModContainer(new ModContainer.ModMetadata(id, version(json.get("version").getAsString())),
                    new ModContainer.ModOrigin(List.of(origin(url)))));
            if (json.has("entrypoints")) {
                for (Map.Entry<String, JsonElement> kind : json.getAsJsonObject("entrypoints").entrySet()) {
                    // Each entry point must be a plain class-name string; object entries with an
                    // adapter and Class::member references, which Fabric Loader accepts, fail
                    // here.
                    for (JsonElement name : kind.getValue().getAsJsonArray()) {
                        entrypoints.computeIfAbsent(kind.getKey(), key -> new ArrayList<>()).add(name.getAsString());
                    }
                }
            }
        }
    }

    /** The jar or folder that holds a fabric.mod.json. */
    private static Path origin(URL url) throws IOException {
        String text = url.toString();
        if (text.startsWith("jar:")) text = text.substring(4, text.lastIndexOf("!/"));
        else text = text.substring(0, text.length() - "fabric.mod.json".length());
        return Path.of(java.net.URI.create(text)).toRealPath();
    }

    private static Version version(String text) {
        try {
            return Version.parse(text);
        } catch (Exception exception) {
            throw new IllegalStateException("Bad version " + text, exception);
        }
    }

    private <T> List<T> entrypoints(String kind, Class<T> type) throws ReflectiveOperationException {
        List<T> result = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(kind, List.of())) {
            result.add(type.cast(Class.forName(name, true, FabricLoaderImpl.class.getClassLoader())
                    .getDeclaredConstructor().newInstance()));
        }
        return result;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
