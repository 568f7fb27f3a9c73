/*
 * Takes over starting a held skill for Yog-Sothoth's time-stop mode, turning the key press into an
 * on/off toggle in YogTimeStopManager. Each guard returns without touching the callback, so
 * startHoldSkill runs as usual for other modes, other skills, non-player owners, unequipped skills
 * and temporary or sub-instances. While time stop is off, the usual interaction, mode-range and
 * cooldown checks gate turning it on. The toggle's result becomes the return value, which cancels
 * the original body for this mode.
 */
package com.galroro.mixin;

import com.galroro.ability.skill.yogsothoth.YogSothothSkill;
import com.galroro.ability.skill.yogsothoth.YogTimeStopManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillStorage.class, remap = false)
public abstract class MixinSkillStorageYogTimeStopActivation {
    @Shadow
    public abstract LivingEntity getOwner();

    /**
     * With require = 0, the mixin still applies without error if this target method cannot be
     * found.
     */
    @Inject(method = "startHoldSkill(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;II)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void galroro$handleTimeStop(ManasSkillInstance skillInstance, int keyNumber, int skillMode,
            CallbackInfoReturnable<Boolean> callback) {
        if (skillMode != YogSothothSkill.MODE_TIME_STOP) {
            return;
        }
        if (skillInstance == null || skillInstance.getSkill() == null) {
            return;
        }

        // A matching mode number is not enough on its own, because the mode index only has meaning
        // for this skill, so the registry name must also be Yog-Sothoth's.
        if (!YogTimeStopManager.YOG_SOTHOTH_ID.equals(skillInstance.getSkill().getRegistryName())) {
            return;
        }

        LivingEntity owner = getOwner();
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }

        if (!galroro$isEquippedInActivePreset(owner, keyNumber, skillInstance)) {
            return;
        }
        // Only the owner's own base instance can toggle time stop; temporary skills and
        // sub-instances fall through to the normal method.
        if (skillInstance.isTemporarySkill() || skillInstance.isSubInstance()) {
            return;
        }

        // Only switching on is gated. When time stop is already active for this player, the toggle
        // proceeds, so it can be ended even on cooldown. The range check makes sure the instance
        // really has the mode: a mode index of n needs getModes() to be at least n + 1.
        if (!YogTimeStopManager.isActiveForOwner(player)) {
            boolean canActivate = skillInstance.canInteractSkill(owner)
                    && skillMode >= 0
                    && skillMode < skillInstance.getModes()
                    && (!skillInstance.onCoolDown(skillMode)
                    || skillInstance.canIgnoreCoolDown(owner, skillMode));
            if (!canActivate) {
                return;
            }
        }

        boolean active = YogTimeStopManager.toggle(player);
        callback.setReturnValue(active);
    }

    /**
     * Counts the skill as equipped if the active preset holds it under this key, if the active
     * preset holds it anywhere, or if any ability slot holds a skill with the same registry name.
     * A negative key, missing ability storage or a runtime exception from the lookups all give
     * false. In each case the original method handles the press instead.
     */
    private static boolean galroro$isEquippedInActivePreset(LivingEntity owner, int keyNumber,
            ManasSkillInstance skillInstance) {
        if (keyNumber < 0) {
            return false;
        }

        try {
            IAbility ability = TensuraStorages.getAbilityFrom(owner);
            if (ability == null) {
                return false;
            }

            return ability.isAbilityInActivePreset(keyNumber, skillInstance.getSkill())
                    || ability.isAbilityInActivePreset(skillInstance.getSkill())
                    || ability.getAbilitySlots().stream()
                    .filter(slot -> slot != null && slot.getSkill() != null)
                    .anyMatch(slot -> skillInstance.getSkill().getRegistryName()
                            .equals(slot.getSkill().getRegistryName()));
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
