// Stand-in for DataFixerUpper's Codec: the encoding half, which is all Hypixel Translator calls.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
