// Stand-in for REI's search ArgumentType (REI is not served by any registry here): one kind of search term, which
// hands an entry's text to a result sink that tells whether the query matches it.
package me.shedaniel.rei.impl.client.search.argument.type;

import java.util.Locale;

import me.shedaniel.rei.api.common.entry.EntryStack;
import net.minecraft.util.Unit;

public abstract class ArgumentType {
    public abstract void matches(String filter, EntryStack<?> stack, Unit data, ResultSink sink);

    public interface ResultSink {
        boolean testString(String text);
    }

    /** A sink that matches text containing the query, ignoring case, and remembers whether any did. */
    public static final class ContainsSink implements ResultSink {
        private final String query;
        private boolean matched;

        public ContainsSink(String query) {
            this.query = query.toLowerCase(Locale.ROOT);
        }

        @Override
        public boolean testString(String text) {
            boolean match = text.toLowerCase(Locale.ROOT).contains(query);
            matched |= match;
            return match;
        }

        public String query() {
            return query;
        }

        public boolean matched() {
            return matched;
        }
    }
}
