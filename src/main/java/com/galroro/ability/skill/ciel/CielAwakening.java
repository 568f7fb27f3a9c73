/*
 * Turns a player's permanent Raphael skill into the soul-bound Ciel skill and keeps that Ciel in
 * place afterwards. Prerequisite checks and a requirement report decide eligibility. Meeting the
 * low-health and in-combat trigger unlocks naming and then attempts the swap. The swap copies
 * Raphael's data, learns Ciel, moves spatial storage, ability presets and skill locks across, and
 * forgets Raphael, rolling back if Raphael cannot be removed. A per-tick style maintenance method,
 * with backups saved in CielState, re-creates a missing Ciel, removes leftover Raphael copies and
 * claims world-wide ownership of both skill ids when the truly-unique game rule is on.
 */
package com.galroro.ability.skill.ciel;

import com.galroro.compat.stextras.STExtrasCompat;
import com.galroro.config.CielConfig;
import com.galroro.config.GalroRoConfig;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.event.WisdomCrystalSyncHandler;
import com.galroro.item.CrystalLockState;
import com.galroro.network.OpenRaphaelNamingPayload;
import com.galroro.registry.GalroRoSkills;
import com.galroro.registry.GalroRoSounds;
import com.galroro.world.FoxAblazeGameRules;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class CielAwakening {
    /**
     * NBT boolean set on every Ciel instance this class builds or maintains; isSoulBoundInstance
     * and restoreAwakenedMarkerFromInstance use it to recognise a Ciel that came from awakening.
     */
    private static final String SOUL_BOUND_TAG = "CielSoulBound";
    /**
     * NBT flag written on migrated and restored Ciel instances.
     */
    private static final String NO_MAGICULE_COST_TAG = "NoMagiculeCost";

    private CielAwakening() {
    }

    /**
     * Static checks only: a permanent Raphael, mastered when the config asks for it; True Demon
     * Lord or True Hero status when required; and core and refined-item counts at or above their
     * configured minimums. Negative minimums are clamped to 0, so they always pass. The health and
     * combat trigger is not checked here.
     */
    public static boolean hasAllPrerequisites(ServerPlayer player) {
        CielConfig.CielSettings config = CielConfig.settings();
        return CielAwakening.hasRequiredRaphael(player, config.requireMasteredRaphael)
                && (!config.requireTrueDemonLord
                || TensuraStorages.getExistenceFrom(player).isTrueDemonLord()
                || TensuraStorages.getExistenceFrom(player).isTrueHero())
                && CielState.getIntegratedCharybdisCores(player) >= Math.max(0, config.requiredCharybdisCores)
                && CielState.getRefinedItemCount(player) >= Math.max(0, config.requiredRefinedItemCount);
    }

    /**
     * Builds a snapshot of every condition for display, using the CielState peek accessors,
     * whereas hasAllPrerequisites uses the get accessors. Each requirement is paired with the
     * config value it was judged against.
     */
    public static RequirementReport getRequirementReport(ServerPlayer player) {
        CielConfig.CielSettings config = CielConfig.settings();
        Optional<ManasSkillInstance> raphael = CielAwakening.getPermanentRaphael(player);
        boolean raphaelPresent = raphael.isPresent();
        // Mastery is only tested when a permanent Raphael exists, so raphaelMastered is false
        // whenever raphaelPresent is false.
        boolean raphaelMastered = raphael.filter(instance -> instance.isMastered(player)).isPresent();
        boolean raphaelRequirement = raphaelPresent && (!config.requireMasteredRaphael || raphaelMastered);
        boolean trueDemonLordOrHero = TensuraStorages.getExistenceFrom(player).isTrueDemonLord()
                || TensuraStorages.getExistenceFrom(player).isTrueHero();
        boolean raceRequirement = !config.requireTrueDemonLord || trueDemonLordOrHero;
        int integratedCores = CielState.peekIntegratedCharybdisCores(player);
        int requiredCores = Math.max(0, config.requiredCharybdisCores);
        boolean coresRequirement = integratedCores >= requiredCores;
        int refinedItems = CielState.peekRefinedItemCount(player);
        int requiredRefinedItems = Math.max(0, config.requiredRefinedItemCount);
        boolean refinedRequirement = refinedItems >= requiredRefinedItems;
        // A non-positive max health is read as 100 percent, so the health requirement then fails
        // unless the configured threshold is above 100. Example: 6 of 20 health gives 30.0, which
        // passes a threshold of 50.0 because the comparison is strictly below.
        double healthPercent = player.getMaxHealth() <= 0.0F
                ? 100.0D
                : player.getHealth() * 100.0D / player.getMaxHealth();
        double requiredHealthPercent = Math.max(0.0D, config.awakeningHealthPercent);
        boolean healthRequirement = player.isAlive() && healthPercent < requiredHealthPercent;
        int combatTimeoutTicks = Math.max(0, config.combatTimeoutTicks);
        boolean combatRequirement = CielState.peekInCombat(player, combatTimeoutTicks);
        return new RequirementReport(
                raphaelPresent,
                raphaelMastered,
                config.requireMasteredRaphael,
                raphaelRequirement,
                trueDemonLordOrHero,
                config.requireTrueDemonLord,
                raceRequirement,
                integratedCores,
                requiredCores,
                coresRequirement,
                refinedItems,
                requiredRefinedItems,
                refinedRequirement,
                healthPercent,
                requiredHealthPercent,
                healthRequirement,
                combatTimeoutTicks,
                combatRequirement,
                CielState.peekNamingUnlocked(player),
                CielState.peekAwakened(player));
    }

    /**
     * Eligibility to receive Ciel. Any Ciel instance at all, even a temporary one or a
     * sub-instance, blocks selection, while only a permanent Raphael counts toward it.
     */
    public static boolean canSelect(ServerPlayer player) {
        return !CielState.isAwakened(player)
                && CielState.isNamingUnlocked(player)
                && hasAllPrerequisites(player)
                && getPermanentRaphael(player).isPresent()
                && SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.CIEL.get()).isEmpty();
    }

    /**
     * Unlocks naming once, and only when the static prerequisites and the live health/combat
     * trigger both hold and CielState.unlockNaming reports success. It then tries to awaken
     * straight away. The result of that attempt is ignored, so true here means naming was
     * unlocked, not that Ciel was granted.
     */
    public static boolean tryUnlockNaming(ServerPlayer player) {
        if (CielState.isAwakened(player) || CielState.isNamingUnlocked(player) || !player.isAlive()
                || !hasAllPrerequisites(player)) {
            return false;
        }
        if (!isAwakeningTriggerMet(player) || !CielState.unlockNaming(player)) {
            return false;
        }
        player.sendSystemMessage(Component.translatable("galroro.skill.ciel.naming_unlocked")
                .withStyle(ChatFormatting.GOLD));
        tryAwaken(player, true);
        return true;
    }

    /**
     * Opens the client naming screen only for players who can still select Ciel. The container
     * counter is advanced first so the payload carries a fresh window id.
     */
    public static void sendNamingPrompt(ServerPlayer player) {
        if (!canSelect(player)) {
            return;
        }
        player.nextContainerCounter();
        NetworkManager.sendToPlayer(player, new OpenRaphaelNamingPayload(player.containerCounter,
                "galroro.skill.ciel",
                GalroRoSkills.CIEL.getId()));
    }

    public static boolean tryAwaken(ServerPlayer player) {
        return tryAwaken(player, true);
    }

    /**
     * The full Raphael-to-Ciel swap. Order matters. The Ciel copy, presets and lock flags are all
     * captured from Raphael before anything changes. Ciel is learned before Raphael is forgotten,
     * so the player is never left with neither skill. notifyUniqueFailure only controls the
     * action-bar message when another player owns either skill id.
     */
    public static boolean tryAwaken(ServerPlayer player, boolean notifyUniqueFailure) {
        if (!canSelect(player) || !isAwakeningTriggerMet(player)) {
            return false;
        }
        Optional<ManasSkillInstance> raphaelOptional = getPermanentRaphael(player);
        if (raphaelOptional.isEmpty()) {
            return false;
        }

        ResourceLocation raphaelId = GalroRoSkills.RAPHAEL.getId();
        ResourceLocation cielId = GalroRoSkills.CIEL.getId();
        // Ownership is only enforced when the truly-unique game rule is on; either id owned by a
        // different UUID aborts the swap before any state changes.
        if (isTrulyUniqueEnabled(player) && isFamilyOwnedByOther(player, raphaelId, cielId)) {
            if (notifyUniqueFailure) {
                player.displayClientMessage(Component.translatable(
                                "galroro.skill.ciel.awakening.unique_taken")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }

        ManasSkillInstance raphael = raphaelOptional.get();
        // Read before the swap so the rollback below can put Raphael's mastery back if it changed.
        double originalRaphaelMastery = raphael.getMastery();
        // Any open menu, for example a storage screen, is closed before items are moved between
        // skills.
        closeOpenContainer(player);
        TensuraSkillInstance ciel = migrateInstance(raphael);
        List<PresetEntry> presetEntries = captureRaphaelPresets(player);
        LockSnapshot locks = captureLocks(player, raphaelId);

        // If learning fails nothing has been modified yet, so returning false needs no cleanup.
        if (!UltimateSkillProtector.withCielAcquisition(player, () -> SkillHelper.learnSkill(player, ciel))) {
            return false;
        }
        transferSpatialStorage(player, raphael, ciel);
        replacePresets(player, presetEntries, GalroRoSkills.CIEL.get());
        UltimateSkillProtector.withEvolutionRemoval(player, List.of(raphaelId),
                () -> SkillAPI.getSkillsFrom(player).forgetSkill(raphaelId));
        // Raphael survived the forget call, so every step is reversed: items go back to Raphael,
        // presets point at Raphael again and Ciel is forgotten. Raphael's mastery and toggle
        // effects are then reapplied.
        if (SkillAPI.getSkillsFrom(player).getSkill(raphaelId).isPresent()) {
            transferSpatialStorage(player, ciel, raphael);
            replacePresets(player, presetEntries, GalroRoSkills.RAPHAEL.get());
            UltimateSkillProtector.withEvolutionRemoval(player, List.of(cielId),
                    () -> SkillAPI.getSkillsFrom(player).forgetSkill(cielId));
            if (Double.compare(raphael.getMastery(), originalRaphaelMastery) != 0) {
                raphael.setMastery(originalRaphaelMastery);
                raphael.markDirty();
            }
            if (raphael.isToggled()) {
                raphael.onToggleOn(player);
            }
            return false;
        }
        // Success path. The backup saved here is what restoreInstance later rebuilds Ciel from.
        // Locks and ownership are moved only now that Raphael is confirmed gone.
        CielState.setAwakened(player, true);
        CielState.setEmergencyTakeover(player, false);
        CielState.saveSkillBackup(player, ciel);
        migrateLocks(player, locks, raphaelId, cielId);
        claimFamilyOwnership(player, raphaelId, cielId);
        if (ciel.isToggled()) {
            ciel.onToggleOn(player);
        }
        SkillAPI.getSkillsFrom(player).markDirty();
        TensuraStorages.getAbilityFrom(player).markDirty();
        sync(player);
        // The declaration voice plays only when the config allows acquisition sounds and the sound
        // is registered.
        if (GalroRoConfig.playSkillAcquisitionSounds()) {
            SoundEvent voice = GalroRoSounds.CIEL_AWAKENING_DECLARATION.get();
            if (voice != null) {
                player.playNotifySound(voice, SoundSource.VOICE, 1.0F, 1.0F);
            }
        }
        player.sendSystemMessage(Component.translatable("galroro.skill.ciel.awakening.success")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Live trigger, same formula as the report. Alive, health percent strictly under the clamped
     * threshold, and in combat within the clamped timeout.
     */
    private static boolean isAwakeningTriggerMet(ServerPlayer player) {
        CielConfig.CielSettings config = CielConfig.settings();
        double healthPercent = player.getMaxHealth() <= 0.0F
                ? 100.0D
                : player.getHealth() * 100.0D / player.getMaxHealth();
        return player.isAlive()
                && healthPercent < Math.max(0.0D, config.awakeningHealthPercent)
                && CielState.isInCombat(player, Math.max(0, config.combatTimeoutTicks));
    }

    /**
     * Keeps an awakened player's Ciel consistent. If Ciel is gone and not under reset protection,
     * the awakened flag is cleared. A temporary or sub-instance Ciel is forgotten so a permanent
     * one can replace it. A permanent Ciel is re-pinned, re-tagged and backed up, and any leftover
     * Raphael is removed. A missing but protected Ciel, or a temporary one that was successfully
     * forgotten, falls through to be rebuilt from the backup.
     */
    public static void maintainSoulBoundSkill(ServerPlayer player) {
        if (!CielState.isAwakened(player)) {
            return;
        }
        if (CrystalLockState.migrateSkillState(player, GalroRoSkills.RAPHAEL.getId(),
                GalroRoSkills.CIEL.getId())) {
            WisdomCrystalSyncHandler.syncTo(player);
        }
        Optional<ManasSkillInstance> existing = SkillAPI.getSkillsFrom(player)
                .getSkill(GalroRoSkills.CIEL.get());
        if (existing.isEmpty() && !UltimateSkillProtector.isCielResetProtected(player)) {
            CielState.setAwakened(player, false);
            return;
        }
        if (existing.isPresent()) {
            ManasSkillInstance instance = existing.get();
            if (instance.isTemporarySkill() || instance.isSubInstance()) {
                ResourceLocation cielId = GalroRoSkills.CIEL.getId();
                UltimateSkillProtector.withEvolutionRemoval(player, List.of(cielId),
                        () -> SkillAPI.getSkillsFrom(player).forgetSkill(cielId));
                // The temporary copy could not be removed, so restoring would collide with it;
                // stop here.
                if (SkillAPI.getSkillsFrom(player).getSkill(cielId).isPresent()) {
                    return;
                }
            } else {
                boolean removedRaphael = removeResidualRaphael(player);
                // Toggle effects are reapplied only when a Raphael was actually removed.
                if (removedRaphael && instance.isToggled()) {
                    instance.onToggleOn(player);
                }
                instance.setRemoveTime(-1);
                normalizeCielTag(instance);
                CielState.saveSkillBackup(player, instance);
                claimFamilyOwnership(player, GalroRoSkills.RAPHAEL.getId(),
                        GalroRoSkills.CIEL.getId());
                return;
            }
        }
        ResourceLocation raphaelId = GalroRoSkills.RAPHAEL.getId();
        ResourceLocation cielId = GalroRoSkills.CIEL.getId();
        // Restoration is skipped while another player owns either id under the truly-unique rule;
        // the awakened flag stays set so a later call can retry.
        if (isTrulyUniqueEnabled(player)
                && isFamilyOwnedByOther(player, raphaelId, cielId)) {
            return;
        }
        TensuraSkillInstance restored = restoreInstance(player);
        if (!UltimateSkillProtector.withCielAcquisition(player, () -> SkillHelper.learnSkill(player, restored))) {
            return;
        }
        // Learning Ciel may coexist with a Raphael granted meanwhile; it is cleaned up after Ciel
        // is in place.
        removeResidualRaphael(player);
        if (restored.isToggled()) {
            restored.onToggleOn(player);
        }
        CielState.setEmergencyTakeover(player, false);
        CielState.saveSkillBackup(player, restored);
        claimFamilyOwnership(player, raphaelId, cielId);
        SkillAPI.getSkillsFrom(player).markDirty();
        sync(player);
    }

    /**
     * Re-derives the awakened flag from the skill itself. Only a permanent Ciel carrying the
     * soul-bound tag qualifies. It is then re-pinned, re-tagged and backed up, and true is
     * returned.
     */
    public static boolean restoreAwakenedMarkerFromInstance(ServerPlayer player) {
        Optional<ManasSkillInstance> existing = SkillAPI.getSkillsFrom(player)
                .getSkill(GalroRoSkills.CIEL.get())
                .filter(candidate -> !candidate.isTemporarySkill())
                .filter(candidate -> !candidate.isSubInstance())
                .filter(CielAwakening::isSoulBoundInstance);
        if (existing.isEmpty()) {
            return false;
        }
        ManasSkillInstance instance = existing.get();
        CielState.setAwakened(player, true);
        instance.setRemoveTime(-1);
        normalizeCielTag(instance);
        CielState.saveSkillBackup(player, instance);
        return true;
    }

    /**
     * Null-safe: a null instance or a missing tag both yield false.
     */
    public static boolean isSoulBoundInstance(ManasSkillInstance instance) {
        return instance != null
                && instance.getTag() != null
                && instance.getTag().getBoolean(SOUL_BOUND_TAG);
    }

    /**
     * Temporary skills and sub-instances are excluded, so only a Raphael the player truly owns can
     * be migrated.
     */
    private static Optional<ManasSkillInstance> getPermanentRaphael(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.RAPHAEL.get())
                .filter(instance -> !instance.isTemporarySkill() && !instance.isSubInstance());
    }

    /**
     * Returns true only when a Raphael was actually forgotten. Unlike getPermanentRaphael, this
     * matches any Raphael instance, including temporary ones. Its items go to a permanent Ciel
     * when one exists; lock migration runs only after removal is confirmed.
     */
    private static boolean removeResidualRaphael(ServerPlayer player) {
        Optional<ManasSkillInstance> residual = SkillAPI.getSkillsFrom(player)
                .getSkill(GalroRoSkills.RAPHAEL.get());
        if (residual.isEmpty()) {
            return false;
        }
        ResourceLocation raphaelId = GalroRoSkills.RAPHAEL.getId();
        ResourceLocation cielId = GalroRoSkills.CIEL.getId();
        closeOpenContainer(player);
        Optional<ManasSkillInstance> ciel = SkillAPI.getSkillsFrom(player)
                .getSkill(cielId)
                .filter(instance -> !instance.isTemporarySkill() && !instance.isSubInstance());
        // With no permanent Ciel, no transfer happens, so a Raphael still holding items stays
        // under the check below.
        ciel.ifPresent(target -> transferResidualSpatialStorage(player, residual.get(), target));
        // A Raphael that still holds stored items is kept so those items are not lost.
        if (!residual.get().getOrCreateTag().getList("SpatialStorage", Tag.TAG_COMPOUND).isEmpty()) {
            return false;
        }
        // Presets are redirected to Ciel before the forget call, and they stay on Ciel even if the
        // forget fails.
        List<PresetEntry> presets = captureRaphaelPresets(player);
        LockSnapshot locks = captureLocks(player, raphaelId);
        replacePresets(player, presets, GalroRoSkills.CIEL.get());
        UltimateSkillProtector.withEvolutionRemoval(player, List.of(raphaelId),
                () -> SkillAPI.getSkillsFrom(player).forgetSkill(raphaelId));
        if (SkillAPI.getSkillsFrom(player).getSkill(raphaelId).isEmpty()) {
            migrateLocks(player, locks, raphaelId, cielId);
            return true;
        }
        return false;
    }

    private static boolean hasRequiredRaphael(ServerPlayer player, boolean requireMastered) {
        return getPermanentRaphael(player)
                .filter(instance -> !requireMastered || instance.isMastered(player))
                .isPresent();
    }

    /**
     * Builds Ciel from a serialized copy of Raphael, so mastery, toggle state and other instance
     * data carry over. The spatial storage list is dropped from the copy because
     * transferSpatialStorage moves those items separately afterwards. Rewriting the skill key
     * makes the data describe Ciel before it is deserialized.
     */
    private static TensuraSkillInstance migrateInstance(ManasSkillInstance raphael) {
        CompoundTag serialized = raphael.toNBT();
        if (serialized.contains("tag", Tag.TAG_COMPOUND)) {
            serialized.getCompound("tag").remove("SpatialStorage");
        }
        serialized.putString("skill", GalroRoSkills.CIEL.getId().toString());
        TensuraSkillInstance ciel = new TensuraSkillInstance(GalroRoSkills.CIEL.get());
        ciel.deserialize(serialized);
        normalizeCooldowns(ciel);
        ciel.setRemoveTime(-1);
        normalizeCielTag(ciel);
        ciel.getOrCreateTag().putBoolean(NO_MAGICULE_COST_TAG, true);
        ciel.markDirty();
        return ciel;
    }

    private static void closeOpenContainer(ServerPlayer player) {
        // Nothing is closed while only the player's own inventory is showing.
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
    }

    /**
     * When both skills implement ISpatialStorage, the skill's own move routine carries the items
     * over. Otherwise the source's storage list is removed without being moved.
     */
    private static void transferSpatialStorage(ServerPlayer player, ManasSkillInstance source,
                                               ManasSkillInstance target) {
        if (source.getSkill() instanceof ISpatialStorage sourceStorage
                && target.getSkill() instanceof ISpatialStorage) {
            sourceStorage.moveItemsToSpatialStorage(source, target, player, false);
        } else {
            clearSpatialStorage(source);
        }
    }

    /**
     * Merge for a leftover Raphael. Identical lists mean the target already has the items, so the
     * source is simply cleared. Items are moved only into an empty target. When both hold
     * different items nothing changes, and the source keeps its list.
     */
    private static void transferResidualSpatialStorage(ServerPlayer player, ManasSkillInstance source,
                                                       ManasSkillInstance target) {
        if (source.getSkill() instanceof ISpatialStorage sourceStorage
                && target.getSkill() instanceof ISpatialStorage) {
            CompoundTag sourceTag = source.getOrCreateTag();
            CompoundTag targetTag = target.getOrCreateTag();
            if (sourceTag.getList("SpatialStorage", Tag.TAG_COMPOUND)
                    .equals(targetTag.getList("SpatialStorage", Tag.TAG_COMPOUND))) {
                clearSpatialStorage(source);
            } else if (targetTag.getList("SpatialStorage", Tag.TAG_COMPOUND).isEmpty()) {
                sourceStorage.moveItemsToSpatialStorage(source, target, player, false);
            }
        } else {
            clearSpatialStorage(source);
        }
    }

    /**
     * Only removes a list-typed entry, and marks the instance dirty only when something was
     * removed.
     */
    private static void clearSpatialStorage(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains("SpatialStorage", Tag.TAG_LIST)) {
            tag.remove("SpatialStorage");
            instance.markDirty();
        }
    }

    /**
     * Rebuilds Ciel from the saved backup. Without a backup it starts at 100 mastery, and a
     * negative mastery from a backup is also reset to 100. The result is then normalised the same
     * way as a freshly migrated instance.
     */
    private static TensuraSkillInstance restoreInstance(ServerPlayer player) {
        TensuraSkillInstance restored = new TensuraSkillInstance(GalroRoSkills.CIEL.get());
        Optional<CompoundTag> backup = CielState.getSkillBackup(player);
        if (backup.isPresent()) {
            restored.deserialize(backup.get());
        } else {
            restored.setMastery(100.0D);
        }
        if (restored.getMastery() < 0.0D) {
            restored.setMastery(100.0D);
        }
        normalizeCooldowns(restored);
        restored.setRemoveTime(-1);
        normalizeCielTag(restored);
        restored.getOrCreateTag().putBoolean(NO_MAGICULE_COST_TAG, true);
        restored.markDirty();
        return restored;
    }

    private static void normalizeCielTag(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(SOUL_BOUND_TAG, true);
        instance.markDirty();
    }

    /**
     * Pads or trims the cooldown list to one entry per mode, with at least one entry. Example: 3
     * modes and cooldowns [5] become [5, 0, 0]; 3 modes and [5, 4, 3, 2] become [5, 4, 3]; 0 modes
     * gives a single entry.
     */
    private static void normalizeCooldowns(ManasSkillInstance instance) {
        int modes = Math.max(1, instance.getModes());
        List<Integer> cooldowns = new ArrayList<>(instance.getCooldownList());
        while (cooldowns.size() < modes) {
            cooldowns.add(0);
        }
        if (cooldowns.size() > modes) {
            cooldowns = new ArrayList<>(cooldowns.subList(0, modes));
        }
        instance.setCoolDownList(cooldowns);
    }

    /**
     * Records each preset and slot whose skill is the Raphael skill object, compared by identity,
     * together with the slot's mode so replacePresets can restore the same mode.
     */
    private static List<PresetEntry> captureRaphaelPresets(ServerPlayer player) {
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        List<PresetEntry> entries = new ArrayList<>();
        ManasSkill raphael = GalroRoSkills.RAPHAEL.get();
        for (int presetIndex = 0; presetIndex < ability.getPresets().size(); presetIndex++) {
            List<AbilitySlot> slots = ability.getAbilitySlots(presetIndex);
            for (int slotIndex = 0; slotIndex < slots.size(); slotIndex++) {
                AbilitySlot slot = slots.get(slotIndex);
                if (slot.getSkill() == raphael) {
                    entries.add(new PresetEntry(presetIndex, slotIndex, slot.getMode()));
                }
            }
        }
        return entries;
    }

    /**
     * Writes the given skill into every recorded slot with its original mode. Storage is marked
     * dirty only when at least one slot was recorded.
     */
    private static void replacePresets(ServerPlayer player, List<PresetEntry> entries, ManasSkill skill) {
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        for (PresetEntry entry : entries) {
            ability.setAbilitySlot(entry.preset(), entry.slot(), skill, entry.mode());
        }
        if (!entries.isEmpty()) {
            ability.markDirty();
        }
    }

    /**
     * Captures the three lock flags before Raphael is removed, since they cannot be read from
     * Raphael afterwards. Missing player data counts as unlocked.
     */
    private static LockSnapshot captureLocks(ServerPlayer player, ResourceLocation raphaelId) {
        ITensuraPlayer playerData = TensuraStorages.getPlayerDataFrom(player);
        return new LockSnapshot(
                playerData != null && playerData.getLockedSkills().contains(raphaelId),
                STExtrasCompat.isRegularSkillLocked(player, raphaelId),
                STExtrasCompat.isAdminSkillLocked(player, raphaelId));
    }

    /**
     * Moves each lock from Raphael to Ciel. Tensura's lock list swaps the id without adding a
     * duplicate for Ciel. For the STExtras locks, if locking Ciel fails, Raphael's id is locked
     * again so the lock is not lost. Both clients are synced at the end.
     */
    private static void migrateLocks(ServerPlayer player, LockSnapshot locks, ResourceLocation raphaelId,
                                     ResourceLocation cielId) {
        ITensuraPlayer playerData = TensuraStorages.getPlayerDataFrom(player);
        if (locks.tensura() && playerData != null) {
            playerData.removeLockedSkill(raphaelId);
            if (!playerData.getLockedSkills().contains(cielId)) {
                playerData.addLockedSkill(cielId);
            }
            playerData.markDirty();
        }
        CrystalLockState.migrateSkillState(player, raphaelId, cielId);
        if (locks.stExtrasRegular() || locks.stExtrasAdmin()) {
            STExtrasCompat.removeSkillLocks(player, raphaelId);
        }
        if (locks.stExtrasRegular() && !STExtrasCompat.ensureRegularSkillLocked(player, cielId)) {
            STExtrasCompat.ensureRegularSkillLocked(player, raphaelId);
        }
        if (locks.stExtrasAdmin() && !STExtrasCompat.ensureAdminSkillLocked(player, cielId)) {
            STExtrasCompat.ensureAdminSkillLocked(player, raphaelId);
        }
        STExtrasCompat.syncPlayerData(player);
        WisdomCrystalSyncHandler.syncTo(player);
    }

    /**
     * Checks ownership in the overworld's unique-skill storage. It returns true as soon as any id
     * belongs to a different UUID. Null ids are skipped, and a missing server or overworld counts
     * as not owned.
     */
    private static boolean isFamilyOwnedByOther(ServerPlayer player, ResourceLocation... ids) {
        ServerLevel overworld = overworldOf(player);
        if (overworld == null) {
            return false;
        }
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        for (ResourceLocation id : ids) {
            if (id == null) {
                continue;
            }
            UUID owner = unique.getOwner(id);
            if (owner != null && !owner.equals(player.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Claims each id that is unowned or already owned by this player, and never overrides a
     * different owner. It does nothing when the truly-unique rule is off or there is no overworld.
     */
    private static void claimFamilyOwnership(ServerPlayer player, ResourceLocation... ids) {
        if (!isTrulyUniqueEnabled(player)) {
            return;
        }
        ServerLevel overworld = overworldOf(player);
        if (overworld == null) {
            return;
        }
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        boolean changed = false;
        for (ResourceLocation id : ids) {
            if (id == null) {
                continue;
            }
            UUID owner = unique.getOwner(id);
            if (owner == null || owner.equals(player.getUUID())) {
                unique.addSkill(id, player.getUUID());
                // Re-adding an id the player already owns also counts as a change, so storage is
                // marked dirty in that case too.
                changed = true;
            }
        }
        if (changed) {
            unique.markDirty();
        }
    }

    private static boolean isTrulyUniqueEnabled(ServerPlayer player) {
        // The game rule is read from the player's current level, while ownership data always comes
        // from the overworld.
        return player.level().getGameRules().getBoolean(FoxAblazeGameRules.RAPHAEL_TRULY_UNIQUE);
    }

    private static ServerLevel overworldOf(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        return server == null ? null : server.overworld();
    }

    /**
     * Casts the player to StorageHolder and calls its manasCore$sync, so the skill changes made
     * above reach the client.
     */
    private static void sync(ServerPlayer player) {
        ((StorageHolder) player).manasCore$sync(player);
    }

    /**
     * One preset slot that held Raphael, keeping its mode.
     */
    private record PresetEntry(int preset, int slot, int mode) {
    }

    /**
     * Lock flags captured for Raphael: Tensura's own list, and the regular and admin STExtras
     * locks.
     */
    private record LockSnapshot(boolean tensura, boolean stExtrasRegular, boolean stExtrasAdmin) {
    }

    /**
     * Result of getRequirementReport. Each requirement carries its measured value, its threshold
     * and the computed outcome, plus the naming and awakened flags.
     */
    public record RequirementReport(
            boolean raphaelPresent,
            boolean raphaelMastered,
            boolean requireMasteredRaphael,
            boolean raphaelRequirement,
            boolean trueDemonLordOrHero,
            boolean requireTrueDemonLord,
            boolean raceRequirement,
            int integratedCores,
            int requiredCores,
            boolean coresRequirement,
            int refinedItems,
            int requiredRefinedItems,
            boolean refinedRequirement,
            double healthPercent,
            double requiredHealthPercent,
            boolean healthRequirement,
            int combatTimeoutTicks,
            boolean combatRequirement,
            boolean namingUnlocked,
            boolean awakened) {
        /**
         * Static prerequisites only, matching the hasAllPrerequisites conditions but using the
         * peeked values.
         */
        public boolean baseRequirementsMet() {
            return this.raphaelRequirement
                    && this.raceRequirement
                    && this.coresRequirement
                    && this.refinedRequirement;
        }

        /**
         * Adds the live health and combat trigger to the static prerequisites.
         */
        public boolean allRequirementsMet() {
            return this.baseRequirementsMet()
                    && this.healthRequirement
                    && this.combatRequirement;
        }
    }
}
