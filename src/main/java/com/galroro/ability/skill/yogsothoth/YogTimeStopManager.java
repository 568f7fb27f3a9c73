/*
 * Runs a server-wide time stop that one player toggles on and off. toggle checks the single-player
 * conditions and the permanent skill, charges magicules and saves the server's prior freeze state
 * in an ActiveStop keyed by server. It then freezes the tick rate, broadcasts the state and spawns
 * an expanding wave. The owner's post-tick handler keeps the stop going, re-freezes, drains
 * magicules on an interval and calls stop when a condition lapses. stop removes the record,
 * announces the end, spawns a contracting wave and restores the saved tick state, while clients
 * mirror the state through setClientState.
 */
package com.galroro.ability.skill.yogsothoth;

import com.galroro.GalroRoMod;
import com.galroro.entity.YogTimeStopWaveEntity;
import com.galroro.network.YogTimeStopStatePayload;
import com.galroro.registry.GalroRoEntityTypes;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-authoritative Yog-Sothoth time-stop lifecycle.
 *
 * <p>The stop freezes the entire server tick rate.</p>
 */
@EventBusSubscriber(modid = "galroro", bus = EventBusSubscriber.Bus.GAME)
public final class YogTimeStopManager {
    /**
     * Key looked up in the player's skill storage by hasPermanentYogSothoth, both directly and
     * while scanning learned skills.
     */
    public static final ResourceLocation YOG_SOTHOTH_ID =
        ResourceLocation.fromNamespaceAndPath("galroro", "yog_sothoth");

    /**
     * Holds at most one record per server, and an entry's presence is what isActive reports. Weak
     * keys keep a discarded server from staying reachable through this map, and the synchronized
     * wrapper guards single map calls.
     */
    private static final Map<MinecraftServer, ActiveStop> ACTIVE_STOPS =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Client-side mirror of whether a stop is active, written only through setClientState;
     * volatile so reads on other threads see the latest write.
     */
    private static volatile boolean clientActive;
    /**
     * Owner of the stop as the client last heard it; null whenever no stop is active.
     */
    private static volatile UUID clientOwnerId;

    private YogTimeStopManager() {
    }

    /**
     * Returns true when this call started or ended a stop. If a stop exists, only its owner may
     * end it, and anyone else gets false without any change.
     */
    public static boolean toggle(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }

        ActiveStop current = ACTIVE_STOPS.get(server);
        if (current != null) {
            if (!current.ownerId.equals(player.getUUID())) {
                return false;
            }
            stop(server, player);
            return true;
        }

        // Activation is restricted to a single logged-in player on a
        // non-published, non-dedicated server. The owner must also own the
        // skill permanently.
        if (isMultiplayerServer(server) || !player.isAlive() || !hasPermanentYogSothoth(player)) {
            return false;
        }

        // The freeze state and pending step ticks are read before anything changes, so
        // restoreTickRate can later put the server back exactly as it was.
        ServerTickRateManager tickRate = server.tickRateManager();
        boolean previouslyFrozen = tickRate.isFrozen();
        int previousStepTicks = tickRate.frozenTicksToRun();
        // The first second's cost is charged up front, before any record exists, so a failed
        // charge leaves nothing to undo.
        if (!drainMagicules(player)) {
            return fail(player, "tensura.skill.lack_magicule");
        }
        // Ends any tick sprint so the server does not run ahead just as it is frozen.
        tickRate.stopSprinting();

        Vec3 centre = centreOf(player);
        ActiveStop active = new ActiveStop(
            player.getUUID(),
            previouslyFrozen,
            previousStepTicks,
            player.level().dimension(),
            centre
        );
        // Inserted before broadcasting, because broadcast reads the owner id from this map.
        ACTIVE_STOPS.put(server, active);

        // If freezing fails and the server is not frozen, roll back and refund;
        // if it ended up frozen anyway, keep the stop.
        try {
            tickRate.setFrozen(true);
            // Clears any pending step so the frozen server does not advance a few more ticks.
            tickRate.stopStepping();
        } catch (RuntimeException failure) {
            // remove with the value removes only this record, and the refund returns the cost
            // charged above.
            if (!tickRate.isFrozen()) {
                ACTIVE_STOPS.remove(server, active);
                refundMagicules(player);
                GalroRoMod.LOGGER.warn("Failed to freeze the server for Yog-Sothoth time stop", failure);
                return false;
            }
            GalroRoMod.LOGGER.warn("Yog-Sothoth time-stop state packet failed during activation", failure);
        }

        try {
            broadcast(server, true);
        } catch (RuntimeException failure) {
            GalroRoMod.LOGGER.warn("Failed to synchronize Yog-Sothoth time-stop state", failure);
        }
        // A failing cosmetic effect does not abort the activation.
        try {
            spawnWave(player.serverLevel(), centre, false);
        } catch (RuntimeException failure) {
            GalroRoMod.LOGGER.warn("Failed to spawn Yog-Sothoth time-stop start wave", failure);
        }
        return true;
    }

    /**
     * Shows the message on the action bar and always returns false, so callers can return its
     * result directly; a failure to display it is only logged.
     */
    private static boolean fail(ServerPlayer player, String translationKey) {
        try {
            player.displayClientMessage(Component.translatable(translationKey), true);
        } catch (RuntimeException failure) {
            GalroRoMod.LOGGER.debug("Failed to report Yog-Sothoth time-stop activation failure", failure);
        }
        return false;
    }

    /**
     * Ends the stop only when this player owns it; the server-side logout handler uses it.
     */
    public static void stopIfOwner(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        ActiveStop active = ACTIVE_STOPS.get(server);
        if (active != null && active.ownerId.equals(player.getUUID())) {
            stop(server, player);
        }
    }

    public static boolean isActive(MinecraftServer server) {
        return server != null && ACTIVE_STOPS.containsKey(server);
    }

    public static boolean isActiveForOwner(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        MinecraftServer server = player.getServer();
        ActiveStop active = server == null ? null : ACTIVE_STOPS.get(server);
        return active != null && active.ownerId.equals(player.getUUID());
    }

    /**
     * On the client this answers from the mirrored flag; on the server it checks the map for the
     * entity's server.
     */
    public static boolean isTimeStopActive(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (entity.level().isClientSide()) {
            return clientActive;
        }
        MinecraftServer server = entity.level().getServer();
        return server != null && isActive(server);
    }

    public static boolean isClientActive() {
        return clientActive;
    }

    public static void setClientActive(boolean active) {
        setClientState(active, null);
    }

    /**
     * When inactive the given owner is dropped, so setClientState(false, someId) stores null. The
     * owner is written before the flag, so a reader that sees the flag true and then reads the
     * owner sees that owner.
     */
    public static void setClientState(boolean active, UUID ownerId) {
        // The owner is only kept while a stop is active.
        clientOwnerId = active ? ownerId : null;
        clientActive = active;
    }

    /** Whether an entity keeps ticking during the stop: the wave itself and anything owned by the caster. */
    public static boolean shouldTickDuringTimeStop(Entity entity) {
        if (entity instanceof YogTimeStopWaveEntity) {
            return true;
        }
        // Entities other than the wave never keep ticking on a client that has no active stop;
        // otherwise ownership is traced back to the mirrored owner.
        if (entity.level().isClientSide()) {
            if (!clientActive) {
                return false;
            }
            return isOwnedBy(entity, clientOwnerId);
        }
        MinecraftServer server = entity.level().getServer();
        ActiveStop stop = server == null ? null : ACTIVE_STOPS.get(server);
        return stop != null && isOwnedBy(entity, stop.ownerId);
    }

    /**
     * Does work only for the player who owns the stop on this server; every other player returns
     * at once.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }

        // Another player connected, or the server was published, after the
        // stop began: cancel it.
        ActiveStop active = ACTIVE_STOPS.get(server);
        if (active == null || !active.ownerId.equals(player.getUUID())) {
            return;
        }
        // Checked before anything else so that a second player joining or the world being
        // published ends the stop on the owner's next tick.
        if (isMultiplayerServer(server)) {
            stop(server, player);
            return;
        }

        // Track the most recent owner location for cancellation during a dimension transition.
        active.dimension = player.level().dimension();
        active.lastCentre = centreOf(player);

        // Death, removal or losing the permanent skill all end the stop through the normal path,
        // with broadcast and end wave.
        if (!player.isAlive() || player.isRemoved() || !hasPermanentYogSothoth(player)) {
            stop(server, player);
            return;
        }

        // Re-freeze if something else unfroze the server while the stop is active.
        if (!server.tickRateManager().isFrozen()) {
            server.tickRateManager().setFrozen(true);
        }

        // The countdown starts at the full interval, so if the interval is 20, the first drain
        // after activation comes on the owner's 20th tick. It then resets and repeats, and a
        // failed drain ends the stop.
        active.ticksUntilDrain--;
        if (active.ticksUntilDrain > 0) {
            return;
        }
        active.ticksUntilDrain = YogSothothSkill.timeStopDrainIntervalTicks();
        if (!drainMagicules(player)) {
            stop(server, player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NetworkManager.sendToPlayer(player, new YogTimeStopStatePayload(
                isActive(player.getServer()), activeOwner(player.getServer())
            ));
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // On the server the leaving player ends the stop if they own it; any other entity type
        // falls to the client branch.
        if (event.getEntity() instanceof ServerPlayer player) {
            stopIfOwner(player);
        } else {
            // Client side: clear the local time-stop state.
            setClientState(false, null);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // A null owner skips the broadcast and the end wave, so shutdown only restores the tick
        // state.
        stop(event.getServer(), null);
    }

    private static void stop(MinecraftServer server, ServerPlayer owner) {
        // Removing first makes repeated calls no-ops and means the end broadcast carries a null
        // owner.
        ActiveStop active = ACTIVE_STOPS.remove(server);
        if (active == null) {
            return;
        }

        // With an owner, the live position and level are used; without one, the last tracked
        // values stand in.
        Vec3 centre = owner != null ? centreOf(owner) : active.lastCentre;
        ServerLevel level = owner != null ? owner.serverLevel() : server.getLevel(active.dimension);

        if (owner != null) {
            try {
                broadcast(server, false);
            } catch (RuntimeException failure) {
                GalroRoMod.LOGGER.warn("Failed to broadcast Yog-Sothoth time-stop end", failure);
            }
        }

        if (owner != null && level != null) {
            try {
                spawnWave(level, centre, true);
            } catch (RuntimeException failure) {
                GalroRoMod.LOGGER.warn("Failed to spawn Yog-Sothoth time-stop end wave", failure);
            }
        }
        // Runs whenever a record was removed, even if the broadcast or wave above failed.
        restoreTickRate(server, active);
    }

    /**
     * Returns true if the charge succeeded; creative players pay nothing. Any exception or a
     * missing existence counts as a failed charge.
     */
    private static boolean drainMagicules(ServerPlayer player) {
        if (player.isCreative()) {
            return true;
        }

        double cost = YogSothothSkill.timeStopMagiculeCostPerSecond();
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if (existence == null) {
                return false;
            }

            // Reject non-finite stock and stock below the cost (with a small tolerance).
            double available = existence.getMagicule();
            // The tolerance lets float noise pass: with a cost of 10 and 9.99999995 available,
            // 9.99999995 plus 1e-7 is not below 10, so the charge goes through.
            if (!Double.isFinite(available) || available + 1.0e-7 < cost) {
                return false;
            }

            // The clamp keeps the stock at zero in that tolerance case instead of a tiny negative
            // value.
            existence.setMagicule(Math.max(0.0, available - cost));
            existence.markDirty();
        } catch (RuntimeException ignored) {
            return false;
        }

        // The charge stands even if the sync fails; only a warning is logged.
        try {
            ((StorageHolder) player).manasCore$sync(player);
        } catch (RuntimeException failure) {
            GalroRoMod.LOGGER.warn("Failed to synchronize magicules for Yog-Sothoth time stop", failure);
        }
        return true;
    }

    /**
     * Adds back exactly one per-second cost, matching the single charge toggle made. Creative
     * players are skipped, mirroring drainMagicules.
     */
    private static void refundMagicules(ServerPlayer player) {
        if (player.isCreative()) {
            return;
        }

        double cost = YogSothothSkill.timeStopMagiculeCostPerSecond();
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if (existence == null) {
                return;
            }

            double available = existence.getMagicule();
            if (!Double.isFinite(available)) {
                return;
            }
            existence.setMagicule(available + cost);
            existence.markDirty();
        } catch (RuntimeException failure) {
            GalroRoMod.LOGGER.warn("Failed to refund magicules after Yog-Sothoth activation failure", failure);
            return;
        }

        try {
            ((StorageHolder) player).manasCore$sync(player);
        } catch (RuntimeException failure) {
            GalroRoMod.LOGGER.warn("Failed to synchronize Yog-Sothoth magicule refund", failure);
        }
    }

    /**
     * Example: if the server was already frozen with 5 step ticks pending, it stays frozen and
     * stepping resumes for 5 ticks; if it was running, it is unfrozen.
     */
    private static void restoreTickRate(MinecraftServer server, ActiveStop active) {
        if (server == null || active == null) {
            return;
        }
        try {
            ServerTickRateManager tickRate = server.tickRateManager();
            // Restores the frozen flag saved at activation rather than simply unfreezing.
            tickRate.setFrozen(active.previouslyFrozen);
            if (active.previouslyFrozen && active.previousStepTicks > 0) {
                // Resume any stepping that was in progress before the stop.
                tickRate.stepGameIfPaused(active.previousStepTicks);
            }
        } catch (RuntimeException failure) {
            GalroRoMod.LOGGER.error("Failed to restore tick rate after Yog-Sothoth time stop", failure);
        }
    }

    /**
     * Tries the direct lookup first, then scans learned skills for a permanent instance with the
     * same id; any exception yields false.
     */
    private static boolean hasPermanentYogSothoth(ServerPlayer player) {
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            ManasSkillInstance instance = storage.getSkill(YOG_SOTHOTH_ID).orElse(null);
            if (isPermanent(instance)) {
                return true;
            }

            for (ManasSkillInstance learned : storage.getLearnedSkills()) {
                if (learned != null
                    && YOG_SOTHOTH_ID.equals(learned.getSkillId())
                    && isPermanent(learned)) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

    private static boolean isPermanent(ManasSkillInstance instance) {
        // Permanent here means neither temporary nor a sub-instance.
        return instance != null && !instance.isTemporarySkill() && !instance.isSubInstance();
    }

    /**
     * The owner is included only when announcing a start with a record present; an end
     * announcement always carries null.
     */
    private static void broadcast(MinecraftServer server, boolean active) {
        ActiveStop current = ACTIVE_STOPS.get(server);
        YogTimeStopStatePayload payload = new YogTimeStopStatePayload(
            active, active && current != null ? current.ownerId : null
        );
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            NetworkManager.sendToPlayer(player, payload);
        }
    }

    private static UUID activeOwner(MinecraftServer server) {
        ActiveStop active = server == null ? null : ACTIVE_STOPS.get(server);
        return active == null ? null : active.ownerId;
    }

    /**
     * Any dedicated server, published world or more than one connected player counts as
     * multiplayer and blocks or ends the stop.
     */
    private static boolean isMultiplayerServer(MinecraftServer server) {
        return server != null
            && (server.isDedicatedServer()
            || server.isPublished()
            || server.getPlayerList().getPlayers().size() > 1);
    }

    /**
     * contracting is false for the start wave and true for the end wave; if the entity type cannot
     * create an instance, no wave appears.
     */
    private static void spawnWave(ServerLevel level, Vec3 centre, boolean contracting) {
        YogTimeStopWaveEntity wave = GalroRoEntityTypes.YOG_TIME_STOP_WAVE.get().create(level);
        if (wave == null) {
            return;
        }
        wave.initialize(centre, contracting);
        level.addFreshEntity(wave);
    }

    private static Vec3 centreOf(ServerPlayer player) {
        // Half the bounding-box height above the feet, so waves are centred on the body.
        return player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
    }

    /**
     * Determines whether an entity belongs to the given owner.
     *
     * <p>Follows up to four links of projectile owner or ownable owner, and
     * also accepts living entities whose Tensura summoner, permanent owner or
     * temporary owner is the given owner.</p>
     */
    private static boolean isOwnedBy(Entity entity, UUID ownerId) {
        Entity current = entity;
        // Follows at most four hops. For an arrow shot by a tamed animal, the arrow leads to the
        // animal, the animal to its owner, and the player is matched on the third pass.
        for (int i = 0; i < 4 && current != null; i++) {
            // Any player ends the walk, and the result is true only if that player is the owner.
            if (current instanceof Player player) {
                return ownerId != null && ownerId.equals(player.getUUID());
            }
            Entity next = null;

            try {
                if (current instanceof Projectile projectile) {
                    next = projectile.getOwner();
                }
                if (next == null && current instanceof OwnableEntity ownable) {
                    next = ownable.getOwner();
                }
            } catch (RuntimeException ignored) {
                next = null;
            }

            // Tensura ownership is consulted only when no vanilla owner link was found; a match
            // ends the walk with true.
            if (next == null && current instanceof LivingEntity living) {
                try {
                    IExistence existence = TensuraStorages.getExistenceFrom(living);
                    if (existence != null) {
                        UUID summoner = existence.getSummoner();
                        UUID permanentOwner = existence.getPermanentOwner();
                        UUID temporaryOwner = existence.getTemporaryOwner();
                        if (ownerId != null
                            && (ownerId.equals(summoner) || ownerId.equals(permanentOwner) || ownerId.equals(temporaryOwner))) {
                            return true;
                        }
                    }
                } catch (RuntimeException ignored) {
                    // Soft capability remains optional for plain vanilla/non-Tensura entities.
                }
            }

            // An entity that names itself as owner would loop, so the walk stops there.
            if (next == current) {
                return false;
            }
            current = next;
        }
        return false;
    }

    /**
     * Per-server record of one stop. Owner and prior tick state are fixed at activation, position
     * and dimension follow the owner each tick, and the drain countdown is decremented by the tick
     * handler.
     */
    private static final class ActiveStop {
        private final UUID ownerId;
        private final boolean previouslyFrozen;
        private final int previousStepTicks;
        private ResourceKey<Level> dimension;
        private Vec3 lastCentre;
        /**
         * Starts at the full interval because activation already charged the first cost.
         */
        private int ticksUntilDrain = YogSothothSkill.timeStopDrainIntervalTicks();

        private ActiveStop(
            UUID ownerId,
            boolean previouslyFrozen,
            int previousStepTicks,
            ResourceKey<Level> dimension,
            Vec3 lastCentre
        ) {
            this.ownerId = ownerId;
            this.previouslyFrozen = previouslyFrozen;
            this.previousStepTicks = previousStepTicks;
            this.dimension = dimension;
            this.lastCentre = lastCentre;
        }
    }
}
