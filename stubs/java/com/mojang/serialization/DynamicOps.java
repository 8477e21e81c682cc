// Stand-in for DataFixerUpper's DynamicOps (not served by any registry here): builds values of one
// serialized form, written from what Hypixel Translator's component encoding needs.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createBoolean(boolean value);

    /**
     * Takes a List here, while DataFixerUpper's DynamicOps builds lists from a Stream and map keys
     * as T values.
     */
    T createList(List<T> values);

    T createMap(Map<String, T> values);
}
