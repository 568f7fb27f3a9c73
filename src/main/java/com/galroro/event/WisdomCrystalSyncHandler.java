package com.galroro.event;

import com.galroro.item.CrystalLockState;
import com.galroro.network.SyncCrystalLockPayload;

import dev.architectury.networking.NetworkManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Sends a player's crystal locks to their client, and keeps the crystal state across login and
 * respawn.
 */
@EventBusSubscriber(modid = "galroro")
public final class WisdomCrystalSyncHandler {
    private WisdomCrystalSyncHandler() {
    }

    /** Sends the whole set, so the client never keeps a lock the server no longer has. */
    public static void syncTo(ServerPlayer player) {
        NetworkManager.sendToPlayer(player, new SyncCrystalLockPayload(CrystalLockState.getCrystalLocks(player)));
    }

    /**
     * The client starts every session with an empty set, so a joining player gets the current
     * locks at once. Legacy ids are migrated first, so the client sees current ids.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CrystalLockState.migrateLegacySkillIds(player);
            syncTo(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        CrystalLockState.copyToClone(event.getOriginal(), event.getEntity());
    }
}
