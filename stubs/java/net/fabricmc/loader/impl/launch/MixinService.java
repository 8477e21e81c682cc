// Stand-in for the Mixin service that Fabric Loader provides: gives Mixin the class bytes, the class loader,
// a console logger and global properties. Adapted from shared/reference/mixin-launch.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.*;
import org.spongepowered.asm.util.IConsumer;

/** Minimal mixin service; also serves as the global property service (both registered in META-INF/services). */
public final class MixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
    static volatile IMixinTransformer transformer;
    static volatile IConsumer<Phase> phaseConsumer;
    static volatile ClassLoader loader = MixinService.class.getClassLoader();
    private final Map<IPropertyKey, Object> properties = new HashMap<>();
    private record Key(String name) implements IPropertyKey {}

    // --- IMixinService ---
    @Override public String getName() { return "Launcher"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name); }

    @Override protected ILogger createLogger(String name) { // the inherited default logger prints nothing at all
        return new LoggerAdapterConsole(name) { // WARN+ -> stderr, INFO -> stdout; drop TRACE/DEBUG stack traces
            @Override public void catching(Level level, Throwable t) { if (level.compareTo(Level.WARN) <= 0) super.catching(level, t); }
        };
    }

    @Override public void offer(IMixinInternal internal) {
        super.offer(internal);
        if (internal instanceof IMixinTransformerFactory f) transformer = f.createTransformer();
    }

    @Override public void wire(Phase phase, IConsumer<Phase> consumer) {
        super.wire(phase, consumer);
        phaseConsumer = consumer;
    }

    // --- IClassProvider ---
    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader); }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, MixinService.class.getClassLoader());
    }

    // --- IClassBytecodeProvider: raw bytes from the class path (no other transformers exist) ---
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }
    /**
     * runTransformers is ignored here, so the node always comes from the raw class-path bytes,
     * unlike Fabric's own service, which can return bytes after its launcher's transformers when
     * asked.
     */
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    // --- IGlobalPropertyService ---
    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @SuppressWarnings("unchecked")
    @Override public synchronized <T> T getProperty(IPropertyKey key) { return (T) properties.get(key); }
    @Override public synchronized void setProperty(IPropertyKey key, Object value) { properties.put(key, value); }
    @Override public synchronized <T> T getProperty(IPropertyKey key, T defaultValue) {
        T value = getProperty(key);
        return value != null ? value : defaultValue;
    }
    @Override public synchronized String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = properties.get(key);
        return value != null ? value.toString() : defaultValue;
    }
}
