/*
 * Grants the Mammon skill to server-side players who meet its requirements, and converts a stored
 * seven-mode Mammon layout to six modes. On every post-tick, onPlayerTick first runs
 * migrateLegacyModeLayout, which a persistent-data flag stops after its first pass for a player
 * holding Mammon, and then calls tryAcquire only on ticks that fall on the configured interval.
 * tryAcquire checks its requirements in order and returns at the first one that fails. It builds a
 * gifted instance and charges max magicule only after SkillHelper.learnSkill reports success.
 */
package com.galroro.event;

import com.galroro.config.MammonConfig;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Acquisition check for Mammon. Runs at a configurable tick interval and
 * requires that the player:
 *   (1) does not already have Mammon,
 *   (2) owns a mastered, non-temporary, non-sub-instance GREED,
 *   (3) is a True Demon Lord or True Hero,
 *   (4) has enough max-magicule headroom above the attribute minimum to pay the configured cost.
 */
@EventBusSubscriber(modid = "galroro")
public final class MammonAcquisitionHandler {
    /**
     * Key in the player's persistent data; once it is true, migrateLegacyModeLayout returns at
     * once for that player.
     */
    private static final String SIX_MODE_LAYOUT_MIGRATED = "GalroRoMammonSixModeLayoutMigrated";

    private MammonAcquisitionHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players go on, so the migration and the grant never run on the client.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        // The migration runs before the interval check, so a player holding Mammon is converted on
        // the first server tick rather than the first interval tick.
        migrateLegacyModeLayout(player);

        MammonConfig.MammonSettings config = MammonConfig.settings();
        // Clamped to at least 1 so the modulo below never divides by zero; a configured 0 or a
        // negative value means a check on every tick.
        int interval = Math.max(1, config.acquisitionCheckIntervalTicks);
        if (player.tickCount % interval != 0) {
            return;
        }

        tryAcquire(player, config);
    }

    // One-time conversion of the old seven-mode layout: mode 5 is dropped and mode 6 becomes mode 5.
    private static void migrateLegacyModeLayout(ServerPlayer player) {
        if (player.getPersistentData().getBoolean(SIX_MODE_LAYOUT_MIGRATED)) {
            return;
        }

        // Without Mammon the flag is not set, so the migration is tried again on later ticks until
        // the player holds Mammon.
        Optional<ManasSkillInstance> mammonInstance = SkillAPI.getSkillsFrom(player)
                .getSkill(GalroRoSkills.MAMMON.get());
        if (mammonInstance.isEmpty()) {
            return;
        }

        ManasSkillInstance instance = mammonInstance.get();
        List<Integer> oldCooldowns = new ArrayList<>(instance.getCooldownList());
        // Any list of seven or more entries counts as legacy; entries past index 6 are dropped
        // because only indices 0 to 4 and 6 are copied.
        boolean legacySevenModeLayout = oldCooldowns.size() >= 7;
        List<Integer> migratedCooldowns;

        if (legacySevenModeLayout) {
            migratedCooldowns = new ArrayList<>(6);
            // Example: old cooldowns [a,b,c,d,e,f,g] become [a,b,c,d,e,g], dropping mode 5's value
            // f.
            for (int mode = 0; mode < 5; mode++) {
                migratedCooldowns.add(oldCooldowns.get(mode));
            }
            migratedCooldowns.add(oldCooldowns.get(6));
        } else {
            // A non-legacy list is fitted to getModes(): with 6 modes, a 4-entry list gets two
            // zero cooldowns appended, and an 8-entry list is cut to its first 6.
            migratedCooldowns = new ArrayList<>(oldCooldowns);
            while (migratedCooldowns.size() < instance.getModes()) {
                migratedCooldowns.add(0);
            }
            if (migratedCooldowns.size() > instance.getModes()) {
                migratedCooldowns = new ArrayList<>(migratedCooldowns.subList(0, instance.getModes()));
            }
        }

        // Comparing with the old list means an already-correct list is neither written back nor
        // marked dirty.
        boolean changed = !migratedCooldowns.equals(oldCooldowns);
        if (changed) {
            instance.setCoolDownList(migratedCooldowns);
            instance.markDirty();
            SkillAPI.getSkillsFrom(player).markDirty();
        }

        // Hotbar slots are remapped only for the legacy layout, since only that layout shifts mode
        // numbers.
        if (legacySevenModeLayout) {
            IAbility ability = TensuraStorages.getAbilityFrom(player);
            ManasSkill mammon = GalroRoSkills.MAMMON.get();
            boolean abilityChanged = false;

            for (int preset = 0; preset < ability.getPresets().size(); preset++) {
                List<AbilitySlot> slots = ability.getAbilitySlots(preset);
                for (int slotIndex = 0; slotIndex < slots.size(); slotIndex++) {
                    AbilitySlot slot = slots.get(slotIndex);
                    if (slot.getSkill() != mammon) {
                        continue;
                    }

                    // Dropped mode 5 falls back to mode 0, old mode 6 becomes mode 5, and modes 0
                    // to 4 stay the same.
                    int migratedMode = slot.getMode() == 5 ? 0
                            : slot.getMode() == 6 ? 5 : slot.getMode();
                    if (migratedMode != slot.getMode()) {
                        ability.setAbilitySlot(preset, slotIndex, mammon, migratedMode);
                        abilityChanged = true;
                    }
                }
            }

            if (abilityChanged) {
                ability.markDirty();
                // Setting changed here makes a slot-only remap also trigger the sync below.
                changed = true;
            }
        }

        // The flag is stored even when nothing changed, so this conversion is never repeated for
        // the player.
        player.getPersistentData().putBoolean(SIX_MODE_LAYOUT_MIGRATED, true);
        // The player is synced only when cooldowns or slots actually changed.
        if (changed) {
            ((StorageHolder) player).manasCore$sync(player);
        }
    }

    private static void tryAcquire(ServerPlayer player, MammonConfig.MammonSettings config) {
        if (SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.MAMMON.get()).isPresent()) {
            return;
        }

        // GREED counts only if it is permanent, not a sub-instance, and mastered; any failing
        // filter empties the Optional.
        Optional<ManasSkillInstance> greed = SkillAPI.getSkillsFrom(player)
                .getSkill(UniqueSkills.GREED.get())
                .filter(instance -> !instance.isTemporarySkill())
                .filter(instance -> !instance.isSubInstance())
                .filter(instance -> instance.isMastered(player));
        if (greed.isEmpty()) {
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Either a True Demon Lord or a True Hero meets this requirement.
        if (!existence.isTrueDemonLord() && !existence.isTrueHero()) {
            return;
        }

        AttributeInstance maximumMagicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maximumMagicule == null) {
            return;
        }

        // Headroom is base max magicule minus the attribute's minimum. Example: base 10000,
        // minimum 100, cost 5000 gives 9900, which passes; base 5050 gives 4950, which fails.
        double minimum = ((RangedAttribute) TensuraAttributes.MAX_MAGICULE.value()).getMinValue();
        // A negative configured cost is treated as 0, so paying the cost can never raise max
        // magicule.
        double cost = Math.max(0.0D, config.acquisitionMaximumMagiculeCost);
        if (maximumMagicule.getBaseValue() - minimum < cost) {
            return;
        }

        TensuraSkillInstance mammon = new TensuraSkillInstance(GalroRoSkills.MAMMON.get());
        mammon.setMastery(Math.max(0, config.acquisitionGrantMastery));
        // Both tags are written before learnSkill so the instance is learned with them already
        // set.
        mammon.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        mammon.getOrCreateTag().putBoolean("GiftedInstance", true);
        mammon.markDirty();

        // If learning fails, nothing is charged and the player is checked again at the next
        // interval.
        if (!SkillHelper.learnSkill(player, mammon)) {
            return;
        }

        // The base value is kept at or above the attribute minimum when the cost is subtracted.
        maximumMagicule.setBaseValue(Math.max(minimum, maximumMagicule.getBaseValue() - cost));
        // Current magicule is clamped to the reduced maximum so it never exceeds the new cap.
        existence.setMagicule(Math.min(existence.getMagicule(), EnergyHelper.getMaxMagicule(player)));
        existence.markDirty();

        // The message and cast sound follow only a successful grant and payment.
        player.sendSystemMessage(Component.translatable(
                "galroro.skill.mammon.acquisition.success",
                GalroRoSkills.MAMMON.get().getColoredName())
                .withStyle(ChatFormatting.DARK_PURPLE));
        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(),
                SoundSource.PLAYERS,
                1.0F,
                0.8F);
    }
}
