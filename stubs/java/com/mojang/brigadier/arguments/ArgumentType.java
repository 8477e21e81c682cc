// Stand-in for Mojang Brigadier's ArgumentType (not served by any registry here): written from Hypixel Translator's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Turns one word of command input into a typed value (simplified: always exactly one word). */
public interface ArgumentType<T> {
    /**
     * This stub takes a String; Brigadier's parse takes a StringReader.
     */
    T parse(String word) throws CommandSyntaxException;
}
