package com.galroro.ability.skill.raphael;

import com.galroro.ability.skill.ciel.CielState;
import com.galroro.command.UltimateSkillRequirementDebugCommand;
import com.galroro.compat.stextras.ConsumedSkillLockCleanup;
import com.galroro.config.GalroRoConfig;
import com.galroro.config.RaphaelConfig;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Fuses mastered Great Sage and Degenerate into Raphael on its own, checking the same conditions
 * in the same order as the "requirements raphael" debug report. Both prerequisites are consumed;
 * if either survives its removal, the fusion is undone.
 */
@EventBusSubscriber(modid = "galroro")
public final class RaphaelFusion {
    /**
     * Read by the debug report. Set when an inactive owner lost Raphael; nothing clears it.
     */
    private static final String INACTIVITY_RECLAIMED_TAG = "GalroRoRaphaelInactivityReclaimed";
    private static final int CHECK_INTERVAL_TICKS = 20;

    private RaphaelFusion() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        if (player.tickCount % CHECK_INTERVAL_TICKS == 0) {
            tryFuse(player);
        }
    }

    /**
     * The flag lives on the top-level persistent data, which a new player entity does not keep,
     * so it is copied over on respawn and on return from the End.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().getBoolean(INACTIVITY_RECLAIMED_TAG)) {
            event.getEntity().getPersistentData().putBoolean(INACTIVITY_RECLAIMED_TAG, true);
        }
    }

    public static void markInactivityReclaimed(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().putBoolean(INACTIVITY_RECLAIMED_TAG, true);
    }

    private static void tryFuse(ServerPlayer player) {
        ManasSkill raphael = GalroRoSkills.RAPHAEL.get();
        // Holding Raphael or Ciel, or having awakened Ciel, already counts as owning Raphael.
        if (SkillAPI.getSkillsFrom(player).getSkill(raphael).isPresent()
                || SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.CIEL.get()).isPresent()
                || CielState.peekAwakened(player)) {
            return;
        }
        ManasSkill greatSage = UniqueSkills.GREAT_SAGE.get();
        ManasSkill degenerate = UniqueSkills.DEGENERATE.get();
        if (!SkillUtils.isSkillMastered(player, greatSage) || !SkillUtils.isSkillMastered(player, degenerate)) {
            return;
        }
        if (RaphaelConfig.settings().fusionRequireSpecialRace && !UltimateSkillRequirementDebugCommand.isSpecialRace(TensuraStorages.getExistenceFrom(player))) {
            return;
        }
        if (player.getPersistentData().getBoolean(INACTIVITY_RECLAIMED_TAG)) {
            return;
        }
        // Under the truly-unique rule, another player's Raphael or Ciel blocks the fusion.
        if (!UltimateSkillProtector.canAcquireUnique(player, GalroRoSkills.RAPHAEL.getId())) {
            return;
        }

        ManasSkillInstance greatSageInstance = SkillAPI.getSkillsFrom(player).getSkill(greatSage).orElse(null);
        ManasSkillInstance degenerateInstance = SkillAPI.getSkillsFrom(player).getSkill(degenerate).orElse(null);
        if (greatSageInstance == null || degenerateInstance == null) {
            return;
        }
        // Copies are taken before anything changes, so a rollback restores the exact instances.
        ManasSkillInstance greatSageBackup = greatSageInstance.copy();
        ManasSkillInstance degenerateBackup = degenerateInstance.copy();

        TensuraSkillInstance instance = new TensuraSkillInstance(raphael);
        instance.setMastery(0.0D);
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        instance.getOrCreateTag().putBoolean("GiftedInstance", true);
        instance.markDirty();

        // Raphael is learned before anything is forgotten; a refused learn leaves both skills.
        if (!SkillHelper.learnSkill(player, instance)) {
            return;
        }
        ResourceLocation greatSageId = greatSage.getRegistryName();
        ResourceLocation degenerateId = degenerate.getRegistryName();
        UltimateSkillProtector.withEvolutionRemoval(player, List.of(greatSageId, degenerateId), () -> {
            SkillAPI.getSkillsFrom(player).forgetSkill(greatSage);
            SkillAPI.getSkillsFrom(player).forgetSkill(degenerate);
        });
        if (SkillAPI.getSkillsFrom(player).getSkill(greatSage).isPresent()
                || SkillAPI.getSkillsFrom(player).getSkill(degenerate).isPresent()) {
            rollback(player, greatSageBackup, degenerateBackup, greatSageId, degenerateId);
            return;
        }

        // S&T Extras locks on the consumed skills are cleared on a later tick.
        ConsumedSkillLockCleanup.queue(player, List.of(greatSageId, degenerateId));
        player.sendSystemMessage(Component.translatable("galroro.skill.raphael.acquisition.success",
                ((RaphaelSkill) raphael).getColoredName()).withStyle(ChatFormatting.AQUA));
        if (GalroRoConfig.playSkillAcquisitionSounds()) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Forgets Raphael, then relearns each prerequisite only if it is now absent, so one that
     * survived removal is left as it is.
     */
    private static void rollback(ServerPlayer player, ManasSkillInstance greatSageBackup,
                                 ManasSkillInstance degenerateBackup, ResourceLocation greatSageId,
                                 ResourceLocation degenerateId) {
        UltimateSkillProtector.withEvolutionRemoval(player, List.of(GalroRoSkills.RAPHAEL.getId()),
                () -> SkillAPI.getSkillsFrom(player).forgetSkill(GalroRoSkills.RAPHAEL.get()));
        if (SkillAPI.getSkillsFrom(player).getSkill(greatSageId).isEmpty()) {
            SkillHelper.learnSkill(player, greatSageBackup);
        }
        if (SkillAPI.getSkillsFrom(player).getSkill(degenerateId).isEmpty()) {
            SkillHelper.learnSkill(player, degenerateBackup);
        }
    }
}
