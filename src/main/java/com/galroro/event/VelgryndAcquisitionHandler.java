/*
 * On a configurable tick interval, evolves a server player into Velgrynd when every configured
 * prerequisite skill is held in usable form and the permanent max-magicule base can pay the
 * acquisition cost. An attempt runs in order: validate the prerequisites, optionally back up and
 * forget the consumed ones (only tensura:flame_breath is ever backed up, and so only it is
 * forgotten), learn Velgrynd, then lower the max-magicule base by the cost and clamp current
 * magicules. Ability-slot bindings of forgotten skills are recorded first. If a step fails or
 * throws, rollback removes Velgrynd, restores forgotten skills from their NBT backups, rebinds
 * their slots and, if the capacity was already lowered, restores the original values.
 */
package com.galroro.event;

import com.galroro.GalroRoMod;
import com.galroro.ability.skill.velgrynd.VelgryndSkill;
import com.galroro.config.VelgryndConfig;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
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
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "galroro")
public final class VelgryndAcquisitionHandler {
    private static final ResourceLocation FLAME_BREATH =
            ResourceLocation.fromNamespaceAndPath("tensura", "flame_breath");

    private VelgryndAcquisitionHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Dead players and spectators never trigger an acquisition check.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()) return;
        VelgryndConfig.VelgryndSettings config = VelgryndConfig.settings();
        if (!config.acquisitionEnabled) return;
        // Math.max keeps the modulus at least 1, so a configured interval of 0 or less means
        // checking every tick instead of dividing by zero.
        if (player.tickCount % Math.max(1, config.acquisitionCheckIntervalTicks) != 0) return;

        tryAcquire(player, config);
    }

    /**
     * Rejects temporary, sub-instance and negative-mastery instances (and unmastered ones when
     * mastery is required) before they can satisfy an evolution prerequisite.
     */
    public static Optional<ManasSkillInstance> prerequisite(
            ServerPlayer player,
            ManasSkill skill,
            boolean requireMastery) {
        // A null skill, as happens for an id missing from the registry, yields empty, which makes
        // tryAcquire abort.
        if (skill == null) return Optional.empty();
        return SkillAPI.getSkillsFrom(player).getSkill(skill)
                .filter(instance -> instance.getMastery() >= 0D)
                .filter(instance -> !instance.isTemporarySkill() && !instance.isSubInstance())
                .filter(instance -> !requireMastery || instance.isMastered(player));
    }

    private static boolean tryAcquire(ServerPlayer player, VelgryndConfig.VelgryndSettings config) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        VelgryndSkill target = GalroRoSkills.VELGRYND.get();
        // Stops if the player already has Velgrynd or UltimateSkillProtector refuses the unique
        // acquisition.
        if (skills.getSkill(target).isPresent()
                || !UltimateSkillProtector.canAcquireUnique(player, target.getRegistryName())) {
            return false;
        }

        Map<ResourceLocation, ManasSkillInstance> originals = new LinkedHashMap<>();
        // A null list, an unparsable or null entry, an entry naming Velgrynd itself, or any
        // missing or unusable prerequisite aborts before anything is changed. The LinkedHashMap
        // keeps the config order.
        if (config.acquisitionRequiredSkills == null) return false;
        for (String rawId : config.acquisitionRequiredSkills) {
            ResourceLocation id = rawId == null ? null : ResourceLocation.tryParse(rawId);
            if (id == null || id.equals(target.getRegistryName())) return false;
            Optional<ManasSkillInstance> original = prerequisite(
                    player,
                    SkillAPI.getSkillRegistry().get(id),
                    config.acquisitionRequiresMastery);
            if (original.isEmpty()) return false;
            originals.put(id, original.get());
        }

        AttributeInstance maxMagicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // The attribute must be a RangedAttribute so its minimum is known. The cost has to fit
        // above that minimum: for example, a base of 150,000 with minimum 0 cannot pay a cost of
        // 200,000.
        if (maxMagicule == null || !(TensuraAttributes.MAX_MAGICULE.value() instanceof RangedAttribute capacity)) {
            return false;
        }
        double acquisitionCost = VelgryndSkill.acquisitionMagiculeCost();
        double originalMaxMagicule = maxMagicule.getBaseValue();
        if (!Double.isFinite(originalMaxMagicule)
                || originalMaxMagicule - capacity.getMinValue() < acquisitionCost) {
            return false;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null || !Double.isFinite(existence.getMagicule())) return false;
        // Current magicules are captured here so the catch block can restore them if the capacity
        // change has already happened.
        double originalMagicule = existence.getMagicule();
        Map<ResourceLocation, CompoundTag> backups = new LinkedHashMap<>();
        List<ResourceLocation> attempted = new ArrayList<>();
        List<PresetEntry> presetEntries = new ArrayList<>();
        // These flags tell the catch block how far the attempt got: learnedTarget triggers skill
        // rollback, and capacityCommitted triggers restoring magicule capacity and amount.
        boolean learnedTarget = false;
        boolean capacityCommitted = false;
        try {
            if (config.acquisitionConsumeRequiredSkills) {
                if (player.containerMenu != player.inventoryMenu) player.closeContainer();
                originals.forEach((id, instance) -> {
                    // Only a flame_breath prerequisite is backed up, and the backup key set is
                    // what gets forgotten and restored, so other prerequisites are checked but
                    // kept.
                    if (FLAME_BREATH.equals(id)) backups.put(id, instance.toNBT().copy());
                });
                var abilities = TensuraStorages.getAbilityFrom(player);
                // Records every ability slot in every preset that is bound to a backed-up skill,
                // with its mode, so rollback can rebind it after restoring the skill.
                for (int preset = 0; preset < abilities.getPresets().size(); preset++) {
                    var slots = abilities.getAbilitySlots(preset);
                    for (int slot = 0; slot < slots.size(); slot++) {
                        var binding = slots.get(slot);
                        if (binding.getSkill() != null && backups.containsKey(binding.getSkill().getRegistryName())) {
                            presetEntries.add(new PresetEntry(
                                    preset, slot, binding.getSkill(), binding.getMode()));
                        }
                    }
                }
            }

            TensuraSkillInstance evolved = new TensuraSkillInstance(target);
            // Clamps the configured grant mastery into [0, max mastery]; for example, -5 becomes 0
            // and a value above the maximum becomes the maximum.
            evolved.setMastery(Math.min(evolved.getMaxMastery(), Math.max(0, config.acquisitionGrantMastery)));
            evolved.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            evolved.getOrCreateTag().putBoolean("GiftedInstance", true);
            VelgryndSkill.markConsumedSkills(evolved, backups.keySet());
            // Set before learnSkill so that an exception thrown inside learnSkill still sends the
            // catch block through rollback.
            learnedTarget = true;
            if (!SkillHelper.learnSkill(player, evolved, -1, null)) return false;
            // Forgets the backed-up skills while the protector allows evolution removal, stopping
            // at the first skill that is still present after forgetSkill. Only ids actually tried
            // go into attempted.
            UltimateSkillProtector.withEvolutionRemoval(player, backups.keySet(), () -> {
                for (ResourceLocation id : backups.keySet()) {
                    attempted.add(id);
                    skills.forgetSkill(id, null);
                    if (skills.getSkill(id).isPresent()) return;
                }
            });
            // If any consumed skill survived, rollback removes Velgrynd and restores the ids that
            // were attempted.
            if (backups.keySet().stream().anyMatch(id -> skills.getSkill(id).isPresent())) {
                rollback(player, target, backups, attempted, presetEntries);
                return false;
            }

            // Re-reads the base because learning or forgetting may have changed it; throwing here
            // routes through the catch block so the skill changes are undone.
            double availableCapacity = maxMagicule.getBaseValue();
            if (!Double.isFinite(availableCapacity)
                    || availableCapacity - capacity.getMinValue() < acquisitionCost) {
                throw new IllegalStateException("Permanent magicule capacity changed during evolution");
            }
            // capacityCommitted is set only after the write, so the catch block restores the base
            // only if it was actually lowered.
            maxMagicule.setBaseValue(availableCapacity - acquisitionCost);
            capacityCommitted = true;
            double committedMaximum = EnergyHelper.getMaxMagicule(player);
            if (!Double.isFinite(committedMaximum)) {
                throw new IllegalStateException("Invalid new magicule capacity");
            }
            // Keeps current magicules within [0, new maximum]; for example, 900,000 magicules with
            // a new maximum of 700,000 becomes 700,000.
            existence.setMagicule(Math.max(0D, Math.min(existence.getMagicule(), committedMaximum)));
            existence.markDirty();
            sync(player);
            return true;
        } catch (RuntimeException ex) {
            GalroRoMod.LOGGER.warn("Velgrynd evolution failed for {}",
                    player.getGameProfile().getName(), ex);
            if (learnedTarget) rollback(player, target, backups, attempted, presetEntries);
            if (capacityCommitted) {
                maxMagicule.setBaseValue(originalMaxMagicule);
                existence.setMagicule(originalMagicule);
                existence.markDirty();
                sync(player);
            }
            return false;
        }
    }

    /**
     * Each step is wrapped separately so that one failed restore still lets the other skills and
     * the slot bindings be restored.
     */
    private static void rollback(
            ServerPlayer player,
            ManasSkill target,
            Map<ResourceLocation, CompoundTag> backups,
            List<ResourceLocation> attempted,
            List<PresetEntry> presetEntries) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        try {
            UltimateSkillProtector.withEvolutionRemoval(player, List.of(target.getRegistryName()),
                    () -> skills.forgetSkill(target.getRegistryName(), null));
        } catch (RuntimeException ex) {
            GalroRoMod.LOGGER.error("Failed to remove incomplete Velgrynd evolution", ex);
        }
        for (ResourceLocation id : attempted) {
            try {
                ManasSkillInstance restored =
                        ManasSkillInstance.fromNBT(backups.get(id).copy());
                Optional<ManasSkillInstance> existing = skills.getSkill(id);
                // A skill that is still present is overwritten from its backup NBT; otherwise it
                // is relearned.
                if (existing.isPresent()) {
                    ManasSkillInstance current = existing.get();
                    current.deserialize(restored.toNBT());
                    restored = current;
                } else {
                    // The learning tags are added only for learnSkill. The backup's own tag, or
                    // null, is put back afterwards so the restored skill does not keep them.
                    CompoundTag originalTag = restored.getTag() == null
                            ? null
                            : restored.getTag().copy();
                    restored.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                    restored.getOrCreateTag().putBoolean("GiftedInstance", true);
                    if (!SkillHelper.learnSkill(player, restored, -1, null)) {
                        GalroRoMod.LOGGER.error(
                                "Failed to restore {} during Velgrynd rollback", id);
                        continue;
                    }
                    restored.setTag(originalTag);
                }
                // Re-runs toggle-on for skills restored in the toggled state, so their on-toggle
                // effects apply again.
                if (restored.isToggled()) restored.onToggleOn(player);
                restored.markDirty();
            } catch (RuntimeException ex) {
                GalroRoMod.LOGGER.error(
                        "Failed to restore {} during Velgrynd rollback", id, ex);
            }
        }
        var abilities = TensuraStorages.getAbilityFrom(player);
        for (PresetEntry entry : presetEntries) {
            // A slot is rebound only if its skill exists again, so a skill that could not be
            // restored leaves its slot as it is.
            if (skills.getSkill(entry.skill()).isPresent()) {
                abilities.setAbilitySlot(entry.preset(), entry.slot(), entry.skill(), entry.mode());
            }
        }
        sync(player);
    }

    /**
     * Marks both the skill and ability storages dirty before syncing, so the player receives the
     * changes made by acquisition or rollback.
     */
    private static void sync(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).markDirty();
        TensuraStorages.getAbilityFrom(player).markDirty();
        ((StorageHolder) player).manasCore$sync(player);
    }

    private record PresetEntry(int preset, int slot, ManasSkill skill, int mode) {}
}
