// Stand-in for Brigadier (Mojang command library): written from galroro's call sites.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the command tree and runs input against it: words are separated by single spaces; at each node
 * the children the source may use are tried (literals before arguments) and the first path that reads the
 * whole input wins; the command of the node where the input ends is run.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }
    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(new StringReader(input), source); }

    /**
     * There are no redirects, forks or result consumer here, unlike Brigadier's execute.
     */
    public int execute(StringReader input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source, input.getString(), java.util.Map.of());
        CommandSyntaxException[] firstError = new CommandSyntaxException[1];
        Match<S> match = parse(root, input, context, firstError);
        if (match == null) {
            if (firstError[0] != null) throw firstError[0];
            throw input.error("Unknown or incomplete command, see below for error");
        }
        if (match.node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input.getString(), input.getString().length());
        return match.node.getCommand().run(match.context);
    }

    private record Match<S>(CommandNode<S> node, CommandContext<S> context) {}

    /**
     * This stops at the first child path that reads all the input and also tries argument children
     * after a literal fails. Brigadier's parser keeps only the literal whose name matches, when
     * one does, and ranks every path it parsed.
     */
    private Match<S> parse(CommandNode<S> node, StringReader reader, CommandContext<S> context, CommandSyntaxException[] firstError) {
        if (!reader.canRead()) return new Match<>(node, context);
        if (node != root) {
            if (reader.peek() != ' ') { recordError(firstError, reader.error("Expected whitespace to end one argument, but found trailing data")); return null; }
            reader.skip();
        }
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        children.sort((a, b) -> Boolean.compare(!(a instanceof LiteralCommandNode), !(b instanceof LiteralCommandNode)));
        int start = reader.getCursor();
        for (CommandNode<S> child : children) {
            if (!child.canUse(context.getSource())) continue;
            CommandContext<S> childContext = context.copy();
            try {
                child.parse(reader, childContext);
            } catch (CommandSyntaxException e) {
                recordError(firstError, e);
                reader.setCursor(start);
                continue;
            } catch (RuntimeException e) {
                recordError(firstError, reader.error(String.valueOf(e.getMessage())));
                reader.setCursor(start);
                continue;
            }
            Match<S> match = parse(child, reader, childContext, firstError);
            if (match != null) return match;
            reader.setCursor(start);
        }
        recordError(firstError, reader.error("Incorrect argument for command"));
        return null;
    }

    private static void recordError(CommandSyntaxException[] first, CommandSyntaxException e) {
        if (first[0] == null || e.getCursor() > first[0].getCursor()) first[0] = e;
    }
}
