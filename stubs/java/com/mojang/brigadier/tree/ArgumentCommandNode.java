// Stand-in for Mojang Brigadier's ArgumentCommandNode (not served by any registry here): written from Hypixel Translator's calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

/** A node matching one word parsed by an ArgumentType; the value is stored under the node's name. */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command) {
        super(name, command);
        this.type = type;
    }

    public ArgumentType<T> getType() {
        return type;
    }
}
