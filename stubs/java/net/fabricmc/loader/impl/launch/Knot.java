// Stand-in for Fabric Loader's launcher (Knot): starts Mixin, applies the mods' mixin configs to every game and
// mod class as it is loaded, then starts the loader and the client inside that class loader.
// Usage: java -cp <class path> net.fabricmc.loader.impl.launch.Knot --gameDir DIR
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Knot {
    private Knot() {
    }

    public static void main(String[] args) throws Throwable {
        System.setProperty("joml.nounsafe", "true");
        MixinBootstrap.init();
        for (URL url : Collections.list(Knot.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStream input = url.openStream()) {
                var json = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // Each mixins entry must be a plain string here, whereas Fabric Loader also
                // accepts an object that names the config and its environment, which getAsString
                // rejects.
                if (json.has("mixins")) json.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
            }
        }
        // The side is fixed to CLIENT, unlike Fabric's Knot, which takes the side from the client
        // or server launch class it was started through.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        MixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        ClassLoader loader = MixinService.loader = new TransformingLoader(Knot.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("net.fabricmc.loader.impl.FabricLoaderImpl", true, loader).getMethod("launch", String[].class)
                    .invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException exception) {
            throw exception.getCause();
        }
        System.exit(0);
    }

    /** Child-first loader over the parent's class path; every class it defines goes through the mixin transformer. */
    static final class TransformingLoader extends ClassLoader {
        static {
            registerAsParallelCapable();
        }

        private static final String[] PARENT_ONLY = {"java.", "javax.", "jdk.", "sun.", "com.sun.",
                "org.spongepowered.", "org.objectweb.asm.", "com.google.gson.", "net.fabricmc.loader.impl.launch."};

        TransformingLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            for (String prefix : PARENT_ONLY) if (name.startsWith(prefix)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    URL url = getParent().getResource(name.replace('.', '/') + ".class");
                    if (url == null || "jrt".equals(url.getProtocol())) return super.loadClass(name, resolve);
                    byte[] bytes;
                    try (InputStream in = url.openStream()) {
                        bytes = in.readAllBytes();
                    } catch (IOException exception) {
                        throw new ClassNotFoundException(name, exception);
                    }
                    bytes = MixinService.transformer.transformClassBytes(name, name, bytes);
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) resolveClass(loaded);
                return loaded;
            }
        }
    }
}
