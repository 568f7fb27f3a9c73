/*
 * Keeps the client's record of entities marked by analysis payloads so the renderer can ask
 * whether each one should glow. update stores, per network entity id, the target UUID and an
 * expiry game time; shouldGlow answers per entity and evicts stale entries; a client tick prunes
 * the rest, and logout wipes everything. Entries belong to the ClientLevel they were recorded in,
 * and ensureLevel empties the map whenever that level changes.
 */
package com.galroro.client;

import com.galroro.network.SamaelAnalysisPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "galroro", value = Dist.CLIENT)
public final class SamaelAnalysisVisuals {
    public static final int PURPLE_OUTLINE = 0xB24CFF;
    private record State(UUID targetId, long expiresAt) {}
    /**
     * Keyed by network entity id; the stored UUID lets a reused id on a different entity be told
     * apart.
     */
    private static final Map<Integer, State> ANALYZED = new HashMap<>();
    private static ClientLevel stateLevel;

    private SamaelAnalysisVisuals() {}

    public static void update(SamaelAnalysisPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        ensureLevel(level);
        // A duration of zero or less unmarks the entity instead of storing it.
        if (payload.durationTicks() <= 0) {
            ANALYZED.remove(payload.entityId());
            return;
        }
        // Expiry is the current game time plus the duration, e.g. 1000 + 200 → glow until game
        // time reaches 1200.
        ANALYZED.put(payload.entityId(), new State(
                payload.targetId(), level.getGameTime() + payload.durationTicks()));
    }

    public static boolean shouldGlow(Entity entity) {
        if (entity == null) return false;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || entity.level() != level) return false;
        ensureLevel(level);
        State state = ANALYZED.get(entity.getId());
        if (state == null) return false;
        // Expired, dead or mismatched entries are removed as soon as they are queried.
        if (state.expiresAt() <= level.getGameTime() || !entity.isAlive()
                || !entity.getUUID().equals(state.targetId())) {
            ANALYZED.remove(entity.getId());
            return false;
        }
        return true;
    }

    private static void ensureLevel(ClientLevel level) {
        if (stateLevel != level) {
            ANALYZED.clear();
            stateLevel = level;
        }
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            clear();
            return;
        }
        ensureLevel(level);
        var iterator = ANALYZED.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Entity entity = level.getEntity(entry.getKey());
            State state = entry.getValue();
            // Unlike shouldGlow, an entity not currently loaded (null) is kept until its expiry
            // time.
            if (state.expiresAt() <= level.getGameTime() || (entity != null
                    && (!entity.isAlive() || !entity.getUUID().equals(state.targetId())))) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        ANALYZED.clear();
        stateLevel = null;
    }
}
