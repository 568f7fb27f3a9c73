/*
 * Enforces rules for a fixed list of the mod's ultimate skills by hooking ManasCore and Tensura
 * skill events. It vetoes some unlocks: Ciel outside an approved acquisition, Raphael once Ciel is
 * held, copied or temporary instances, and skills whose truly-unique game rule is on while another
 * player owns them. It vetoes removals of protected skills unless the current thread carries an
 * evolution or inactivity allowance for that player and skill, and it vetoes plunder of Ciel and
 * Yog-Sothoth. Ownership of truly-unique skills lives in the overworld's unique storage and is
 * claimed, re-claimed after resets and released through the public methods. The thread-local
 * allowances apply only while a wrapped action runs on the calling thread.
 */
package com.galroro.event;

import com.galroro.ability.skill.beelzebub.BeelzebubFusion;
import com.galroro.ability.skill.ciel.CielAwakening;
import com.galroro.ability.skill.ciel.CielState;
import com.galroro.ability.skill.raphael.RaphaelFusion;
import com.galroro.compat.stextras.STExtrasCompat;
import com.galroro.config.GalroRoConfig;
import com.galroro.item.CrystalLockState;
import com.galroro.registry.GalroRoSkills;
import com.galroro.registry.LegacySkillIds;
import com.galroro.world.FoxAblazeGameRules;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.PlayerEvent;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Only static state and methods; the private constructor prevents instances.
 */
public final class UltimateSkillProtector {
    /**
     * Pairs one player's UUID with the skill IDs that player may lose during a wrapped action; the
     * set comes from immutableSkillSet, so it holds no nulls and cannot be changed.
     */
    private record RemovalAllowance(UUID owner, Set<ResourceLocation> skills) {}

    /**
     * Thread-local, so the allowance covers only REMOVE_SKILL events fired synchronously on the
     * thread running the wrapped action; withRemovalAllowance restores the outer value, so nested
     * wrappers work.
     */
    private static final ThreadLocal<RemovalAllowance> EVOLUTION_REMOVAL = new ThreadLocal<>();
    /**
     * Read first by the REMOVE_SKILL handler, ahead of every other check; set only inside
     * withInactivityRemoval.
     */
    private static final ThreadLocal<RemovalAllowance> INACTIVITY_REMOVAL = new ThreadLocal<>();
    /**
     * Holds the UUID of the one player whose Ciel unlock the UNLOCK_SKILL handler will let
     * through, for the duration of withCielAcquisition.
     */
    private static final ThreadLocal<UUID> CIEL_ACQUISITION = new ThreadLocal<>();
    /**
     * Per player, the skills for which the "taken" message has already been shown, so repeated
     * refused unlocks do not repeat the message. It is a plain HashMap, and entries are dropped
     * once a player's set becomes empty.
     */
    private static final Map<UUID, Set<ResourceLocation>> UNIQUE_CONFLICT_NOTIFICATIONS = new HashMap<>();

    private UltimateSkillProtector() {}

    /**
     * Registers four listeners; each call registers them again, so it belongs in one-time setup.
     */
    public static void init() {
        // Returning interrupt(false) cancels the unlock and pass() lets it proceed; the checks run
        // in order, and the first that returns decides.
        SkillEvents.UNLOCK_SKILL.register((instance, owner, unlockMessage) -> {
            if (instance == null) {
                return EventResult.pass();
            }
            ResourceLocation skillId = instance.getSkillId();

            // Ciel is refused for any owner that is not a server player, and for a player when the
            // instance is temporary or a sub-instance, or when the unlock is not inside
            // withCielAcquisition for that same player.
            if (isCiel(skillId) && (!(owner instanceof ServerPlayer serverPlayer)
                    || (instance.isTemporarySkill()
                            || instance.isSubInstance()
                            || !isCielAcquisitionAllowed(serverPlayer)))) {
                // The refusal message goes only to players; other owners are refused silently.
                if (owner instanceof ServerPlayer serverPlayer) {
                    serverPlayer.displayClientMessage(
                            Component.translatable("galroro.skill.ciel.acquisition_forbidden"), true);
                }
                return EventResult.interrupt(false);
            } else if (owner instanceof ServerPlayer serverPlayer) {
                // A fresh permanent Raphael on a player with no awakened Ciel and no Ciel instance
                // at all restarts Ciel acquisition progress. This runs before the Raphael veto
                // below and does not itself stop the unlock.
                if (GalroRoSkills.RAPHAEL.getId().equals(skillId)
                        && !instance.isTemporarySkill()
                        && !instance.isSubInstance()
                        && !CielState.isAwakened(serverPlayer)
                        && SkillAPI.getSkillsFrom(serverPlayer)
                                .getSkill(GalroRoSkills.CIEL.get())
                                .isEmpty()) {
                    CielState.resetAcquisitionProgress(serverPlayer);
                }
                // Raphael is refused once Ciel is awakened or a permanent, non-sub Ciel instance
                // is held; a temporary or sub Ciel does not block it.
                if (GalroRoSkills.RAPHAEL.getId().equals(skillId)
                        && (CielState.isAwakened(serverPlayer)
                                || SkillAPI.getSkillsFrom(serverPlayer)
                                        .getSkill(GalroRoSkills.CIEL.get())
                                        .filter(existing -> !existing.isTemporarySkill() && !existing.isSubInstance())
                                        .isPresent())) {
                    return EventResult.interrupt(false);
                }
                // Sub-instance copies of any listed ultimate are stripped from their parent and
                // refused, whatever the truly-unique game rules say.
                if (isFoxUltimateSkill(skillId) && instance.isSubInstance()) {
                    removeRejectedSubInstance(serverPlayer, instance);
                    serverPlayer.displayClientMessage(Component.translatable(
                            "galroro.skill.unique.copy_forbidden",
                            instance.getChatDisplayName(false)), true);
                    return EventResult.interrupt(false);
                }
                // With the rule off, or for a skill the rule table does not list, the unlock
                // passes and any earlier conflict mark is cleared, so a later conflict shows its
                // message again.
                if (!isTrulyUniqueEnabled(serverPlayer, skillId)) {
                    clearUniqueConflictNotification(serverPlayer, skillId);
                    return EventResult.pass();
                }
                // Temporary copies are refused only when the skill's truly-unique rule is on; with
                // it off they already passed above.
                if (instance.isTemporarySkill()) {
                    serverPlayer.displayClientMessage(Component.translatable(
                            "galroro.skill.unique.copy_forbidden",
                            instance.getChatDisplayName(false)), true);
                    return EventResult.interrupt(false);
                }
                // No other owner means the unlock proceeds; ownership itself is recorded
                // elsewhere, through claimUniqueOwnership or reconcileUniqueOwnership.
                if (!isOwnedByOther(serverPlayer, skillId)) {
                    clearUniqueConflictNotification(serverPlayer, skillId);
                    return EventResult.pass();
                }
                // markUniqueConflictNotified is true only the first time for this player and
                // skill. The message appears once while the conflict lasts, but every attempt is
                // still refused.
                if (markUniqueConflictNotified(serverPlayer, skillId)) {
                    serverPlayer.displayClientMessage(Component.translatable(
                            "galroro.skill.unique.taken",
                            instance.getChatDisplayName(false)), true);
                }
                return EventResult.interrupt(false);
            } else {
                return EventResult.pass();
            }
        });
        // Lock IDs are migrated first, so the copy sweep and the ownership reconcile see current
        // IDs. The reconcile then re-registers ownership of the permanent ultimates the player
        // actually holds.
        PlayerEvent.PLAYER_JOIN.register(player -> {
            LegacySkillIdMigrationHandler.migratePlayerLocks(player);
            removeLegacyUltimateCopies(player);
            reconcileUniqueOwnership(player);
        });
        // Returning interrupt(false) keeps the skill. The two allowance checks come first, so
        // evolution and inactivity removals bypass every protection below.
        SkillEvents.REMOVE_SKILL.register((instance, owner, forgetMessage) -> {
            if (instance == null || owner == null) {
                return EventResult.pass();
            }

            ResourceLocation skillId = instance.getSkillId();
            if (isInactivityRemoval(owner, skillId)) {
                return EventResult.pass();
            }
            RemovalAllowance allowance = EVOLUTION_REMOVAL.get();
            if (allowance != null && owner.getUUID().equals(allowance.owner())
                    && skillId != null && allowance.skills().contains(skillId)) {
                return EventResult.pass();
            }

            // Sub-instances are always removable; only the player's own instance is guarded.
            if (instance.isSubInstance()) {
                return EventResult.pass();
            }

            // Among temporary instances only an awakened, soul-bound Ciel is kept: its remove time
            // is set to -1 and the removal vetoed. Other temporary skills go.
            if (instance.isTemporarySkill()) {
                if (isSoulBoundCiel(instance, owner)) {
                    instance.setRemoveTime(-1);
                    return EventResult.interrupt(false);
                }
                return EventResult.pass();
            }

            // Ciel is kept under the global reset rule or a crystal lock (also an STExtras lock
            // when that mod is loaded), and both Raphael and Ciel ownership are re-asserted for
            // the player.
            if (isCiel(skillId)) {
                if (owner instanceof ServerPlayer serverPlayer
                        && isCielResetProtected(serverPlayer)) {
                    retainWisdomUniqueOwnership(serverPlayer);
                    return EventResult.interrupt(false);
                }
                return EventResult.pass();
            }

            // Shub-Niggurath is decided here and never reaches the general crystal check below;
            // the protection uses the same global rule or combined-lock test as Ciel.
            if (isShubNiggurath(instance)) {
                if (owner instanceof ServerPlayer serverPlayer
                        && (isGlobalUltimateResetProtectionEnabled(serverPlayer)
                                || isLockedShubNiggurath(serverPlayer, skillId))) {
                    retainShubUniqueOwnership(serverPlayer, skillId);
                    return EventResult.interrupt(false);
                }
                return EventResult.pass();
            }

            // This general crystal-lock veto applies only when STExtras is not loaded; with it
            // loaded, a skill not handled above is kept only by the global rule further down.
            if (skillId != null
                    && owner instanceof ServerPlayer serverPlayer
                    && !GalroRoConfig.disableCrystalSkillLocking(skillId)
                    && CrystalLockState.isCrystalLocked(serverPlayer, skillId)
                    && !STExtrasLoadedSafe()) {
                retainUniqueOwnership(serverPlayer, skillId);
                return EventResult.interrupt(false);
            }

            // The global rule protects only skills that isProtectedUltimate accepts: ULTIMATE
            // skills in the galroro namespace.
            if (!isGlobalUltimateResetProtectionEnabled(owner)) {
                return EventResult.pass();
            }

            if (!isProtectedUltimate(instance.getSkill())) {
                return EventResult.pass();
            }

            // Non-player owners still have the removal vetoed, but no ownership is recorded for
            // them.
            if (owner instanceof ServerPlayer serverPlayer) {
                retainUniqueOwnership(serverPlayer, skillId);
            }
            return EventResult.interrupt(false);
        });
        // Plunder of Ciel, or of Yog-Sothoth when that skill is registered, is refused; a null
        // selectedSkill leaves selected null, and the plunder passes.
        TensuraSkillEvents.SKILL_PLUNDER.register((attacker, target, death, selectedSkill) -> {
            ManasSkill selected = selectedSkill == null ? null : selectedSkill.get();
            boolean yogSothoth = selected != null
                    && GalroRoSkills.yogSothothHolder()
                            .map(holder -> selected.getRegistryName() != null
                                    && selected.getRegistryName().equals(holder.getId()))
                            .orElse(false);
            return selected == GalroRoSkills.CIEL.get() || yogSothoth
                    ? EventResult.interrupt(false)
                    : EventResult.pass();
        });
    }

    /**
     * Uses the two-argument Map.remove, so the entry goes only if the skill still maps to this
     * exact rejected instance; both parent and storage are marked dirty only when something was
     * removed.
     */
    private static void removeRejectedSubInstance(ServerPlayer player, ManasSkillInstance rejected) {
        ManasSkill parentSkill = rejected.getParentSkill();
        if (parentSkill == null) {
            return;
        }
        SkillAPI.getSkillsFrom(player).getSkill(parentSkill).ifPresent(parent -> {
            if (parent.getSubInstances().remove(rejected.getSkill(), rejected)) {
                parent.markDirty();
                SkillAPI.getSkillsFrom(player).markDirty();
            }
        });
    }

    private static boolean isShubNiggurath(ManasSkillInstance instance) {
        ResourceLocation id = instance.getSkillId();
        ResourceLocation shubId = GalroRoSkills.SHUB_NIGGURATH.getId();
        return id != null && id.equals(shubId);
    }

    /**
     * True only for a player's own Ciel instance after awakening that CielAwakening reports as
     * soul-bound; such an instance is exempt from copy and temporary rules.
     */
    private static boolean isSoulBoundCiel(ManasSkillInstance instance, LivingEntity owner) {
        return !instance.isSubInstance()
                && isCiel(instance.getSkillId())
                && owner instanceof ServerPlayer serverPlayer
                && CielState.isAwakened(serverPlayer)
                && CielAwakening.isSoulBoundInstance(instance);
    }

    /**
     * True when the player's stored instance of a listed ultimate is a sub-instance or temporary,
     * minus soul-bound Ciel. For example, a temporary Beelzebub gives true, a permanent one false,
     * and no instance false.
     */
    public static boolean isUnprotectedUltimateCopy(ServerPlayer player, ResourceLocation skillId) {
        if (player == null || !isFoxUltimateSkill(skillId)) {
            return false;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(skillId).orElse(null);
        return instance != null
                && (instance.isSubInstance() || instance.isTemporarySkill())
                && !isSoulBoundCiel(instance, player);
    }

    /**
     * Reads the owner from the overworld's unique storage; with no server or overworld it reports
     * no conflict. Raphael and Ciel count as one family: if player A owns Ciel, player B asking
     * about Raphael gets true.
     */
    private static boolean isOwnedByOther(ServerPlayer player, ResourceLocation skillId) {
        if (skillId == null) {
            return false;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return false;
        }
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        if (isWisdomFamily(skillId)) {
            return isOwnedByOther(unique, player, GalroRoSkills.RAPHAEL.getId())
                    || isOwnedByOther(unique, player, GalroRoSkills.CIEL.getId());
        }
        return isOwnedByOther(unique, player, skillId);
    }

    /**
     * Migrates legacy IDs in the storage on every call before reading, and treats a conflicting
     * legacy owner as another owner even when the current ID is free.
     */
    private static boolean isOwnedByOther(ITrulyUnique unique, ServerPlayer player, ResourceLocation skillId) {
        LegacySkillIds.migrateUniqueOwnership(unique);
        if (LegacySkillIds.hasConflictingLegacyOwner(unique, skillId, player.getUUID())) {
            return true;
        }
        UUID owner = skillId == null ? null : unique.getOwner(skillId);
        return owner != null && !owner.equals(player.getUUID());
    }

    /**
     * Set.add reports whether the skill was newly recorded, which is what limits the message to
     * the first refusal.
     */
    private static boolean markUniqueConflictNotified(ServerPlayer player, ResourceLocation skillId) {
        if (skillId == null) {
            return false;
        }
        return UNIQUE_CONFLICT_NOTIFICATIONS.computeIfAbsent(player.getUUID(), ignored -> new HashSet<>()).add(skillId);
    }

    /**
     * Drops the player's entry once the set is empty, so the map holds only players with live
     * conflicts.
     */
    private static void clearUniqueConflictNotification(ServerPlayer player, ResourceLocation skillId) {
        if (skillId == null) return;
        Set<ResourceLocation> notifiedSkills = UNIQUE_CONFLICT_NOTIFICATIONS.get(player.getUUID());
        if (notifiedSkills == null) return;
        notifiedSkills.remove(skillId);
        if (notifiedSkills.isEmpty()) {
            UNIQUE_CONFLICT_NOTIFICATIONS.remove(player.getUUID());
        }
    }

    /**
     * The list of ultimates every rule here applies to; Yog-Sothoth counts only when its holder is
     * present, and a null ID is never listed.
     */
    private static boolean isFoxUltimateSkill(ResourceLocation skillId) {
        if (skillId == null) return false;
        return skillId.equals(GalroRoSkills.RAPHAEL.getId())
                || skillId.equals(GalroRoSkills.CIEL.getId())
                || skillId.equals(GalroRoSkills.BEELZEBUB.getId())
                || skillId.equals(GalroRoSkills.URIEL.getId())
                || skillId.equals(GalroRoSkills.VELDORA.getId())
                || skillId.equals(GalroRoSkills.SATANAEL.getId())
                || skillId.equals(GalroRoSkills.SHUB_NIGGURATH.getId())
                || skillId.equals(GalroRoSkills.FORTUNA.getId())
                || skillId.equals(GalroRoSkills.MAMMON.getId())
                || skillId.equals(GalroRoSkills.HELL_SNIPER.getId())
                || skillId.equals(GalroRoSkills.VELGRYND.getId())
                || skillId.equals(GalroRoSkills.AZATHOTH.getId())
                || GalroRoSkills.yogSothothHolder()
                        .map(holder -> skillId.equals(holder.getId()))
                        .orElse(false);
    }

    /**
     * Maps each listed skill to its own game rule, except Raphael and Ciel, which share
     * RAPHAEL_TRULY_UNIQUE. Anything else returns false, which turns off every ownership check and
     * claim for it.
     */
    private static boolean isTrulyUniqueEnabled(ServerPlayer player, ResourceLocation skillId) {
        if (skillId == null) return false;
        Level level = player.level();
        if (isWisdomFamily(skillId)) {
            return level.getGameRules().getBoolean(FoxAblazeGameRules.RAPHAEL_TRULY_UNIQUE);
        }
        if (skillId.equals(GalroRoSkills.BEELZEBUB.getId())) {
            return level.getGameRules().getBoolean(FoxAblazeGameRules.BEELZEBUB_TRULY_UNIQUE);
        }
        if (skillId.equals(GalroRoSkills.VELDORA.getId())) {
            return level.getGameRules().getBoolean(FoxAblazeGameRules.VELDORA_TRULY_UNIQUE);
        }
        if (skillId.equals(GalroRoSkills.SATANAEL.getId())) {
            return level.getGameRules().getBoolean(FoxAblazeGameRules.SATANAEL_TRULY_UNIQUE);
        }
        if (skillId.equals(GalroRoSkills.SHUB_NIGGURATH.getId())) {
            return level.getGameRules().getBoolean(FoxAblazeGameRules.SHUB_NIGGURATH_TRULY_UNIQUE);
        }
        if (skillId.equals(GalroRoSkills.FORTUNA.getId())) {
            return level.getGameRules().getBoolean(FoxAblazeGameRules.FORTUNA_TRULY_UNIQUE);
        }
        if (skillId.equals(GalroRoSkills.MAMMON.getId())) {
            return level.getGameRules().getBoolean(FoxAblazeGameRules.MAMMON_TRULY_UNIQUE);
        }
        if (skillId.equals(GalroRoSkills.HELL_SNIPER.getId())) {
            return level.getGameRules().getBoolean(FoxAblazeGameRules.HELL_SNIPER_TRULY_UNIQUE);
        }
        if (skillId.equals(GalroRoSkills.AZATHOTH.getId())) {
            return level.getGameRules().getBoolean(FoxAblazeGameRules.AZATHOTH_TRULY_UNIQUE);
        }
        if (skillId.equals(GalroRoSkills.URIEL.getId())) {
            return level.getGameRules().getBoolean(FoxAblazeGameRules.URIEL_TRULY_UNIQUE);
        }
        if (skillId.equals(GalroRoSkills.VELGRYND.getId())) {
            return level.getGameRules().getBoolean(FoxAblazeGameRules.VELGRYND_TRULY_UNIQUE);
        }
        if (GalroRoSkills.yogSothothHolder()
                .map(holder -> skillId.equals(holder.getId()))
                .orElse(false)) {
            return level.getGameRules().getBoolean(FoxAblazeGameRules.YOG_SOTHOTH_TRULY_UNIQUE);
        }
        return false;
    }

    /**
     * For each learned skill that can hold sub-abilities, collects slots and sub-instance entries
     * holding a listed ultimate and removes them. It iterates a copy of the learned list, then
     * syncs and messages the player once if any parent changed.
     */
    private static void removeLegacyUltimateCopies(ServerPlayer player) {
        boolean changed = false;
        for (ManasSkillInstance parent : List.copyOf(SkillAPI.getSkillsFrom(player).getLearnedSkills())) {
            if (!(parent.getSkill() instanceof ISubAbilityModeHolder holder)) {
                continue;
            }
            List<AbilitySlot> forbiddenSlots = ISubAbilityModeHolder.getSubSlots(parent).stream()
                    .filter(slot -> slot.getSkill() != null)
                    .filter(slot -> isFoxUltimateSkill(slot.getSkill().getRegistryName()))
                    .toList();
            Set<ManasSkill> forbiddenSkills = new HashSet<>();
            parent.getSubInstances().keySet().stream()
                    .filter(skill -> skill != null && isFoxUltimateSkill(skill.getRegistryName()))
                    .forEach(forbiddenSkills::add);
            forbiddenSlots.stream().map(AbilitySlot::getSkill).forEach(forbiddenSkills::add);
            if (forbiddenSlots.isEmpty() && forbiddenSkills.isEmpty()) {
                continue;
            }
            for (AbilitySlot slot : forbiddenSlots) {
                // Slots are cleared through the holder so its own bookkeeping runs, and the
                // sub-instance map is cleaned afterwards; Map.remove on a key already gone does
                // nothing.
                holder.removeSubSkill(parent, player, slot.getSkill(), slot.getMode());
            }
            forbiddenSkills.forEach(parent.getSubInstances()::remove);
            parent.markDirty();
            changed = true;
        }
        if (changed) {
            SkillAPI.getSkillsFrom(player).markDirty();
            ((StorageHolder) player).manasCore$sync(player);
            player.displayClientMessage(
                    Component.translatable("galroro.skill.unique.legacy_copies_removed"), false);
        }
    }

    /**
     * Taken before a reset: the permanent listed ultimates whose rule is on, that are
     * reset-protected, and that no one else owns. Pass the result to restoreResetUniqueOwnership
     * afterwards.
     */
    public static Set<ResourceLocation> captureResetProtectedUniqueSkills(ServerPlayer player) {
        if (player == null) {
            return Set.of();
        }
        Set<ResourceLocation> protectedSkills = new HashSet<>();
        for (ManasSkillInstance instance : List.copyOf(SkillAPI.getSkillsFrom(player).getLearnedSkills())) {
            if (!isPermanentFoxUltimate(instance)) {
                continue;
            }
            ResourceLocation skillId = instance.getSkillId();
            if (isTrulyUniqueEnabled(player, skillId)
                    && isProtectedDuringReset(player, skillId)
                    && !isOwnedByOther(player, skillId)) {
                protectedSkills.add(skillId);
            }
        }
        return Set.copyOf(protectedSkills);
    }

    /**
     * Re-claims each captured skill even if the reset removed it from the player, then reconciles
     * against whatever the player still holds; a null collection skips only the first step.
     */
    public static void restoreResetUniqueOwnership(
            ServerPlayer player,
            Collection<ResourceLocation> protectedSkills) {
        if (player == null) {
            return;
        }
        if (protectedSkills != null) {
            protectedSkills.forEach(skillId -> retainUniqueOwnership(player, skillId));
        }
        reconcileUniqueOwnership(player);
    }

    /**
     * Iterates a copy of the learned skills, and retainUniqueOwnership decides per skill whether a
     * claim is written.
     */
    public static void reconcileUniqueOwnership(ServerPlayer player) {
        if (player == null) {
            return;
        }
        for (ManasSkillInstance instance : List.copyOf(SkillAPI.getSkillsFrom(player).getLearnedSkills())) {
            if (isPermanentFoxUltimate(instance)) {
                retainUniqueOwnership(player, instance.getSkillId());
            }
        }
    }

    /**
     * True when the rule is off or no one else owns the skill; any RuntimeException while checking
     * gives false, so failures deny acquisition.
     */
    public static boolean canAcquireUnique(ServerPlayer player, ResourceLocation skillId) {
        if (player == null || skillId == null) {
            return false;
        }
        try {
            return !isTrulyUniqueEnabled(player, skillId)
                    || !isOwnedByOther(player, skillId);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Excludes negative mastery, temporary and sub instances, and any skill that is not a
     * galroro ULTIMATE.
     */
    private static boolean isPermanentFoxUltimate(ManasSkillInstance instance) {
        return instance != null
                && instance.getMastery() >= 0
                && !instance.isTemporarySkill()
                && !instance.isSubInstance()
                && isFoxUltimateSkill(instance.getSkillId())
                && isProtectedUltimate(instance.getSkill());
    }

    /**
     * Claims only for a server player holding a permanent listed galroro ultimate;
     * retainUniqueOwnership still applies its rule and other-owner checks.
     */
    public static void claimUniqueOwnership(ManasSkillInstance instance, LivingEntity owner) {
        if (owner instanceof ServerPlayer player && isPermanentFoxUltimate(instance)) {
            retainUniqueOwnership(player, instance.getSkillId());
        }
    }

    /**
     * Raphael and Ciel are never released here. Another permanent instance under the same ID keeps
     * ownership; otherwise the record is cleared only if this player is the recorded owner, so
     * another player's claim is left alone.
     */
    public static void releaseUniqueOwnership(ManasSkillInstance instance, LivingEntity owner) {
        if (!(owner instanceof ServerPlayer player) || instance == null || instance.isSubInstance()) {
            return;
        }
        ResourceLocation skillId = instance.getSkillId();
        if (!isFoxUltimateSkill(skillId) || isWisdomFamily(skillId)) {
            return;
        }
        ManasSkillInstance remaining = SkillAPI.getSkillsFrom(player).getSkill(skillId).orElse(null);
        if (remaining != null && remaining != instance
                && !remaining.isTemporarySkill() && !remaining.isSubInstance()) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null || server.overworld() == null) {
            return;
        }
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(server.overworld());
        if (player.getUUID().equals(unique.getOwner(skillId))) {
            unique.removeSkill(skillId);
            unique.markDirty();
        }
    }

    /**
     * The global rule protects everything. Otherwise, with STExtras loaded only its lock counts;
     * without it, a crystal lock counts unless config disables locking for that skill.
     */
    private static boolean isProtectedDuringReset(ServerPlayer player, ResourceLocation skillId) {
        if (isGlobalUltimateResetProtectionEnabled(player)) {
            return true;
        }
        if (STExtrasLoadedSafe()) {
            return STExtrasCompat.isSkillLocked(player, skillId);
        }
        return !GalroRoConfig.disableCrystalSkillLocking(skillId)
                && CrystalLockState.isCrystalLocked(player, skillId);
    }

    /**
     * Skips when the rule is off or someone else owns the skill, hands Raphael, Ciel and
     * Shub-Niggurath to their own methods, and otherwise writes this player as owner when the slot
     * is free or already theirs.
     */
    private static void retainUniqueOwnership(ServerPlayer player, ResourceLocation skillId) {
        if (skillId == null || !isTrulyUniqueEnabled(player, skillId)
                || isOwnedByOther(player, skillId)) {
            return;
        }
        if (isWisdomFamily(skillId)) {
            retainWisdomUniqueOwnership(player);
            return;
        }
        if (skillId.equals(GalroRoSkills.SHUB_NIGGURATH.getId())) {
            retainShubUniqueOwnership(player, skillId);
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return;
        }
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        UUID currentOwner = unique.getOwner(skillId);
        if (currentOwner == null || currentOwner.equals(player.getUUID())) {
            unique.addSkill(skillId, player.getUUID());
            unique.markDirty();
        }
    }

    private static boolean isLockedShubNiggurath(ServerPlayer player, ResourceLocation skillId) {
        return isCrystalLockedForReset(player, skillId);
    }

    /**
     * With STExtras loaded both locks are required: a crystal lock alone does not protect Ciel or
     * Shub-Niggurath during a reset.
     */
    private static boolean isCrystalLockedForReset(ServerPlayer player, ResourceLocation skillId) {
        return skillId != null
                && !GalroRoConfig.disableCrystalSkillLocking(skillId)
                && CrystalLockState.isCrystalLocked(player, skillId)
                && (!STExtrasLoadedSafe() || STExtrasCompat.isSkillLocked(player, skillId));
    }

    /**
     * Used both by the REMOVE_SKILL handler and by callers outside, with the same
     * global-rule-or-lock test.
     */
    public static boolean isCielResetProtected(ServerPlayer player) {
        return player != null
                && (isGlobalUltimateResetProtectionEnabled(player)
                        || isCrystalLockedForReset(player, GalroRoSkills.CIEL.getId()));
    }

    /**
     * A null owner or level reads as the rule being off.
     */
    private static boolean isGlobalUltimateResetProtectionEnabled(LivingEntity owner) {
        Level level = owner == null ? null : owner.level();
        return level != null
                && level.getGameRules().getBoolean(FoxAblazeGameRules.PROTECT_ULTIMATE_ON_RESET);
    }

    /**
     * Checks the Shub-Niggurath rule directly and skips isOwnedByOther, so no legacy migration
     * runs here; the write still happens only when the slot is free or already this player's.
     */
    private static void retainShubUniqueOwnership(ServerPlayer player, ResourceLocation skillId) {
        if (skillId == null
                || !player.level().getGameRules().getBoolean(
                        FoxAblazeGameRules.SHUB_NIGGURATH_TRULY_UNIQUE)) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return;
        }
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        UUID currentOwner = unique.getOwner(skillId);
        if (currentOwner == null || currentOwner.equals(player.getUUID())) {
            unique.addSkill(skillId, player.getUUID());
            unique.markDirty();
        }
    }

    /**
     * Claims Raphael and Ciel separately: if player A owns Raphael and Ciel is free, player B gets
     * Ciel while Raphael stays with A. markDirty runs only when at least one claim was written.
     */
    private static void retainWisdomUniqueOwnership(ServerPlayer player) {
        if (!player.level().getGameRules().getBoolean(
                FoxAblazeGameRules.RAPHAEL_TRULY_UNIQUE)) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(server.overworld());
        boolean changed = false;
        for (ResourceLocation id : List.of(
                GalroRoSkills.RAPHAEL.getId(),
                GalroRoSkills.CIEL.getId())) {
            UUID owner = unique.getOwner(id);
            if (owner == null || owner.equals(player.getUUID())) {
                unique.addSkill(id, player.getUUID());
                changed = true;
            }
        }
        if (changed) {
            unique.markDirty();
        }
    }

    /**
     * The cast selects the LivingEntity overload rather than calling this one again.
     */
    public static void withEvolutionRemoval(ServerPlayer owner, Collection<ResourceLocation> skills, Runnable action) {
        withEvolutionRemoval((LivingEntity) owner, skills, action);
    }

    public static void withEvolutionRemoval(LivingEntity owner, Collection<ResourceLocation> skills, Runnable action) {
        withRemovalAllowance(EVOLUTION_REMOVAL, owner, skills, action);
    }

    /**
     * Same owner-and-skill test the REMOVE_SKILL handler applies inline, for callers outside this
     * file.
     */
    public static boolean isEvolutionRemoval(LivingEntity owner, ResourceLocation skillId) {
        if (owner == null || skillId == null) {
            return false;
        }
        RemovalAllowance allowance = EVOLUTION_REMOVAL.get();
        return allowance != null && owner.getUUID().equals(allowance.owner())
                && allowance.skills().contains(skillId);
    }

    /**
     * Sets the player, runs the action, then restores the outer value (or clears it) even if the
     * action throws, so nested acquisitions for different players each see their own UUID.
     */
    public static boolean withCielAcquisition(ServerPlayer owner, BooleanSupplier action) {
        UUID previous = CIEL_ACQUISITION.get();
        CIEL_ACQUISITION.set(owner.getUUID());
        try {
            return action.getAsBoolean();
        } finally {
            if (previous == null) {
                CIEL_ACQUISITION.remove();
            } else {
                CIEL_ACQUISITION.set(previous);
            }
        }
    }

    /**
     * True only while the current thread is inside withCielAcquisition for this same player.
     */
    private static boolean isCielAcquisitionAllowed(ServerPlayer owner) {
        UUID allowed = CIEL_ACQUISITION.get();
        return allowed != null && allowed.equals(owner.getUUID());
    }

    /**
     * Clears STExtras locks for each allowed skill before running the action. Cleanup runs even if
     * the action throws, and the nested finally restores the outer allowance even if cleanup
     * throws.
     */
    public static void withInactivityRemoval(ServerPlayer owner,
                                             Collection<ResourceLocation> skills,
                                             Runnable action) {
        Set<ResourceLocation> allowed = immutableSkillSet(skills);
        RemovalAllowance previous = INACTIVITY_REMOVAL.get();
        INACTIVITY_REMOVAL.set(new RemovalAllowance(owner.getUUID(), allowed));
        try {
            for (ResourceLocation skillId : allowed) {
                STExtrasCompat.removeSkillLocks(owner, skillId);
            }
            action.run();
        } finally {
            try {
                cleanupInactivityRemoval(owner, allowed);
            } finally {
                restoreRemovalAllowance(INACTIVITY_REMOVAL, previous);
            }
        }
    }

    /**
     * Matched on both owner UUID and skill ID, so an allowance for one player never lets another
     * player's skill go.
     */
    public static boolean isInactivityRemoval(LivingEntity owner, ResourceLocation skillId) {
        if (owner == null || skillId == null) {
            return false;
        }
        RemovalAllowance allowance = INACTIVITY_REMOVAL.get();
        return allowance != null && owner.getUUID().equals(allowance.owner())
                && allowance.skills().contains(skillId);
    }

    /**
     * Handles only skills the action actually removed; a skill still present is skipped and keeps
     * its presets and locks. Removed skills also lose their locked-skill entry and crystal lock,
     * and four of them flag their acquisition handlers as reclaimed.
     */
    private static void cleanupInactivityRemoval(ServerPlayer owner, Set<ResourceLocation> skills) {
        IAbility ability = TensuraStorages.getAbilityFrom(owner);
        ITensuraPlayer playerData = TensuraStorages.getPlayerDataFrom(owner);
        boolean abilityChanged = false;
        boolean playerDataChanged = false;

        for (ResourceLocation skillId : skills) {
            if (SkillAPI.getSkillsFrom(owner).getSkill(skillId).isPresent()) {
                continue;
            }
            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
            if (skill != null) {
                // removeSkillFromPresets reports whether presets changed, and the OR keeps the
                // flag set once any skill changed something, so dirty is marked once at the end.
                abilityChanged |= ability.removeSkillFromPresets(skill);
            }
            if (playerData.getLockedSkills().contains(skillId)) {
                playerData.removeLockedSkill(skillId);
                playerDataChanged = true;
            }
            CrystalLockState.removeCrystalLock(owner, skillId);
            STExtrasCompat.removeSkillLocks(owner, skillId);

            if (skillId.equals(GalroRoSkills.RAPHAEL.getId())) {
                RaphaelFusion.markInactivityReclaimed(owner);
            } else if (skillId.equals(GalroRoSkills.BEELZEBUB.getId())) {
                BeelzebubFusion.markInactivityReclaimed(owner);
            } else if (skillId.equals(GalroRoSkills.SATANAEL.getId())) {
                SatanaelAcquisitionHandler.markInactivityReclaimed(owner);
            } else if (skillId.equals(GalroRoSkills.VELDORA.getId())) {
                VeldoraAcquisitionHandler.markInactivityReclaimed(owner);
            }
        }

        if (abilityChanged) {
            ability.markDirty();
        }
        if (playerDataChanged) {
            playerData.markDirty();
        }
    }

    /**
     * Shared by the evolution wrapper; the outer allowance is restored in finally, so an exception
     * in the action does not leave this allowance active on the thread.
     */
    private static void withRemovalAllowance(
            ThreadLocal<RemovalAllowance> context,
            LivingEntity owner,
            Collection<ResourceLocation> skills,
            Runnable action) {
        RemovalAllowance previous = context.get();
        context.set(new RemovalAllowance(owner.getUUID(), immutableSkillSet(skills)));
        try {
            action.run();
        } finally {
            restoreRemovalAllowance(context, previous);
        }
    }

    /**
     * Drops nulls and collapses duplicates into an unmodifiable set; a null collection is not
     * accepted.
     */
    private static Set<ResourceLocation> immutableSkillSet(Collection<ResourceLocation> skills) {
        return skills.stream().filter(Objects::nonNull).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Removing rather than setting null leaves no thread-local entry behind when there was no
     * outer allowance.
     */
    private static void restoreRemovalAllowance(ThreadLocal<RemovalAllowance> context, RemovalAllowance previous) {
        if (previous == null) {
            context.remove();
        } else {
            context.set(previous);
        }
    }

    /**
     * Catches any Throwable, including class-loading errors from the optional dependency, and
     * reports it as not loaded.
     */
    private static boolean STExtrasLoadedSafe() {
        try {
            return STExtrasCompat.isLoaded();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isCiel(ResourceLocation skillId) {
        return skillId != null && skillId.equals(GalroRoSkills.CIEL.getId());
    }

    private static boolean isWisdomFamily(ResourceLocation skillId) {
        return skillId != null && (skillId.equals(GalroRoSkills.RAPHAEL.getId())
                || skillId.equals(GalroRoSkills.CIEL.getId()));
    }

    /**
     * Only galroro-namespace skills that are Tensura Skill instances of type ULTIMATE qualify; any
     * other ManasSkill returns false.
     */
    private static boolean isProtectedUltimate(ManasSkill skill) {
        if (skill == null) {
            return false;
        }
        ResourceLocation id = skill.getRegistryName();
        if (id == null || !"galroro".equals(id.getNamespace())) {
            return false;
        }
        if (skill instanceof Skill tSkill) {
            return tSkill.getType() == Skill.SkillType.ULTIMATE;
        }
        return false;
    }
}
