package com.galroro.ability.skill.beelzebub;

import com.galroro.command.UltimateSkillRequirementDebugCommand;
import com.galroro.compat.stextras.ConsumedSkillLockCleanup;
import com.galroro.config.BeelzebubConfig;
import com.galroro.config.GalroRoConfig;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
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
 * Fuses mastered Gluttony and Merciless into Beelzebub on its own, checking the same conditions in
 * the same order as the "requirements beelzebuth" debug report. Both prerequisites are consumed and
 * Gluttony's stomach moves into Beelzebub's; if either prerequisite survives its removal, the
 * fusion is undone.
 */
@EventBusSubscriber(modid = "galroro")
public final class BeelzebubFusion {
    /**
     * Read by the debug report. Set when an inactive owner lost Beelzebub; nothing clears it.
     */
    private static final String INACTIVITY_RECLAIMED_TAG = "GalroRoBeelzebubInactivityReclaimed";
    private static final int CHECK_INTERVAL_TICKS = 20;

    private BeelzebubFusion() {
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
        ManasSkill beelzebub = GalroRoSkills.BEELZEBUB.get();
        if (SkillAPI.getSkillsFrom(player).getSkill(beelzebub).isPresent()) {
            return;
        }
        ManasSkill gluttony = UniqueSkills.GLUTTONY.get();
        ManasSkill merciless = UniqueSkills.MERCILESS.get();
        if (!SkillUtils.isSkillMastered(player, gluttony) || !SkillUtils.isSkillMastered(player, merciless)) {
            return;
        }
        if (BeelzebubConfig.settings().fusionRequireSpecialRace && !UltimateSkillRequirementDebugCommand.isSpecialRace(TensuraStorages.getExistenceFrom(player))) {
            return;
        }
        if (player.getPersistentData().getBoolean(INACTIVITY_RECLAIMED_TAG)) {
            return;
        }
        // Under the truly-unique rule, another player's Beelzebub (new or legacy id) blocks the fusion.
        if (!UltimateSkillProtector.canAcquireUnique(player, GalroRoSkills.BEELZEBUB.getId())) {
            return;
        }

        ManasSkillInstance gluttonyInstance = SkillAPI.getSkillsFrom(player).getSkill(gluttony).orElse(null);
        ManasSkillInstance mercilessInstance = SkillAPI.getSkillsFrom(player).getSkill(merciless).orElse(null);
        if (gluttonyInstance == null || mercilessInstance == null) {
            return;
        }
        ManasSkillInstance mercilessBackup = mercilessInstance.copy();

        TensuraSkillInstance instance = new TensuraSkillInstance(beelzebub);
        instance.setMastery(0.0D);
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        instance.getOrCreateTag().putBoolean("GiftedInstance", true);
        instance.markDirty();

        // An open stomach menu would write Gluttony's old contents back after the move.
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        // Beelzebub is learned before anything is forgotten; a refused learn leaves both skills.
        if (!SkillHelper.learnSkill(player, instance)) {
            return;
        }
        moveStomach(player, gluttonyInstance, instance);
        // Gluttony's copy is taken after the move, so a rollback cannot restore its items twice.
        ManasSkillInstance gluttonyBackup = gluttonyInstance.copy();
        ResourceLocation gluttonyId = gluttony.getRegistryName();
        ResourceLocation mercilessId = merciless.getRegistryName();
        UltimateSkillProtector.withEvolutionRemoval(player, List.of(gluttonyId, mercilessId), () -> {
            SkillAPI.getSkillsFrom(player).forgetSkill(gluttony);
            SkillAPI.getSkillsFrom(player).forgetSkill(merciless);
        });
        if (SkillAPI.getSkillsFrom(player).getSkill(gluttony).isPresent()
                || SkillAPI.getSkillsFrom(player).getSkill(merciless).isPresent()) {
            rollback(player, instance, gluttonyBackup, mercilessBackup, gluttonyId, mercilessId);
            return;
        }

        // S&T Extras locks on the consumed skills are cleared on a later tick.
        ConsumedSkillLockCleanup.queue(player, List.of(gluttonyId, mercilessId));
        player.sendSystemMessage(Component.translatable("galroro.skill.beelzebuth.acquisition.success",
                ((BeelzebubSkill) beelzebub).getColoredName()).withStyle(ChatFormatting.DARK_PURPLE));
        if (GalroRoConfig.playSkillAcquisitionSounds()) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Relearns each prerequisite only if it is now absent, so one that survived removal is left as
     * it is; then moves the stomach back into whichever Gluttony the player holds and forgets
     * Beelzebub, whose emptied storage then drops nothing.
     */
    private static void rollback(ServerPlayer player, ManasSkillInstance beelzebub, ManasSkillInstance gluttonyBackup,
                                 ManasSkillInstance mercilessBackup, ResourceLocation gluttonyId,
                                 ResourceLocation mercilessId) {
        if (SkillAPI.getSkillsFrom(player).getSkill(gluttonyId).isEmpty()) {
            SkillHelper.learnSkill(player, gluttonyBackup);
        }
        if (SkillAPI.getSkillsFrom(player).getSkill(mercilessId).isEmpty()) {
            SkillHelper.learnSkill(player, mercilessBackup);
        }
        SkillAPI.getSkillsFrom(player).getSkill(gluttonyId).ifPresent(gluttony -> moveStomach(player, beelzebub, gluttony));
        UltimateSkillProtector.withEvolutionRemoval(player, List.of(GalroRoSkills.BEELZEBUB.getId()),
                () -> SkillAPI.getSkillsFrom(player).forgetSkill(GalroRoSkills.BEELZEBUB.get()));
    }

    /**
     * What does not fit is dropped at the player, since the source is about to be forgotten.
     */
    private static void moveStomach(ServerPlayer player, ManasSkillInstance from, ManasSkillInstance to) {
        if (from.getSkill() instanceof ISpatialStorage storage && to.getSkill() instanceof ISpatialStorage) {
            storage.moveItemsToSpatialStorage(from, to, player, true);
        }
    }
}
