/*
 * Each server player tick, at a configured interval, checks whether a living, non-spectator player
 * who lacks Asmodeus and holds a permanent Lust skill (mastered, if configured) can evolve.
 * tryAcquire grants Asmodeus, optionally forgets Lust, lowers the base maximum magicule attribute
 * by a configured cost, clamps current magicules, and moves Lust's preset slots to Asmodeus.
 * Progress flags record which steps finished, so a failure undoes only those. rollback forgets
 * Asmodeus and rebuilds Lust from an NBT backup and its recorded slots, while the catch block
 * resets the attribute and magicules to their starting values. sync pushes skill and ability
 * storage to the client after changes.
 */
package com.galroro.event;

import com.galroro.GalroRoMod;
import com.galroro.ability.skill.asmodeus.AsmodeusSkill;
import com.galroro.config.AsmodeusConfig;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "galroro")
public final class AsmodeusAcquisitionHandler {
    private AsmodeusAcquisitionHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players pass, so the client-side tick of the same player is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()) return;
        AsmodeusConfig.AsmodeusSettings config = AsmodeusConfig.settings();
        // Math.max(1, ...) turns a zero or negative interval into 1, avoiding an integer modulo by
        // zero; with an interval of 100 the check runs at tickCount 0, 100, 200 and so on.
        if (!config.enableAutoAcquisition || player.tickCount % Math.max(1, config.acquisitionCheckIntervalTicks) != 0) return;
        tryAcquire(player, config);
    }

    /**
     * Yields Lust only when its mastery is not negative, it is neither temporary nor a
     * sub-instance, and, if mustBeMastered, it is mastered; otherwise the Optional is empty.
     */
    public static Optional<ManasSkillInstance> prerequisite(ServerPlayer player, boolean mustBeMastered) {
        return SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.LUST.get()).filter(instance -> instance.getMastery() >= 0.0)
                .filter(instance -> !instance.isTemporarySkill() && !instance.isSubInstance()).filter(instance -> !mustBeMastered || instance.isMastered(player));
    }

    private static boolean tryAcquire(ServerPlayer player, AsmodeusConfig.AsmodeusSettings config) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkill asmodeus = GalroRoSkills.ASMODEUS.get();
        ResourceLocation asmodeusId = GalroRoSkills.ASMODEUS.getId();
        // A player who already owns Asmodeus, or whom UltimateSkillProtector refuses, is skipped
        // before anything is changed.
        if (storage.getSkill(asmodeus).isPresent() || !UltimateSkillProtector.canAcquireUnique(player, asmodeusId)) return false;
        Optional<ManasSkillInstance> lust = prerequisite(player, config.requireMasteredLust);
        if (lust.isEmpty()) return false;

        // The cost must be finite and not negative, and the base maximum must stay at or above the
        // attribute minimum after paying it: with base 10000, minimum 0 and cost 4000 it passes,
        // while cost 12000 fails.
        double cost = config.acquisitionMaximumMagiculeCost;
        if (!Double.isFinite(cost) || cost < 0.0) return false;
        AttributeInstance maximum = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maximum == null || !(TensuraAttributes.MAX_MAGICULE.value() instanceof RangedAttribute ranged)) return false;
        double maximumStart = maximum.getBaseValue();
        if (!Double.isFinite(maximumStart) || maximumStart - ranged.getMinValue() < cost) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null || !Double.isFinite(existence.getMagicule())) return false;
        // Starting magicules and maximumStart are kept so the catch block can put both back.
        double magiculeStart = existence.getMagicule();

        ResourceLocation lustId = UniqueSkills.LUST.get().getRegistryName();
        // These flags record how far the evolution got, so the catch block undoes only the steps
        // that actually ran.
        CompoundTag lustBackup = null;
        List<PresetEntry> presets = new ArrayList<>();
        boolean forgetAttempted = false;
        boolean capacitySubtracted = false;
        boolean evolved = false;
        try {
            if (config.consumeLust) {
                if (player.containerMenu != player.inventoryMenu) player.closeContainer();
                // A copy of Lust's NBT is taken before anything is removed, so rollback can
                // rebuild the same instance.
                lustBackup = lust.get().toNBT().copy();
                IAbility ability = TensuraStorages.getAbilityFrom(player);
                // Every preset and slot holding Lust is recorded with its mode, so it can later
                // point at Asmodeus, or back at Lust on rollback.
                for (int preset = 0; preset < ability.getPresets().size(); preset++) {
                    List<AbilitySlot> slots = ability.getAbilitySlots(preset);
                    for (int slot = 0; slot < slots.size(); slot++) {
                        AbilitySlot entry = slots.get(slot);
                        if (entry.getSkill() == UniqueSkills.LUST.get()) presets.add(new PresetEntry(preset, slot, entry.getMode()));
                    }
                }
            }

            TensuraSkillInstance asmodeusInstance = new TensuraSkillInstance(asmodeus);
            // Configured mastery is clamped into 0 to the skill's maximum mastery, so a configured
            // -5 becomes 0.
            asmodeusInstance.setMastery(Math.min(asmodeusInstance.getMaxMastery(), Math.max(0, config.acquisitionGrantMastery)));
            asmodeusInstance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            asmodeusInstance.getOrCreateTag().putBoolean("GiftedInstance", true);
            asmodeusInstance.markDirty();
            // evolved is set before learnSkill, so an exception thrown inside learnSkill still
            // leads to rollback.
            evolved = true;
            if (!SkillHelper.learnSkill(player, asmodeusInstance, -1, null)) {
                // forgetAttempted is false here because Lust has not been removed yet, so rollback
                // only withdraws a stray Asmodeus.
                if (storage.getSkill(asmodeusId).isPresent()) rollback(player, lustBackup, false, presets);
                return false;
            }
            if (config.consumeLust) {
                forgetAttempted = true;
                // If Lust is still present after the guarded forget, removal counts as failed, and
                // Asmodeus is withdrawn while Lust is restored.
                UltimateSkillProtector.withEvolutionRemoval(player, List.of(lustId), () -> storage.forgetSkill(lustId, null));
                if (storage.getSkill(lustId).isPresent()) { rollback(player, lustBackup, true, presets); return false; }
            }
            // The maximum is read and checked again because skill changes ran after the first
            // check; the exception reaches the catch block while capacitySubtracted is still
            // false, so only the skills are rolled back.
            double currentMaximum = maximum.getBaseValue();
            if (!Double.isFinite(currentMaximum) || currentMaximum - ranged.getMinValue() < cost) {
                throw new IllegalStateException("Maximum magicules changed during Asmodeus evolution");
            }
            // With base 10000, cost 4000 and 9000 current magicules, the base becomes 6000 and
            // current magicules are clamped to the recomputed maximum, with 0 as the floor.
            maximum.setBaseValue(currentMaximum - cost);
            capacitySubtracted = true;
            double newMaximum = EnergyHelper.getMaxMagicule(player);
            if (!Double.isFinite(newMaximum)) throw new IllegalStateException("Invalid maximum magicules");
            existence.setMagicule(Math.max(0.0, Math.min(existence.getMagicule(), newMaximum)));
            existence.markDirty();
            IAbility ability = TensuraStorages.getAbilityFrom(player);
            // Each recorded slot now holds Asmodeus, with Lust's mode converted by
            // AsmodeusSkill.fromLustMode.
            for (PresetEntry preset : presets) ability.setAbilitySlot(preset.preset(), preset.slot(), asmodeus, AsmodeusSkill.fromLustMode(preset.mode()));
            if (config.consumeLust) {
                // This flag is written only after every earlier step succeeded.
                asmodeusInstance.getOrCreateTag().putBoolean("AsmodeusConsumedLust", true);
                asmodeusInstance.markDirty();
            }
            sync(player);
            return true;
        } catch (RuntimeException exception) {
            // Skill changes are undone first; the attribute and magicules are reset only if the
            // subtraction had already happened.
            GalroRoMod.LOGGER.warn("Asmodeus evolution failed for {}", player.getGameProfile().getName(), exception);
            if (evolved) rollback(player, lustBackup, forgetAttempted, presets);
            if (capacitySubtracted) {
                maximum.setBaseValue(maximumStart);
                existence.setMagicule(magiculeStart);
                existence.markDirty();
                sync(player);
            }
            return false;
        }
    }

    // Removes a partly granted Asmodeus and brings Lust back into its former preset slots.
    private static void rollback(ServerPlayer player, CompoundTag lustBackup, boolean forgetAttempted, List<PresetEntry> presets) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ResourceLocation asmodeusId = GalroRoSkills.ASMODEUS.getId();
        try {
            // A failed Asmodeus removal is only logged, so the Lust restore and slot restore below
            // still run.
            UltimateSkillProtector.withEvolutionRemoval(player, List.of(asmodeusId), () -> storage.forgetSkill(asmodeusId, null));
        } catch (RuntimeException exception) {
            GalroRoMod.LOGGER.error("Failed to remove incomplete Asmodeus evolution", exception);
        }
        // Lust is rebuilt only if its removal was attempted and a backup exists.
        if (forgetAttempted && lustBackup != null) {
            try {
                ManasSkillInstance restored = ManasSkillInstance.fromNBT(lustBackup.copy());
                Optional<ManasSkillInstance> existing = storage.getSkill(UniqueSkills.LUST.get());
                ManasSkillInstance target;
                // If Lust is still in storage, its state is overwritten from the backup instead of
                // learning a second copy.
                if (existing.isPresent()) {
                    target = existing.get();
                    target.deserialize(restored.toNBT());
                } else {
                    // The backup's own tag is saved before the learning flags are added, then put
                    // back with setTag, so those flags do not stay on the restored Lust.
                    CompoundTag extraData = restored.getTag() == null ? null : restored.getTag().copy();
                    restored.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                    restored.getOrCreateTag().putBoolean("GiftedInstance", true);
                    if (!SkillHelper.learnSkill(player, restored, -1, null)) {
                        GalroRoMod.LOGGER.error("Failed to restore Lust during Asmodeus rollback");
                        sync(player);
                        return;
                    }
                    restored.setTag(extraData);
                    target = restored;
                }
                // A Lust that was toggled on has onToggleOn run again for the player.
                if (target.isToggled()) target.onToggleOn(player);
                target.markDirty();
            } catch (RuntimeException exception) {
                GalroRoMod.LOGGER.error("Failed to restore Lust during Asmodeus rollback", exception);
            }
        }
        // Slots are given back to Lust only when Lust is actually present again.
        if (storage.getSkill(UniqueSkills.LUST.get()).isPresent()) {
            IAbility ability = TensuraStorages.getAbilityFrom(player);
            for (PresetEntry entry : presets) ability.setAbilitySlot(entry.preset(), entry.slot(), UniqueSkills.LUST.get(), entry.mode());
        }
        sync(player);
    }

    /**
     * Marks skill and ability storage dirty, then asks ManasCore to sync the player.
     */
    private static void sync(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).markDirty();
        TensuraStorages.getAbilityFrom(player).markDirty();
        ((StorageHolder) player).manasCore$sync(player);
    }

    /**
     * A slot that held Lust: preset index, slot index within it, and Lust's mode there.
     */
    private record PresetEntry(int preset, int slot, int mode) {}
}
