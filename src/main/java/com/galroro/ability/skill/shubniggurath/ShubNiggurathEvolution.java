/*
 * Decides whether a player may take the Shub-Niggurath evolution, and performs it. canSelect is a
 * lighter check that only asks for permanent prerequisite skills. tryEvolve runs its gates in a
 * fixed order and stops at the first failure with a red action-bar message and false. On success
 * it builds a new instance, archives the player's mastered skills into it, learns it, claims
 * ownership when the truly-unique game rule is on, and deducts magicule. Ownership lives in the
 * overworld's unique storage, which all players share.
 */
package com.galroro.ability.skill.shubniggurath;

import com.galroro.config.ShubNiggurathConfig;
import com.galroro.registry.GalroRoSkills;
import com.galroro.world.FoxAblazeGameRules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ShubNiggurathEvolution {
    private ShubNiggurathEvolution() {
    }

    /**
     * Mastery is not checked here, unlike in tryEvolve, so a player who can select the evolution
     * may still fail it; Ciel and Raphael are each accepted as the first prerequisite.
     */
    public static boolean canSelect(final LivingEntity player) {
        if (SkillUtils.hasSkill(player, GalroRoSkills.SHUB_NIGGURATH.get())) {
            return false;
        }
        return (hasPermanentSkill(player, GalroRoSkills.CIEL.get())
                || hasPermanentSkill(player, GalroRoSkills.RAPHAEL.get()))
                && hasPermanentSkill(player, GalroRoSkills.URIEL.get())
                && hasPermanentSkill(player, GalroRoSkills.BEELZEBUB.get());
    }

    public static boolean tryEvolve(final ServerPlayer player) {
        final var config = ShubNiggurathConfig.get().ShubNiggurath;
        final var existence = TensuraStorages.getExistenceFrom(player);
        if (SkillUtils.hasSkill(player, GalroRoSkills.SHUB_NIGGURATH.get())) {
            return fail(player, "galroro.skill.shub_niggurath.evolution.already_owned");
        }
        final var shubId = GalroRoSkills.SHUB_NIGGURATH.getId();
        // The ownership check applies only while the game rule is on; with the rule off, any
        // number of players can evolve.
        if (isTrulyUniqueEnabled(player) && isOwnedByOther(player, shubId)) {
            return fail(player, "galroro.skill.shub_niggurath.evolution.unique_taken");
        }
        if (!existence.isTrueDemonLord()) {
            return fail(player, "galroro.skill.shub_niggurath.evolution.requires_true_demon_lord");
        }

        // Raphael is looked up first, and the or supplier consults Ciel only when Raphael is
        // absent, temporary or unmastered.
        final var raphael = getPermanentMastered(player, GalroRoSkills.RAPHAEL.get())
                .or(() -> getPermanentMastered(player, GalroRoSkills.CIEL.get()));
        if (raphael.isEmpty()) {
            return fail(player, "galroro.skill.shub_niggurath.evolution.requires_raphael");
        }
        final var uriel = getPermanentMastered(player, GalroRoSkills.URIEL.get());
        if (uriel.isEmpty()) {
            return fail(player, "galroro.skill.shub_niggurath.evolution.requires_uriel");
        }
        final var beelzebub = getPermanentMastered(player, GalroRoSkills.BEELZEBUB.get());
        if (beelzebub.isEmpty()) {
            return fail(player, "galroro.skill.shub_niggurath.evolution.requires_beelzebub");
        }

        // Skills with negative mastery are filtered out before the isMastered test, so they never
        // add to the count.
        final long mastered = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(instance -> instance.getMastery() >= 0.0D)
                .filter(instance -> instance.isMastered(player))
                .count();
        // The configured minimum is clamped to zero, so a negative setting such as -5 becomes 0
        // and any count passes; the message shows the clamped figure.
        if (mastered < Math.max(0, config.requiredMasteredSkillCount)) {
            player.displayClientMessage(Component.translatable(
                            "galroro.skill.shub_niggurath.evolution.requires_mastered_count",
                            mastered, Math.max(0, config.requiredMasteredSkillCount))
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        // The EP and magicule thresholds are clamped the same way, but their messages print the
        // raw configured values rounded.
        if (EnergyHelper.getMaxEP(player) < Math.max(0.0D, config.requiredMaxEP)) {
            player.displayClientMessage(Component.translatable(
                            "galroro.skill.shub_niggurath.evolution.requires_ep",
                            Math.round(EnergyHelper.getMaxEP(player)), Math.round(config.requiredMaxEP))
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (existence.getMagicule() < Math.max(0.0D, config.requiredMagicule)) {
            player.displayClientMessage(Component.translatable(
                            "galroro.skill.shub_niggurath.evolution.requires_magicule",
                            Math.round(existence.getMagicule()), Math.round(config.requiredMagicule))
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        // The archive is filled before learnSkill, so the instance already holds the stored skills
        // when the player receives it.
        final var shub = new TensuraSkillInstance(GalroRoSkills.SHUB_NIGGURATH.get());
        shub.setMastery(Math.max(0, config.acquisitionGrantMastery));
        shub.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        shub.getOrCreateTag().putBoolean("GiftedInstance", true);
        // Store the player's currently mastered skills in the new instance.
        ShubNiggurathWarehouse.archiveMasteredSkills(shub, player);
        shub.markDirty();

        // A failed learn returns before any ownership claim or magicule deduction, so the player's
        // state is unchanged.
        if (!SkillHelper.learnSkill(player, shub)) {
            return fail(player, "galroro.skill.shub_niggurath.evolution.failed");
        }

        if (isTrulyUniqueEnabled(player)) {
            claimOwnership(player, shubId);
        }
        // The magicule requirement is consumed by the evolution.
        existence.setMagicule(Math.max(0.0D, existence.getMagicule() - Math.max(0.0D, config.requiredMagicule)));
        // Because the check above required magicule of at least the threshold, the subtraction
        // stays non-negative; for example, 150000 minus a requirement of 100000 leaves 50000.
        existence.markDirty();
        player.sendSystemMessage(Component.translatable("galroro.skill.shub_niggurath.evolution.success",
                GalroRoSkills.SHUB_NIGGURATH.get().getColoredName()).withStyle(ChatFormatting.RED));
        return true;
    }

    /**
     * Present only when the player holds the skill, it is not temporary and it counts as mastered
     * for this player.
     */
    private static Optional<ManasSkillInstance> getPermanentMastered(final ServerPlayer player, final ManasSkill skill) {
        return SkillAPI.getSkillsFrom(player).getSkill(skill)
                .filter(instance -> !instance.isTemporarySkill())
                .filter(instance -> instance.isMastered(player));
    }

    private static boolean hasPermanentSkill(final LivingEntity player, final ManasSkill skill) {
        return SkillAPI.getSkillsFrom(player).getSkill(skill)
                .filter(instance -> !instance.isTemporarySkill())
                .isPresent();
    }

    /**
     * Returns true only when a recorded owner exists and differs from this player; a null id, no
     * server, or no owner all give false.
     */
    private static boolean isOwnedByOther(final ServerPlayer player, final ResourceLocation skillId) {
        if (skillId == null) {
            return false;
        }
        final var overworld = overworldOf(player);
        if (overworld == null) return false;
        final var unique = TensuraStorages.getUniqueStorageFrom(overworld);
        final var owner = unique.getOwner(skillId);
        return owner != null && !owner.equals(player.getUUID());
    }

    /**
     * Records this player only when no owner exists yet; an existing owner, even another player,
     * is left unchanged.
     */
    private static void claimOwnership(final ServerPlayer player, final ResourceLocation skillId) {
        if (skillId == null) {
            return;
        }
        final var overworld = overworldOf(player);
        if (overworld == null) return;
        final var unique = TensuraStorages.getUniqueStorageFrom(overworld);
        final var owner = unique.getOwner(skillId);
        if (owner == null) {
            unique.addSkill(skillId, player.getUUID());
            unique.markDirty();
        }
    }

    private static boolean isTrulyUniqueEnabled(final ServerPlayer player) {
        return player.level().getGameRules().getBoolean(FoxAblazeGameRules.SHUB_NIGGURATH_TRULY_UNIQUE);
    }

    /**
     * Null when the player has no server, which both ownership helpers treat as nothing to check
     * or claim.
     */
    private static ServerLevel overworldOf(final ServerPlayer player) {
        final var server = player.getServer();
        return server == null ? null : server.overworld();
    }

    /**
     * Always returns false so that callers can return its result directly; the true flag sends the
     * message to the action bar.
     */
    private static boolean fail(final ServerPlayer player, final String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        return false;
    }
}
