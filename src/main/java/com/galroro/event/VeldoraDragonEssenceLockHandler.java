/*
 * Counts how many Dragon Essence items a Veldora holder finishes using. Once the count reaches 10,
 * it adds a crystal lock for Veldora and syncs wisdom-crystal state to that player. Counting stops
 * once Veldora is crystal-locked, and nothing happens when the config disables crystal locking for
 * Veldora.
 */
package com.galroro.event;

import com.galroro.config.GalroRoConfig;
import com.galroro.item.CrystalLockState;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

@EventBusSubscriber(modid = "galroro")
public final class VeldoraDragonEssenceLockHandler {
    private VeldoraDragonEssenceLockHandler() {}

    @SubscribeEvent
    public static void onFinishItemUse(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getItem().getItem() != TensuraMobDropItems.DRAGON_ESSENCE.get()) return;
        if (!SkillUtils.hasSkill(player, GalroRoSkills.VELDORA.get())) return;

        ResourceLocation veldoraId = GalroRoSkills.VELDORA.get().getRegistryName();
        if (GalroRoConfig.disableCrystalSkillLocking(veldoraId)) return;
        if (veldoraId == null || CrystalLockState.isCrystalLocked(player, veldoraId)) return;

        // incrementEaten returns the updated count. From the tenth use on, each use tries the
        // lock, and the client sync is sent only when addCrystalLock returns true.
        int eaten = CrystalLockState.incrementEaten(player, veldoraId);
        if (eaten >= 10 && CrystalLockState.addCrystalLock(player, veldoraId)) {
            WisdomCrystalSyncHandler.syncTo(player);
        }
    }
}
