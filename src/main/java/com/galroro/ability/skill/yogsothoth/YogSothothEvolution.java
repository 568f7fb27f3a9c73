/*
 * Swaps four mastered, permanent prerequisite skills for a single Yog-Sothoth skill on a server
 * player. canSelect is a read-only eligibility check. tryEvolve repeats the same checks, then
 * builds and learns the new instance, moves Infinity Prison's spatial storage into it, points the
 * preset slots at it, forgets the prerequisites, re-toggles children that were on, and lowers the
 * maximum-Magicule base by the acquisition cost. Any throwable after the new instance is created
 * goes to rollback, which relearns detached backups, moves the items back and forgets Yog-Sothoth
 * only when all four prerequisites are present again. Storage changes are only marked dirty along
 * the way and reach the client through one sync at the end of either path.
 */
package com.galroro.ability.skill.yogsothoth;

import com.galroro.GalroRoMod;
import com.galroro.config.YogSothothConfig;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/**
 * Replaces the four prerequisite skills with Yog-Sothoth while carrying over
 * their progression, spatial storage and preset slots.
 */
public final class YogSothothEvolution {
    /**
     * The order matters: tryEvolve copies these into LinkedHashMaps, so delegate import, cooldown
     * slots and rollback relearning all run Infinity Prison, Absolute Severance, Usurper, Time
     * Traveler in this order.
     */
    private static final List<ResourceLocation> PREREQUISITES = List.of(
            YogSothothSkill.INFINITY_PRISON,
            YogSothothSkill.ABSOLUTE_SEVERANCE,
            YogSothothSkill.USURPER,
            YogSothothSkill.TIME_TRAVELER);

    /**
     * Static helpers only; never instantiated.
     */
    private YogSothothEvolution() {
    }

    /**
     * Returns true only for a server player who lacks Yog-Sothoth, may acquire it, holds all four
     * prerequisites as mastered permanent instances, has an existence record, and has a
     * maximum-Magicule base at least the cost above the attribute minimum. Nothing is changed.
     * Example: base 100000, minimum 0, cost 50000 gives 100000 - 0 >= 50000, so true; a base of
     * 40000 gives false.
     */
    public static boolean canSelect(LivingEntity owner) {
        Optional<YogSothothSkill> yogSothoth = GalroRoSkills.yogSothoth();
        if (owner == null || yogSothoth.isEmpty() || SkillAPI.getSkillsFrom(owner).getSkill(yogSothoth.get()).isPresent()) {
            return false;
        }
        if (!(owner instanceof ServerPlayer player)
                || !UltimateSkillProtector.canAcquireUnique(player, yogSothoth.get().getRegistryName())) {
            return false;
        }
        for (ResourceLocation prerequisiteId : PREREQUISITES) {
            ManasSkill prerequisite = SkillAPI.getSkillRegistry().get(prerequisiteId);
            // A prerequisite id missing from the registry counts as not held.
            if (prerequisite == null || getPermanentMastered(owner, prerequisite).isEmpty()) {
                return false;
            }
        }
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        if (existence == null) {
            return false;
        }
        AttributeInstance maxMagicule = owner.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // The floor comes from the RangedAttribute definition, so an attribute of any other type
        // means no known floor, and the answer is false.
        if (!(TensuraAttributes.MAX_MAGICULE.value() instanceof RangedAttribute ranged) || maxMagicule == null) {
            return false;
        }
        double cost = YogSothothSkill.acquisitionMagiculeCost();
        double baseMaxMagicule = maxMagicule.getBaseValue();
        // The isFinite check matters for infinity: an infinite base minus the minimum would
        // otherwise pass the cost test.
        return Double.isFinite(baseMaxMagicule) && baseMaxMagicule - ranged.getMinValue() >= cost;
    }

    /**
     * Creates the Ultimate form and removes its prerequisites, rolling back on failure.
     * Progression is copied from the retired skills; the acquisition cost is
     * a permanent reduction of the maximum-Magicule base value.
     */
    public static boolean tryEvolve(ServerPlayer player) {
        Optional<YogSothothSkill> skill = GalroRoSkills.yogSothoth();
        if (player == null || skill.isEmpty()) {
            return false;
        }

        YogSothothSkill yogSothoth = skill.get();
        // originals holds the live instances that are about to be forgotten. permanentBackups
        // holds detached copies taken before any change, and rollback relearns these copies.
        Map<ResourceLocation, ManasSkillInstance> originals = new LinkedHashMap<>();
        Map<ResourceLocation, ManasSkillInstance> permanentBackups = new LinkedHashMap<>();
        double acquisitionCost = YogSothothSkill.acquisitionMagiculeCost();
        // These are declared outside the try so the catch can pass rollback how far the evolution
        // got. A non-null newSkill enables rollback, and storageMoved and acquisitionCostCharged
        // decide whether items are moved back and Magicule is refunded.
        TensuraSkillInstance newSkill = null;
        boolean storageMoved = false;
        List<PresetEntry> presetEntries = List.of();
        List<ResourceLocation> togglePrerequisites = List.of();
        IExistence existence = null;
        AttributeInstance maxMagicule = null;
        double originalCurrentMagicule = 0D;
        double originalMaximumMagiculeBase = 0D;
        double minimumMaximumMagiculeBase = 0D;
        boolean acquisitionCostCharged = false;
        try {
            // tryEvolve does not rely on an earlier canSelect call and repeats its checks here.
            // Every early return up to learnSkill leaves no skill, storage or attribute changed.
            if (SkillAPI.getSkillsFrom(player).getSkill(yogSothoth).isPresent()
                    || !UltimateSkillProtector.canAcquireUnique(player, yogSothoth.getRegistryName())) {
                return false;
            }
            for (ResourceLocation prerequisiteId : PREREQUISITES) {
                ManasSkill prerequisite = SkillAPI.getSkillRegistry().get(prerequisiteId);
                Optional<ManasSkillInstance> instance = prerequisite == null
                        ? Optional.empty()
                        : getPermanentMastered(player, prerequisite);
                if (instance.isEmpty()) {
                    return false;
                }
                originals.put(prerequisiteId, instance.get());
                permanentBackups.put(prerequisiteId, copyPermanent(instance.get()));
            }

            // Check the maximum-Magicule capacity before touching any skill.
            // A player without an existence record or sufficient maximum
            // Magicule must not reach the destructive learning path.
            existence = TensuraStorages.getExistenceFrom(player);
            if (existence == null) {
                return false;
            }
            // Kept so rollback can restore exactly this value if the cost was charged.
            originalCurrentMagicule = existence.getMagicule();
            if (!Double.isFinite(originalCurrentMagicule)) {
                return false;
            }
            maxMagicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
            if (!(TensuraAttributes.MAX_MAGICULE.value() instanceof RangedAttribute ranged)) {
                return false;
            }
            if (maxMagicule == null) {
                return false;
            }
            minimumMaximumMagiculeBase = ranged.getMinValue();
            originalMaximumMagiculeBase = maxMagicule.getBaseValue();
            if (!Double.isFinite(originalMaximumMagiculeBase)
                    || originalMaximumMagiculeBase - minimumMaximumMagiculeBase < acquisitionCost) {
                return false;
            }

            // Any open container menu is closed before items move; the player's own inventory menu
            // is left as is.
            closeOpenContainer(player);
            // Child cooldowns are copied into the parent's mode slots, at most
            // eight of them, in prerequisite order.
            presetEntries = capturePrerequisitePresets(player);
            // Read while the prerequisites still exist: the ids of those toggled on, used after
            // removal to toggle on the matching sub-instances of the new skill.
            togglePrerequisites = originals.values().stream()
                    .filter(ManasSkillInstance::isToggled)
                    .map(ManasSkillInstance::getSkillId)
                    .toList();
            newSkill = new TensuraSkillInstance(yogSothoth);
            // The new instance starts at the configured mastery and is marked
            // as gifted and free of magicule cost.
            newSkill.setMastery(Math.max(0D, YogSothothConfig.settings().acquisitionGrantMastery));
            newSkill.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            newSkill.getOrCreateTag().putBoolean("GiftedInstance", true);
            // parentMode counts slots across all prerequisites. If the four have 2, 2, 3 and 1
            // modes, their cooldowns land in slots 0-1, 2-3, 4-6 and 7. Once parentMode reaches 8,
            // any further child modes are skipped.
            int parentMode = 0;
            for (ManasSkillInstance prerequisite : originals.values()) {
                YogSothothDelegateHelper.importPrerequisite(newSkill, prerequisite);
                for (int childMode = 0; childMode < prerequisite.getModes() && parentMode < 8; ++childMode) {
                    newSkill.setCoolDown(prerequisite.getCoolDown(childMode), parentMode++);
                }
            }
            newSkill.markDirty();
            // The new skill is learned before anything is removed. A false result returns at once,
            // and no prerequisite, preset or storage has changed at that point.
            if (!SkillHelper.learnSkill(player, newSkill)) {
                return false;
            }

            // storageMoved is set before the move, so a throw partway through still makes rollback
            // try to move items back. If the prison is not ISpatialStorage, the throw below sends
            // the learned skill through rollback.
            if (originals.get(YogSothothSkill.INFINITY_PRISON).getSkill() instanceof ISpatialStorage oldStorage) {
                storageMoved = true;
                oldStorage.moveItemsToSpatialStorage(originals.get(YogSothothSkill.INFINITY_PRISON),
                        newSkill, player, false);
            } else {
                throw new IllegalStateException("Infinity Prison does not expose spatial storage");
            }

            // Presets are repointed before the prerequisites are forgotten, using the entries
            // captured earlier and the mode offsets from mapParentMode.
            replacePresets(player, presetEntries, yogSothoth);
            // All four ids are forgotten inside UltimateSkillProtector.withEvolutionRemoval. The
            // loop below then checks each one, and any that remains throws into rollback.
            UltimateSkillProtector.withEvolutionRemoval(player, PREREQUISITES,
                    () -> PREREQUISITES.forEach(prerequisiteId -> SkillAPI.getSkillsFrom(player)
                            .forgetSkill(prerequisiteId)));
            for (ResourceLocation prerequisiteId : PREREQUISITES) {
                if (SkillAPI.getSkillsFrom(player).getSkill(prerequisiteId).isPresent()) {
                    throw new IllegalStateException("one or more prerequisite skills could not be removed");
                }
            }

            for (ResourceLocation prerequisiteId : togglePrerequisites) {
                ManasSkill prerequisite = SkillAPI.getSkillRegistry().get(prerequisiteId);
                // Sub-instances are keyed by the registered ManasSkill, and only those found get
                // onToggleOn.
                if (prerequisite != null && newSkill.getSubInstances().get(prerequisite) != null) {
                    newSkill.getSubInstances().get(prerequisite).onToggleOn(player);
                }
            }
            // The acquisition cost permanently lowers the maximum-Magicule base.
            // The capacity is checked again since it may have changed meanwhile.
            if (!Double.isFinite(maxMagicule.getBaseValue())
                    || maxMagicule.getBaseValue() - minimumMaximumMagiculeBase < acquisitionCost) {
                throw new IllegalStateException("maximum magicule capacity changed during evolution");
            }
            // Example: base 120000, minimum 0, cost 50000 gives 70000. Math.max keeps the result
            // at or above the minimum. The flag is set right after, so rollback restores the base
            // and refunds Magicule only if this line ran.
            maxMagicule.setBaseValue(Math.max(minimumMaximumMagiculeBase,
                    maxMagicule.getBaseValue() - acquisitionCost));
            acquisitionCostCharged = true;
            double currentMagicule = existence.getMagicule();
            if (!Double.isFinite(currentMagicule)) {
                throw new IllegalStateException("magicule became non-finite during evolution");
            }
            // The clamp below uses EnergyHelper's maximum, not the base value just written.
            double effectiveMaximumMagicule = EnergyHelper.getMaxMagicule(player);
            if (!Double.isFinite(effectiveMaximumMagicule)) {
                throw new IllegalStateException("maximum magicule became non-finite during evolution");
            }
            // Clamp the current magicules to the reduced maximum right away.
            currentMagicule = Math.min(currentMagicule, effectiveMaximumMagicule);
            existence.setMagicule(Math.max(0D, currentMagicule));
            existence.markDirty();

            // A single sync pushes the skill, ability and existence changes together.
            sync(player);
            return true;
        } catch (Throwable error) {
            // Catching Throwable means errors as well as exceptions reach rollback and never
            // escape to the caller.
            GalroRoMod.LOGGER.warn("Yog-Sothoth evolution failed for {}",
                    player.getGameProfile().getName(), error);
            // A null newSkill means the failure came before any skill, preset or attribute was
            // changed, so there is nothing to undo.
            if (newSkill != null) {
                rollback(player, yogSothoth, newSkill, permanentBackups, storageMoved, presetEntries,
                        existence, originalCurrentMagicule, maxMagicule,
                        originalMaximumMagiculeBase, acquisitionCostCharged);
            }
            return false;
        }
    }

    /**
     * Best-effort recovery after a failed evolution.
     * Prerequisites are restored first; Yog-Sothoth is only removed once all
     * of them are present again.
     */
    private static void rollback(
            ServerPlayer player,
            YogSothothSkill yogSothoth,
            ManasSkillInstance newSkill,
            Map<ResourceLocation, ManasSkillInstance> permanentBackups,
            boolean storageWasMoved,
            List<PresetEntry> presetEntries,
            IExistence existence,
            double originalCurrentMagicule,
            AttributeInstance maxMagicule,
            double originalMaximumMagiculeBase,
            boolean acquisitionCostCharged) {
        // restored counts prerequisites present after this loop, whether they were never removed
        // or were relearned from a backup. Each entry has its own try, so one failure does not
        // stop the rest.
        List<ResourceLocation> restored = new java.util.ArrayList<>();
        for (Map.Entry<ResourceLocation, ManasSkillInstance> backupEntry : permanentBackups.entrySet()) {
            try {
                ResourceLocation prerequisiteId = backupEntry.getKey();
                if (SkillAPI.getSkillsFrom(player).getSkill(prerequisiteId).isPresent()) {
                    restored.add(prerequisiteId);
                    continue;
                }
                ManasSkillInstance backup = backupEntry.getValue();
                if (SkillHelper.learnSkill(player, backup)) {
                    restored.add(prerequisiteId);
                }
            } catch (Throwable rollbackError) {
                GalroRoMod.LOGGER.error(
                        "Failed to restore prerequisite during Yog-Sothoth rollback", rollbackError);
            }
        }
        if (storageWasMoved) {
            // Items go back only into a restored Infinity Prison that exposes spatial storage.
            try {
                // Yog-Sothoth's own moveItemsToSpatialStorage moves the items, with newSkill as
                // the source and the restored prison as the target.
                SkillAPI.getSkillsFrom(player).getSkill(YogSothothSkill.INFINITY_PRISON)
                        .filter(restoredPrison -> restoredPrison.getSkill() instanceof ISpatialStorage)
                        .ifPresent(restoredPrison -> yogSothoth.moveItemsToSpatialStorage(
                                newSkill, restoredPrison, player, false));
            } catch (Throwable rollbackError) {
                GalroRoMod.LOGGER.error(
                        "Failed to restore Infinity Prison storage during Yog-Sothoth rollback", rollbackError);
            }
        }
        // Presets go back to the original skills and modes, and Yog-Sothoth is forgotten, only
        // when all four prerequisites are present. Otherwise the slots still point at the kept
        // Yog-Sothoth.
        if (restored.size() == PREREQUISITES.size()) {
            try {
                restorePresets(player, presetEntries);
            } catch (Throwable rollbackError) {
                GalroRoMod.LOGGER.error(
                        "Failed to restore ability presets during Yog-Sothoth rollback", rollbackError);
            }
            try {
                UltimateSkillProtector.withEvolutionRemoval(player, List.of(yogSothoth.getRegistryName()),
                        () -> SkillAPI.getSkillsFrom(player).forgetSkill(yogSothoth));
            } catch (Throwable rollbackError) {
                GalroRoMod.LOGGER.error(
                        "Failed to remove partially learned Yog-Sothoth during rollback", rollbackError);
            }
        } else {
            // Yog-Sothoth is kept while any prerequisite is still missing.
            GalroRoMod.LOGGER.error(
                    "Yog-Sothoth rollback incomplete for {}; restored {}/{} prerequisites",
                    player.getGameProfile().getName(), restored.size(), PREREQUISITES.size());
        }
        // Capacity and magicules are only restored if the acquisition cost was charged.
        if (acquisitionCostCharged && maxMagicule != null && Double.isFinite(originalMaximumMagiculeBase)) {
            try {
                // Writes back the exact base recorded before the charge, which undoes both the
                // subtraction and the minimum clamp.
                maxMagicule.setBaseValue(originalMaximumMagiculeBase);
            } catch (Throwable rollbackError) {
                GalroRoMod.LOGGER.error(
                        "Failed to restore maximum magicule capacity during Yog-Sothoth rollback", rollbackError);
            }
        }
        if (acquisitionCostCharged && existence != null && Double.isFinite(originalCurrentMagicule)) {
            try {
                // The refund sets Magicule to the recorded pre-evolution value; it does not add
                // the cost to the current amount.
                existence.setMagicule(originalCurrentMagicule);
                existence.markDirty();
            } catch (Throwable rollbackError) {
                GalroRoMod.LOGGER.error(
                        "Failed to refund magicules during Yog-Sothoth rollback", rollbackError);
            }
        }
        try {
            // Sync runs whatever the outcome of the steps above, so the client sees the restored
            // state.
            sync(player);
        } catch (Throwable rollbackError) {
            GalroRoMod.LOGGER.error(
                    "Failed to synchronize player storage after Yog-Sothoth rollback", rollbackError);
        }
    }

    /** Records every preset slot that holds one of the prerequisite skills. */
    private static List<PresetEntry> capturePrerequisitePresets(ServerPlayer player) {
        // Scans every slot of every preset and records each slot's skill and mode, so
        // restorePresets can put them back unchanged. The list is empty when no slot holds a
        // prerequisite.
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        List<PresetEntry> entries = new java.util.ArrayList<>();
        for (int preset = 0; preset < ability.getPresets().size(); ++preset) {
            List<AbilitySlot> slots = ability.getAbilitySlots(preset);
            for (int slot = 0; slot < slots.size(); ++slot) {
                AbilitySlot entry = slots.get(slot);
                if (entry.getSkill() != null && PREREQUISITES.contains(entry.getSkill().getRegistryName())) {
                    entries.add(new PresetEntry(preset, slot, entry.getSkill(), entry.getMode()));
                }
            }
        }
        return entries;
    }

    /**
     * With no captured entries, ability storage is neither read nor marked dirty.
     */
    private static void replacePresets(ServerPlayer player, List<PresetEntry> entries, YogSothothSkill skill) {
        if (entries.isEmpty()) return;
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        for (PresetEntry entry : entries) {
            ability.setAbilitySlot(entry.preset(), entry.slot(), skill,
                    mapParentMode(entry.skill().getRegistryName(), entry.mode()));
        }
        // No sync here: the caller syncs once on success, and rollback syncs on failure.
        ability.markDirty();
    }

    /**
     * Each slot gets back its original skill and mode, undoing replacePresets entry by entry.
     */
    private static void restorePresets(ServerPlayer player, List<PresetEntry> entries) {
        if (entries.isEmpty()) return;
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        for (PresetEntry entry : entries) {
            ability.setAbilitySlot(entry.preset(), entry.slot(), entry.skill(), entry.mode());
        }
        // No sync here: rollback syncs once at its end.
        ability.markDirty();
    }

    /**
     * Maps a child mode to a parent mode. Infinity Prison keeps its mode, Absolute Severance adds
     * 2, Usurper adds 4, and Time Traveler always maps to 7. Example: Usurper mode 1 becomes 5.
     * Any other id maps to 0.
     */
    private static int mapParentMode(ResourceLocation skillId, int mode) {
        if (YogSothothSkill.INFINITY_PRISON.equals(skillId)) return mode;
        if (YogSothothSkill.ABSOLUTE_SEVERANCE.equals(skillId)) return 2 + mode;
        if (YogSothothSkill.USURPER.equals(skillId)) return 4 + mode;
        if (YogSothothSkill.TIME_TRAVELER.equals(skillId)) return 7;
        return 0;
    }

    /**
     * Compares menu identity, so only a menu other than the player's own inventory is closed.
     */
    private static void closeOpenContainer(ServerPlayer player) {
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
    }

    /**
     * Creates a detached backup containing the permanent Mastery profile but
     * none of the retiring instance's spatial storage or removal clock.
     */
    private static ManasSkillInstance copyPermanent(ManasSkillInstance prerequisite) {
        // The copy is made by round-tripping the full NBT. Clearing SpatialStorage on the prison
        // copy means a relearned prison starts empty, and rollback moves the items back from the
        // new skill instead.
        ManasSkillInstance backup = new TensuraSkillInstance(prerequisite.getSkill());
        backup.deserialize(prerequisite.toNBT());
        backup.setRemoveTime(-1);
        if (prerequisite.getSkillId().equals(YogSothothSkill.INFINITY_PRISON)) {
            CompoundTag tag = backup.getTag();
            if (tag != null) {
                tag.remove("SpatialStorage");
            }
        }
        return backup;
    }

    /**
     * Shared by canSelect and tryEvolve. A held instance counts only if its mastery is
     * non-negative, it is not temporary, it is not a sub-instance, and isMastered is true for this
     * entity.
     */
    private static Optional<ManasSkillInstance> getPermanentMastered(LivingEntity player, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(player).getSkill(skill)
                .filter(instance -> instance.getMastery() >= 0D)
                .filter(instance -> !instance.isTemporarySkill())
                .filter(instance -> !instance.isSubInstance())
                .filter(instance -> instance.isMastered(player));
    }

    /**
     * Skill and ability storages are marked dirty first, so manasCore$sync sends their changes.
     * The cast relies on the player object implementing StorageHolder.
     */
    private static void sync(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).markDirty();
        TensuraStorages.getAbilityFrom(player).markDirty();
        ((StorageHolder) player).manasCore$sync(player);
    }

    /**
     * One preset slot that held a prerequisite. It keeps the original skill and mode, so the same
     * entry can drive the forward rewrite and the restore.
     */
    private record PresetEntry(int preset, int slot, ManasSkill skill, int mode) {
    }
}
