// Stand-in for REI's TextArgumentType (REI is not served by any registry here): the plain search term, tested
// against the entry's name.
package me.shedaniel.rei.impl.client.search.argument.type;

import me.shedaniel.rei.api.common.entry.EntryStack;
import net.minecraft.util.Unit;

public final class TextArgumentType extends ArgumentType {
    public static final TextArgumentType INSTANCE = new TextArgumentType();

    @Override
    public void matches(String filter, EntryStack<?> stack, Unit data, ResultSink sink) {
        sink.testString(stack.getName());
    }
}
