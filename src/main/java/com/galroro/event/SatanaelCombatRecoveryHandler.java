/*
 * Every 20 ticks on the server, restores a configured fraction of max magicule to living players
 * who have the SATANAEL_COMBAT effect. The restored amount is capped at the smaller of max
 * magicule and a positive limited spiritual maximum.
 */
package com.galroro.event;

import com.galroro.config.SatanaelConfig;
import com.galroro.registry.GalroRoMobEffects;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class SatanaelCombatRecoveryHandler {
    private SatanaelCombatRecoveryHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()
                || !player.isAlive()
                || player.tickCount % 20 != 0
                || !player.hasEffect(GalroRoMobEffects.SATANAEL_COMBAT)) {
            return;
        }

        double maximumMagicule = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
        // Recovery is computed from the uncapped maximum. Example: max 10000 with fraction 0.01
        // gives 100 per cycle; a limited maximum of 5000 caps the result, so 4950 rises to 5000.
        double recovery = maximumMagicule * Math.max(0.0D,
                SatanaelConfig.get().Satanael.combatMagiculeRecoveryFraction);
        double limitedMaximum = player.getAttributeValue(TensuraAttributes.LIMITED_SPIRITUAL_MAX_MAGICULE);
        if (limitedMaximum > 0.0D) {
            maximumMagicule = Math.min(maximumMagicule, limitedMaximum);
        }
        // A zero or negative fraction, or a non-positive cap, means no recovery.
        if (recovery <= 0.0D || maximumMagicule <= 0.0D) {
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double currentMagicule = existence.getMagicule();
        // Magicule already at or above the cap is left alone, never lowered.
        if (currentMagicule >= maximumMagicule) {
            return;
        }

        existence.setMagicule(Math.min(maximumMagicule, currentMagicule + recovery));
        existence.markDirty();
    }
}
