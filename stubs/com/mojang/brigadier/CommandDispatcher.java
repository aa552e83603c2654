// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses text against them and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses and runs in one step and follows no redirects or forks, unlike Brigadier, whose
     * execute runs ParseResults and follows both.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), new LinkedHashMap<>(), source);
        if (parse.cursor < input.length()) {
            if (parse.error != null) throw parse.error;
            throw new CommandSyntaxException(parse.node == root ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command", input, parse.cursor);
        }
        if (parse.node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.cursor);
        }
        return parse.node.getCommand().run(new CommandContext<>(source, parse.arguments));
    }

    /** How far one path through the tree got: its last node, the cursor, the arguments and the error that stopped it. */
    private record Parse<S>(CommandNode<S> node, int cursor, Map<String, Object> arguments, CommandSyntaxException error) {
    }

    /** Depth-first: the first path that reads all the text and ends on a command wins, else the one that got furthest. */
    private Parse<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source) {
        Parse<S> best = new Parse<>(node, reader.getCursor(), arguments, null);
        int length = reader.getString().length();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            StringReader childReader = new StringReader(reader);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(childReader, childArguments)) continue;
                if (childReader.canRead() && childReader.peek() != ' ') {
                    throw childReader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                if (best.error == null && best.node == node) best = new Parse<>(node, best.cursor, arguments, e);
                continue;
            }
            Parse<S> result;
            if (childReader.canRead(2)) {
                childReader.skip();
                result = parse(child, childReader, childArguments, source);
            } else {
                result = new Parse<>(child, childReader.getCursor(), childArguments, null);
            }
            if (result.cursor >= length && result.node.getCommand() != null) return result;
            // Brigadier keeps every parsed branch and sorts them, preferring those that read all
            // input and have no errors; here the first full command in child order returns at
            // once.
            if (result.cursor > best.cursor || result.cursor == best.cursor && best.node == node && best.error == null) best = result;
        }
        return best;
    }
}
