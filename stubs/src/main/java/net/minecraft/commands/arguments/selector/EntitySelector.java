// Stand-in for Minecraft 1.21.1 (commands): written from galroro's call sites.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** A parsed target: a player name, {@code @s} (the source's own player) or {@code @p} (the nearest player). */
public record EntitySelector(String text) {
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found = switch (text) {
            case "@s" -> source.getPlayer();
            case "@p" -> {
                Vec3 from = source.getPosition();
                yield source.getServer().getPlayerList().getPlayers().stream()
                        .min(Comparator.comparingDouble((ServerPlayer p) -> p.position().distanceToSqr(from))).orElse(null);
            }
            default -> source.getServer().getPlayerList().getPlayerByName(text);
        };
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
