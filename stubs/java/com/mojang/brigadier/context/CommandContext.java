// Stand-in for Mojang Brigadier's CommandContext (not served by any registry here): written from Hypixel Translator's calls.
package com.mojang.brigadier.context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The source that issued a command together with the argument values parsed from its input. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("This command has no argument called '" + name + "'");
        }
        Object value = arguments.get(name);
        if (!clazz.isInstance(value)) {
            String actual = value == null ? "null" : value.getClass().getName();
            throw new IllegalArgumentException("Argument '" + name + "' holds a " + actual + ", not a " + clazz.getName());
        }
        return clazz.cast(value);
    }
}
