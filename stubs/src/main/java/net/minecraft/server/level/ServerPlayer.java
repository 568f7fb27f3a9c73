// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * A player on the server: game mode, permission level, connection, advancements, the menus' container counter,
 * and the system messages it was sent (in {@link #messages}, for tests and the console).
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    /** Every system/chat/action-bar message sent to this player, in order. */
    public final List<Component> messages = new ArrayList<>();
    public int containerCounter;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }

    // ---- messages
    @Override public void sendSystemMessage(Component message) { messages.add(message); }
    public void sendSystemMessage(Component message, boolean overlay) { messages.add(message); }
    @Override public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }

    // ---- game mode and permissions
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    /** Switches the game mode and sets the abilities that go with it. */
    public boolean setGameMode(GameType type) {
        if (gameMode.getGameModeForPlayer() == type) return false;
        gameMode.changeGameModeForPlayer(type);
        boolean creative = type == GameType.CREATIVE, spectator = type == GameType.SPECTATOR;
        getAbilities().instabuild = creative;
        getAbilities().invulnerable = creative || spectator;
        getAbilities().mayfly = creative || spectator;
        getAbilities().flying = spectator || creative && getAbilities().flying;
        getAbilities().mayBuild = type == GameType.SURVIVAL || creative;
        onUpdateAbilities();
        return true;
    }

    /** The set permission level, or 4 for an operator. */
    public int getPermissionLevel() { return Math.max(permissionLevel, server.getPlayerList().isOp(getGameProfile()) ? 4 : 0); }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    // ---- combat
    @Override
    public boolean canHarmPlayer(Player other) { return server.isPvpAllowed() && super.canHarmPlayer(other); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.getEntity() instanceof Player attacker && attacker != this && !canHarmPlayer(attacker)) return false;
        return super.hurt(source, amount);
    }

    // ---- actions
    /** Breaks a block as this player, through the game mode (BlockEvent.BreakEvent, then the block becomes air). */
    public boolean breakBlock(BlockPos pos) { return gameMode.destroyBlock(pos); }

    /** Moves to a position, in another level if given one (posting PlayerChangedDimensionEvent). */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (target == from) {
            moveTo(x, y, z, yRot, xRot);
        } else {
            from.removeEntity(this);
            setLevel(target);
            moveTo(x, y, z, yRot, xRot);
            target.addDuringTeleport(this);
            ResourceKey<Level> fromKey = from.dimension();
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, target.dimension()));
        }
        setYHeadRot(yRot);
    }

    /** Slot contents go to this player's client, into its open menu when that has the same container id. */
    private final ContainerSynchronizer containerSynchronizer = (menu, slot, stack) -> {
        Player client = Minecraft.getInstance().player;
        if (client != null && client.getUUID().equals(getUUID()) && client.containerMenu.containerId == menu.containerId
                && slot < client.containerMenu.slots.size()) client.containerMenu.getSlot(slot).set(stack);
    };

    public void initMenu(AbstractContainerMenu menu) { menu.setSynchronizer(containerSynchronizer); }

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /**
     * Copies what survives a respawn from the old player: inventory (when keepEverything or keepInventory),
     * health and effects (keepEverything), game mode, permission level, received messages and the persisted data.
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        if (keepEverything || level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) getInventory().replaceWith(old.getInventory());
        if (keepEverything) {
            setHealth(old.getHealth());
            old.getActiveEffects().forEach(effect -> forceAddEffect(new MobEffectInstance(effect), null));
        }
        setGameMode(old.gameMode.getGameModeForPlayer());
        permissionLevel = old.permissionLevel;
        messages.addAll(old.messages);
        CompoundTag persisted = old.getPersistentData().getCompound(PERSISTED_NBT_TAG);
        if (!persisted.isEmpty()) getPersistentData().put(PERSISTED_NBT_TAG, persisted.copy());
    }
}
