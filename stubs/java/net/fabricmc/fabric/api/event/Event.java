// Stand-in for Fabric API's Event (not served by any registry here): listeners grouped in phases; the
// invoker calls them phase by phase, in the order that addPhaseOrdering gives, then in registration order.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.parse("fabric:default");

    private final Function<List<T>, T> invokerFactory;
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    private final Map<Identifier, List<Identifier>> after = new LinkedHashMap<>();
    private T invoker;

    private Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    /** An event whose invoker is made from the current listeners, in calling order. */
    public static <T> Event<T> create(Function<List<T>, T> invokerFactory) {
        return new Event<>(invokerFactory);
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        phases.computeIfAbsent(phase, key -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Listeners of {@code first} run before those of {@code second}. */
    public synchronized void addPhaseOrdering(Identifier first, Identifier second) {
        if (first.equals(second)) throw new IllegalArgumentException("A phase cannot be ordered after itself: " + first);
        phases.computeIfAbsent(first, key -> new ArrayList<>());
        phases.computeIfAbsent(second, key -> new ArrayList<>());
        after.computeIfAbsent(first, key -> new ArrayList<>()).add(second);
        rebuild();
    }

    private void rebuild() {
        Map<Identifier, Integer> before = new LinkedHashMap<>();
        phases.keySet().forEach(phase -> before.put(phase, 0));
        after.values().forEach(list -> list.forEach(phase -> before.merge(phase, 1, Integer::sum)));
        List<T> listeners = new ArrayList<>();
        List<Identifier> ready = new ArrayList<>();
        before.forEach((phase, count) -> {
            if (count == 0) ready.add(phase);
        });
        int placed = 0;
        while (!ready.isEmpty()) {
            Identifier phase = ready.removeFirst();
            placed++;
            listeners.addAll(phases.get(phase));
            for (Identifier next : after.getOrDefault(phase, List.of())) {
                if (before.merge(next, -1, Integer::sum) == 0) ready.add(next);
            }
        }
        if (placed < phases.size()) throw new IllegalStateException("Event phases are ordered in a cycle");
        invoker = invokerFactory.apply(List.copyOf(listeners));
    }
}
