/*
 * Moves data stored under the legacy BEELZEBUB skill id to BEELZEBUTH. Unique ownership is
 * migrated through LegacySkillIds.migrateUniqueOwnership as the server starts. A player's skill
 * locks and STExtras compat data are migrated through migratePlayerLocks.
 */
package com.galroro.event;

import com.galroro.compat.stextras.STExtrasCompat;
import com.galroro.registry.LegacySkillIds;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

@EventBusSubscriber(modid = "galroro")
public final class LegacySkillIdMigrationHandler {
    private LegacySkillIdMigrationHandler() {
    }

    @SubscribeEvent
    public static void onServerStarting(final ServerStartingEvent event) {
        // Works on the overworld's unique storage, since that is where truly-unique ownership is
        // read.
        LegacySkillIds.migrateUniqueOwnership(TensuraStorages.getUniqueStorageFrom(event.getServer().overworld()));
    }

    /**
     * Replaces a lock on the legacy id with one on the new id, adding it only if absent so no
     * duplicate arises. The STExtras migration runs whether or not a lock was present.
     */
    public static void migratePlayerLocks(final ServerPlayer player) {
        final ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
        if (data.getLockedSkills().contains(LegacySkillIds.BEELZEBUB)) {
            if (!data.getLockedSkills().contains(LegacySkillIds.BEELZEBUTH)) {
                data.addLockedSkill(LegacySkillIds.BEELZEBUTH);
            }
            data.removeLockedSkill(LegacySkillIds.BEELZEBUB);
            data.markDirty();
        }
        STExtrasCompat.migrateSkillId(player, LegacySkillIds.BEELZEBUB, LegacySkillIds.BEELZEBUTH);
    }
}
