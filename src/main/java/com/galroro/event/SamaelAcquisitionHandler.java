/*
 * Once per second, grants Samael to a player who lacks it, has mastered permanent Poison and
 * Merciless, passes UltimateSkillProtector, and has enough magicules. The magicule cost is charged
 * only after the skill is learned. Logout, dimension change and server stop clear SamaelSkill
 * holds so none outlive the player's session or the server.
 */
package com.galroro.event;

import com.galroro.ability.skill.samael.SamaelSkill;
import com.galroro.config.SamaelConfig;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "galroro")
public final class SamaelAcquisitionHandler {
    private SamaelAcquisitionHandler() {}

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SamaelSkill.cancelHold(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        SamaelSkill.cancelHold(event.getEntity());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        SamaelSkill.clearHolds();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // tickCount % 20 limits the check to once every 20 ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        if (SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.SAMAEL.get()).isPresent()) return;
        // Temporary, sub-instance or unmastered Poison does not qualify, and the same rule applies
        // to Merciless below.
        if (SkillAPI.getSkillsFrom(player).getSkill(CommonSkills.POISON.get())
                .filter(i -> !i.isTemporarySkill() && !i.isSubInstance() && i.isMastered(player)).isEmpty()) return;
        if (SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.MERCILESS.get())
                .filter(i -> !i.isTemporarySkill() && !i.isSubInstance() && i.isMastered(player)).isEmpty()) return;
        if (!UltimateSkillProtector.canAcquireUnique(player, GalroRoSkills.SAMAEL.getId())) return;

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double cost = SamaelConfig.acquisitionMagiculeCost.get();
        // Magicules are only compared here; nothing is taken before learning succeeds.
        if (existence.getMagicule() < cost) return;

        TensuraSkillInstance samael = new TensuraSkillInstance(GalroRoSkills.SAMAEL.get());
        samael.setMastery(0.0);
        samael.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        samael.getOrCreateTag().putBoolean("GiftedInstance", true);
        // If learning fails, the method returns before any magicules are charged.
        if (!SkillHelper.learnSkill(player, samael)) return;

        // The result is floored at 0, so a cost above current magicules cannot leave a negative
        // value.
        existence.setMagicule(Math.max(0.0, existence.getMagicule() - cost));
        existence.markDirty();
        // With a null player argument, the cast sound plays for everyone near the player's
        // position.
        player.level().playSound(null, player.blockPosition(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
    }
}
