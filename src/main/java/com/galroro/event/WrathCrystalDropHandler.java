/*
 * Drops one Wrath Crystal at a dying entity's position, on the server only, when the victim or its
 * living killer has either Satanael's rampage effect or Tensura's rampage effect. The drop chance
 * comes from config and is clamped to [0, 1]. Killers that are not living entities are treated as
 * absent, so in that case only the victim's effects count.
 */
package com.galroro.event;

import com.galroro.config.SatanaelConfig;
import com.galroro.registry.GalroRoItems;
import com.galroro.registry.GalroRoMobEffects;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "galroro")
public final class WrathCrystalDropHandler {
    private WrathCrystalDropHandler() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel)) return;

        LivingEntity killer = event.getSource().getEntity() instanceof LivingEntity living
                ? living
                : null;
        if (!hasRampage(victim) && (killer == null || !hasRampage(killer))) return;

        double chance = clamp01(SatanaelConfig.get().Satanael.wrathCrystalDropChance);
        // nextDouble returns a value in [0, 1), so a chance of 0 never drops, 1 always drops, and
        // 0.25 drops only when the roll is below 0.25.
        if (victim.getRandom().nextDouble() >= chance) return;

        victim.spawnAtLocation(new ItemStack(GalroRoItems.WRATH_CRYSTAL.get()));
    }

    private static boolean hasRampage(LivingEntity entity) {
        return entity.hasEffect(GalroRoMobEffects.SATANAEL_RAMPAGE)
                || entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
    }

    /**
     * Keeps a misconfigured chance usable: -0.3 becomes 0 and 1.7 becomes 1.
     */
    private static double clamp01(double value) {
        return Math.max(0D, Math.min(1D, value));
    }
}
