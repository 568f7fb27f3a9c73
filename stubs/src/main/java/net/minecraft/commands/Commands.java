// Stand-in for Minecraft 1.21.1 (commands): written from galroro's call sites.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

/** The server's command tree and the running of command text against it. */
public class Commands {
    public static final int LEVEL_ALL = 0, LEVEL_MODERATORS = 1, LEVEL_GAMEMASTERS = 2, LEVEL_ADMINS = 3, LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /**
     * Runs {@code command} (a leading "/" is dropped) and returns its result. A syntax error, or an exception thrown
     * by the command, is reported to the source with sendFailure and gives 0.
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String text = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(text, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.translatable("command.failed").append(": " + e));
        }
        return 0;
    }
}
