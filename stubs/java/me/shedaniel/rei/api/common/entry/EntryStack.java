// Stand-in for REI's EntryStack (REI is not served by any registry here): one entry of the item list, holding its
// name and its tooltip lines.
package me.shedaniel.rei.api.common.entry;

import java.util.List;

public final class EntryStack<T> {
    private final String name;
    private final List<String> tooltip;

    private EntryStack(String name, List<String> tooltip) {
        this.name = name;
        this.tooltip = List.copyOf(tooltip);
    }

    /** An entry named {@code name} whose tooltip shows the given lines (the first one usually the name). */
    public static <T> EntryStack<T> of(String name, List<String> tooltip) {
        return new EntryStack<>(name, tooltip);
    }

    public String getName() {
        return name;
    }

    public List<String> getTooltip() {
        return tooltip;
    }
}
