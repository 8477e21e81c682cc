// Stand-in for REI's TooltipArgumentType (REI is not served by any registry here): the "#" search term, tested
// against the entry's tooltip lines joined by line breaks.
package me.shedaniel.rei.impl.client.search.argument.type;

import me.shedaniel.rei.api.common.entry.EntryStack;
import net.minecraft.util.Unit;

public final class TooltipArgumentType extends ArgumentType {
    public static final TooltipArgumentType INSTANCE = new TooltipArgumentType();

    @Override
    public void matches(String filter, EntryStack<?> stack, Unit data, ResultSink sink) {
        sink.testString(String.join("\n", stack.getTooltip()));
    }
}
