// Stand-in for Mojang Brigadier's CommandSyntaxException (not served by any registry here): written from Hypixel Translator's calls.
package com.mojang.brigadier.exceptions;

/** Thrown when command input cannot be parsed or executed; the message is meant for the player. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
