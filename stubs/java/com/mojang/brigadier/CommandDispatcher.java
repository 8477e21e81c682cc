// Stand-in for Mojang Brigadier's CommandDispatcher (not served by any registry here): written from Hypixel Translator's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds a tree of commands and runs input against it. Input has no leading slash and its words are
 * separated by single spaces; each word is matched by a literal child (preferred) or parsed by an argument child.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<S>("", null) { };

    /** Adds a top-level command; registering the same literal again merges its children into the existing one. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        if (input == null || input.isEmpty()) {
            throw new CommandSyntaxException("Unknown or incomplete command: nothing was entered");
        }
        String[] words = input.split(" ", -1);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        int offset = 0;
        for (String word : words) {
            int position = offset + 1;
            if (word.isEmpty()) {
                throw new CommandSyntaxException("Unknown or incomplete command: unexpected extra space at position "
                        + position + " in \"" + input + "\"");
            }
            if (node != root && node.getChildren().isEmpty()) {
                throw new CommandSyntaxException("Unexpected trailing input at position " + position + ": \""
                        + input.substring(offset) + "\" (\"" + input.substring(0, offset - 1) + "\" is already complete)");
            }
            node = step(node, word, arguments, input, offset);
            offset += word.length() + 1;
        }
        Command<S> command = node.getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: \"" + input + "\" needs more arguments");
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Finds the child of {@code node} that accepts {@code word}, recording parsed argument values. */
    private CommandNode<S> step(CommandNode<S> node, String word, Map<String, Object> arguments, String input, int offset)
            throws CommandSyntaxException {
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && literal.getLiteral().equals(word)) {
                return child;
            }
        }
        CommandSyntaxException firstFailure = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> argument) {
                try {
                    arguments.put(argument.getName(), argument.getType().parse(word));
                    return child;
                } catch (CommandSyntaxException e) {
                    if (firstFailure == null) {
                        firstFailure = e;
                    }
                }
            }
        }
        if (firstFailure != null) {
            throw firstFailure;
        }
        if (node == root) {
            throw new CommandSyntaxException("Unknown or incomplete command: \"" + word
                    + "\" is not a known command (position 1)");
        }
        throw new CommandSyntaxException("Unknown or incomplete command: \"" + word + "\" was not expected at position "
                + (offset + 1) + " after \"" + input.substring(0, offset - 1) + "\"");
    }
}
