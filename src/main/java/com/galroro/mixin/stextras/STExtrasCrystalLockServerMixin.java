/*
 * Replaces three lock checks of the STExtras player storage on the server with this mod's own
 * rules. isSkillLocked is forced to false for removals that UltimateSkillProtector classifies as
 * inactivity, evolution or unprotected-copy removals. canLockSkill and canUnlockSkill are answered
 * here for config-disabled skills, the shub_niggurath id and skills flagged by
 * CrystalLockState.isCrystalLocked, using the shadowed STExtras helpers for lock lists, soul grade
 * and unlock costs. Each injector returns without setting a value when its case doesn't apply,
 * which lets the STExtras body run.
 */
package com.galroro.mixin.stextras;

import com.galroro.config.GalroRoConfig;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.item.CrystalLockState;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "org.crypticdev.stextras.storage.STExtarsStorage$Player", remap = false)
public class STExtrasCrystalLockServerMixin {
    /**
     * Skill id that canLockSkill refuses unless CrystalLockState.isCrystalLocked holds for it.
     */
    private static final ResourceLocation GALRORO$SHUB_NIGGURATH =
            ResourceLocation.fromNamespaceAndPath("galroro", "shub_niggurath");

    /**
     * Shadowed statics resolve to the target class's own methods once the mixin is applied, so
     * these AssertionError bodies exist only to compile and never run.
     */
    @Shadow(remap = false)
    public static List<ResourceLocation> getLockedSkills(ServerPlayer player) {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    public static List<ResourceLocation> getAdminLockedSkills(ServerPlayer player) {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    public static int getSoulGrade(ServerPlayer player) {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    public static int getSoulGradeLevel(ServerPlayer player) {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    public static int getMaxLocksForSoulGradeLevel(int soulGradeLevel) {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    public static double getRequiredEpToUnlockSkill() {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    public static int getRequiredSoulGradeToUnlockSkill() {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    public static double getRequiredMagiculeToUnlockSkill() {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    private static boolean isSkillLocked(
            ResourceLocation id,
            List<ResourceLocation> lockedSkills,
            List<ResourceLocation> adminLockedSkills
    ) {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    private static boolean isSkillAdminLocked(ResourceLocation id, List<ResourceLocation> adminLockedSkills) {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    private static boolean isSkillInList(List<ResourceLocation> skills, ResourceLocation id) {
        throw new AssertionError();
    }

    @Inject(
            method = "isSkillLocked(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/resources/ResourceLocation;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void galroro$allowInternalRemoval(
            ServerPlayer player,
            ResourceLocation skillId,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Returning false makes STExtras treat the skill as not locked for these removal cases;
        // when none of the checks match, the original lock check runs unchanged.
        if (UltimateSkillProtector.isInactivityRemoval(player, skillId)
                || UltimateSkillProtector.isEvolutionRemoval(player, skillId)
                || UltimateSkillProtector.isUnprotectedUltimateCopy(player, skillId)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Overrides the STExtras lock rules: skills disabled in the config can never be locked,
     * Shub Niggurath can only be locked when crystal-unlocked, and crystal-unlocked skills
     * are checked against the lock list and the soul grade lock limit.
     */
    @Inject(
            method = "canLockSkill(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/resources/ResourceLocation;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void galroro$canLockCrystalUnlockedSkill(
            ServerPlayer player,
            ResourceLocation skillId,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Null arguments skip the override and leave the decision to the STExtras method.
        if (player == null || skillId == null) {
            return;
        }
        // Checked before the crystal flag, so the config veto wins even when isCrystalLocked is
        // true.
        if (GalroRoConfig.disableCrystalSkillLocking(skillId)) {
            cir.setReturnValue(false);
            return;
        }

        // Apart from the shub_niggurath case, a skill without the isCrystalLocked flag falls
        // through to the STExtras rules.
        boolean crystalUnlocked = CrystalLockState.isCrystalLocked(player, skillId);
        if (GALRORO$SHUB_NIGGURATH.equals(skillId) && !crystalUnlocked) {
            cir.setReturnValue(false);
            return;
        }
        if (!crystalUnlocked) {
            return;
        }

        List<ResourceLocation> lockedSkills = getLockedSkills(player);
        List<ResourceLocation> adminLockedSkills = getAdminLockedSkills(player);
        // A skill already in the player's lock list or the admin lock list can't be locked again.
        if (isSkillLocked(skillId, lockedSkills, adminLockedSkills)) {
            cir.setReturnValue(false);
            return;
        }

        // Capacity comes from the soul grade level: with 3 locked skills and a maximum of 3, 3 < 3
        // is false and the lock is refused, while a maximum of 4 allows it.
        cir.setReturnValue(lockedSkills.size() < getMaxLocksForSoulGradeLevel(getSoulGradeLevel(player)));
    }

    /**
     * Overrides the STExtras unlock rules for crystal-unlocked skills: they can be unlocked when
     * they are in the lock list, not admin-locked, and the EP, Soul Grade and Magicule requirements are met.
     */
    @Inject(
            method = "canUnlockSkill(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/resources/ResourceLocation;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void galroro$canUnlockCrystalUnlockedSkill(
            ServerPlayer player,
            ResourceLocation skillId,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Only skills with the isCrystalLocked flag are handled here; every other skill, and null
        // input, goes to the STExtras method.
        if (player == null || skillId == null || !CrystalLockState.isCrystalLocked(player, skillId)) {
            return;
        }

        List<ResourceLocation> lockedSkills = getLockedSkills(player);
        List<ResourceLocation> adminLockedSkills = getAdminLockedSkills(player);
        // An admin lock always blocks unlocking, and a skill missing from the player's own lock
        // list has nothing to unlock.
        if (isSkillAdminLocked(skillId, adminLockedSkills) || !isSkillInList(lockedSkills, skillId)) {
            cir.setReturnValue(false);
            return;
        }

        // Without Tensura existence data the EP and magicule costs can't be checked, so the unlock
        // is refused.
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null) {
            cir.setReturnValue(false);
            return;
        }

        // All three thresholds must hold, each compared with >=, so a value exactly at the
        // requirement passes.
        cir.setReturnValue(existence.getEP() >= getRequiredEpToUnlockSkill() &&
                getSoulGrade(player) >= getRequiredSoulGradeToUnlockSkill() &&
                existence.getMagicule() >= getRequiredMagiculeToUnlockSkill());
    }
}
