// Stand-in for Mojang Brigadier's LiteralCommandNode (not served by any registry here): written from Hypixel Translator's calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

/** A node matched by one exact word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command) {
        super(literal, command);
    }

    public String getLiteral() {
        return getName();
    }
}
