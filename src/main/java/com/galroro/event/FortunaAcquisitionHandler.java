/*
 * Runs on every server player tick to maintain an existing Fortuna skill, migrate its stored data
 * and slot modes once, and grant Fortuna to a qualifying player at a configured interval.
 * onPlayerTick drives everything: maintenance and migration run on each tick before the interval
 * gate, and tryEvolve runs only on ticks that pass it. The migration is guarded by a boolean in
 * the player's persistent data, and once that flag is set it returns early. Evolution learns
 * Fortuna before forgetting Mathematician and Usurper, and charges magicule only after both are
 * confirmed gone.
 */
package com.galroro.event;

import com.galroro.ability.skill.fortuna.FortunaSkill;
import com.galroro.config.FortunaConfig;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "galroro")
public final class FortunaAcquisitionHandler {
    /**
     * Persistent-data key for the completed migration; it is set even when the player has no
     * Fortuna, so a player who learns Fortuna later never goes through the migration.
     */
    private static final String LEGACY_MODE_MIGRATED = "GalroRoFortunaLegacyModeMigrated";

    private FortunaAcquisitionHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        // Only the server side acts; client players and other entities return at once.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        // Without a loaded config nothing runs, not even maintenance or migration.
        final FortunaConfig config = FortunaConfig.get();
        if (config == null) {
            return;
        }

        // Maintenance runs on every tick, independent of the interval; the instanceof filter
        // guards the cast below.
        SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.FORTUNA.get())
                .filter(instance -> instance.getSkill() instanceof FortunaSkill)
                .ifPresent(instance -> ((FortunaSkill) instance.getSkill()).tickServerMaintenance(instance, player));

        migrateLegacyModeAndState(player);

        // Clamped to at least 1 so a zero or negative config value cannot make the modulo divide
        // by zero; with 20, checks fall on tickCount 0, 20, 40 and so on.
        final int interval = Math.max(1, config.Fortuna.acquisitionCheckIntervalTicks);
        if (player.tickCount % interval != 0) {
            return;
        }

        tryEvolve(player);
    }

    /**
     * Strips two legacy tag keys from the Fortuna instance, resizes its cooldown list to its mode
     * count, and remaps Fortuna's mode in each ability slot of each preset.
     */
    private static void migrateLegacyModeAndState(final ServerPlayer player) {
        if (player.getPersistentData().getBoolean(LEGACY_MODE_MIGRATED)) {
            return;
        }

        SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.FORTUNA.get()).ifPresent(instance -> {
            final CompoundTag tag = instance.getTag();
            if (tag != null) {
                tag.remove("FortunaAnalysisActive");
                tag.remove("fortuna_analysis");
                instance.markDirty();
            }

            // Pads with zeros or truncates so the list has exactly getModes() entries: 2 stored
            // values with 4 modes become [a, b, 0, 0], and 5 stored values with 3 modes keep the
            // first three. The list is written back only when it differs.
            List<Integer> cooldowns = new ArrayList<>(instance.getCooldownList());
            while (cooldowns.size() < instance.getModes()) {
                cooldowns.add(0);
            }
            if (cooldowns.size() > instance.getModes()) {
                cooldowns = new ArrayList<>(cooldowns.subList(0, instance.getModes()));
            }
            if (!cooldowns.equals(instance.getCooldownList())) {
                instance.setCoolDownList(cooldowns);
                instance.markDirty();
            }
        });

        final IAbility ability = TensuraStorages.getAbilityFrom(player);
        final ManasSkill fortuna = GalroRoSkills.FORTUNA.get();
        boolean changed = false;
        for (int preset = 0; preset < ability.getPresets().size(); preset++) {
            final List<AbilitySlot> slots = ability.getAbilitySlots(preset);
            for (int slotIndex = 0; slotIndex < slots.size(); slotIndex++) {
                final AbilitySlot slot = slots.get(slotIndex);
                if (slot.getSkill() == fortuna) {
                    // Mode 3 becomes 2, mode 2 becomes 0, and every other mode is kept, so only
                    // slots holding 2 or 3 are rewritten.
                    final int migratedMode = slot.getMode() == 3 ? 2 : (slot.getMode() == 2 ? 0 : slot.getMode());
                    if (migratedMode != slot.getMode()) {
                        ability.setAbilitySlot(preset, slotIndex, fortuna, migratedMode);
                        changed = true;
                    }
                }
            }
        }

        // The ability storage is marked dirty once after the loop, and only if a slot changed.
        if (changed) {
            ability.markDirty();
        }
        // Set unconditionally, so a player's later ticks skip all of the above.
        player.getPersistentData().putBoolean(LEGACY_MODE_MIGRATED, true);
    }

    /**
     * Merges mastered Mathematician and Usurper into Fortuna for a true hero or true demon lord,
     * restoring the prerequisites if they could not be removed.
     */
    private static void tryEvolve(final ServerPlayer player) {
        // A player who already has Fortuna is skipped, so a finished evolution is not repeated at
        // the next check.
        if (SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.FORTUNA.get()).isPresent()) {
            return;
        }

        final ManasSkill mathematician = UniqueSkills.MATHEMATICIAN.get();
        final ManasSkill usurper = UniqueSkills.USURPER.get();

        // Both prerequisites must pass getPermanentMastered; if either is missing, nothing
        // changes.
        final Optional<ManasSkillInstance> mathematicianInstance = getPermanentMastered(player, mathematician);
        final Optional<ManasSkillInstance> usurperInstance = getPermanentMastered(player, usurper);
        if (mathematicianInstance.isEmpty() || usurperInstance.isEmpty()) {
            return;
        }

        // Copies are taken before anything changes, so rollbackEvolution can re-learn each
        // prerequisite with its earlier state.
        final ManasSkillInstance mathematicianBackup = mathematicianInstance.get().copy();
        final ManasSkillInstance usurperBackup = usurperInstance.get().copy();

        final IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (!existence.isTrueHero() && !existence.isTrueDemonLord()) {
            return;
        }

        final FortunaConfig.FortunaSettings settings = FortunaConfig.get().Fortuna;

        // A negative configured cost counts as 0; this only gates, and the deduction waits until
        // the prerequisites are gone.
        final double magiculeCost = Math.max(0.0D, settings.acquisitionMagiculeCost);
        if (existence.getMagicule() < magiculeCost) {
            return;
        }

        // The granted instance gets the configured mastery, floored at 0, plus the NoMagiculeCost
        // and GiftedInstance flags.
        final TensuraSkillInstance fortuna = new TensuraSkillInstance(GalroRoSkills.FORTUNA.get());
        fortuna.setMastery(Math.max(0, settings.acquisitionGrantMastery));
        fortuna.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        fortuna.getOrCreateTag().putBoolean("GiftedInstance", true);
        fortuna.markDirty();

        // Fortuna is learned first; if that fails nothing else has changed yet, so returning needs
        // no rollback.
        if (!SkillHelper.learnSkill(player, fortuna)) {
            return;
        }

        // Both prerequisites are forgotten inside UltimateSkillProtector.withEvolutionRemoval,
        // with their registry names passed in.
        UltimateSkillProtector.withEvolutionRemoval(player, List.of(mathematician.getRegistryName(), usurper.getRegistryName()), () -> {
            SkillAPI.getSkillsFrom(player).forgetSkill(mathematician);
            SkillAPI.getSkillsFrom(player).forgetSkill(usurper);
        });

        // Success is checked by querying the skills again; if either one remains, Fortuna is
        // removed, any missing prerequisite is restored, and no magicule is charged.
        final boolean prerequisitesRemoved = SkillAPI.getSkillsFrom(player).getSkill(mathematician).isEmpty()
                && SkillAPI.getSkillsFrom(player).getSkill(usurper).isEmpty();
        if (!prerequisitesRemoved) {
            rollbackEvolution(player, mathematicianBackup, usurperBackup, mathematician.getRegistryName(), usurper.getRegistryName());
            return;
        }

        // Deducted only after a completed evolution, and floored at 0.
        existence.setMagicule(Math.max(0.0D, existence.getMagicule() - magiculeCost));
        existence.markDirty();

        player.sendSystemMessage(Component.translatable("galroro.skill.fortuna.acquisition.success",
                GalroRoSkills.FORTUNA.get().getColoredName()).withStyle(ChatFormatting.RED));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Forgets Fortuna through the same protector wrapper, then re-learns only a prerequisite that
     * is actually absent, so one that survived is not learned twice.
     */
    private static void rollbackEvolution(final ServerPlayer player, final ManasSkillInstance mathematicianBackup,
                                           final ManasSkillInstance usurperBackup, final ResourceLocation mathematicianId,
                                           final ResourceLocation usurperId) {
        UltimateSkillProtector.withEvolutionRemoval(player, List.of(GalroRoSkills.FORTUNA.getId()), () ->
                SkillAPI.getSkillsFrom(player).forgetSkill(GalroRoSkills.FORTUNA.get()));

        if (SkillAPI.getSkillsFrom(player).getSkill(mathematicianId).isEmpty()) {
            SkillHelper.learnSkill(player, mathematicianBackup);
        }
        if (SkillAPI.getSkillsFrom(player).getSkill(usurperId).isEmpty()) {
            SkillHelper.learnSkill(player, usurperBackup);
        }
    }

    /**
     * Yields the player's instance only if it is not temporary, not a sub-instance and mastered;
     * otherwise it yields empty.
     */
    private static Optional<ManasSkillInstance> getPermanentMastered(final ServerPlayer player, final ManasSkill skill) {
        return SkillAPI.getSkillsFrom(player).getSkill(skill)
                .filter(instance -> !instance.isTemporarySkill())
                .filter(instance -> !instance.isSubInstance())
                .filter(instance -> instance.isMastered(player));
    }
}
