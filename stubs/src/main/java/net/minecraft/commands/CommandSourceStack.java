// Stand-in for Minecraft 1.21.1 (commands): written from galroro's call sites.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Who runs a command: the server, an optional entity, a permission level (0-4) and a name. Every message sent to
 * the source is kept in {@link #getFeedback()} (shared with sources derived by {@code with...}) and handed to the
 * output {@link CommandSource} (set with {@link #withSource}) when that accepts it; a player source also receives
 * it through {@code sendSystemMessage}.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final @Nullable Entity entity;
    private final int permissionLevel;
    private final String textName;
    private final List<Component> feedback;
    private final boolean silent;
    private final CommandSource output;

    public CommandSourceStack(MinecraftServer server, @Nullable Entity entity, int permissionLevel, String textName) {
        this(server, entity, permissionLevel, textName, new ArrayList<>(), false, CommandSource.NULL);
    }

    private CommandSourceStack(MinecraftServer server, @Nullable Entity entity, int permissionLevel, String textName, List<Component> feedback,
                               boolean silent, CommandSource output) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.feedback = feedback;
        this.silent = silent;
        this.output = output;
    }

    public CommandSourceStack withEntity(Entity entity) { return new CommandSourceStack(server, entity, permissionLevel, entity.getName().getString(), feedback, silent, output); }
    public CommandSourceStack withPermission(int level) { return new CommandSourceStack(server, entity, level, textName, feedback, silent, output); }
    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(server, entity, permissionLevel, textName, feedback, true, output); }
    /** A copy whose messages also go to {@code source}. */
    public CommandSourceStack withSource(CommandSource source) { return new CommandSourceStack(server, entity, permissionLevel, textName, feedback, silent, source); }

    public MinecraftServer getServer() { return server; }
    public @Nullable Entity getEntity() { return entity; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return entity != null ? entity.getDisplayName() : Component.literal(textName); }
    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public int getPermissionLevel() { return permissionLevel; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public @Nullable ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerLevel getLevel() { return entity != null && entity.level() instanceof ServerLevel l ? l : server.overworld(); }
    public Vec3 getPosition() { return entity != null ? entity.position() : Vec3.ZERO; }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw new CommandSyntaxException("An entity is required to run this command here");
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** Every message this source (and the sources derived from it) received, in order. */
    public List<Component> getFeedback() { return feedback; }

    public List<String> getFeedbackLines() { return feedback.stream().map(Component::getString).toList(); }

    public void sendSystemMessage(Component message) { send(message, true); }

    private void send(Component message, boolean accepted) {
        if (silent) return;
        feedback.add(message);
        if (accepted) output.sendSystemMessage(message);
        if (entity instanceof ServerPlayer p && p != output) p.sendSystemMessage(message);
    }

    /** {@code allowLogging} (tell operators) has no effect here. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) { send(message.get(), output.acceptsSuccess()); }

    /** Sent in red. */
    public void sendFailure(Component message) { send(message.copy().withStyle(ChatFormatting.RED), output.acceptsFailure()); }
}
