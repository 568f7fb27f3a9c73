package com.galroro.mixin;

import com.galroro.ability.skill.ciel.CielPassiveHandler;
import com.galroro.registry.GalroRoSkills;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the Ciel magicule cost optimization to magic energy checks and
 * grants instant casting while Raphael or Ciel is toggled.
 */
@Mixin(value = Magic.class, remap = false)
public class MixinMagic {
    /**
     * Ordinal 1 counts doubles only, so the second double (magicule cost) is rewritten before the
     * original check reads it.
     */
    @ModifyVariable(method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;DD)Z",
            at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private double galroro$cielMagiculeOptimization(double magiculeCost, @Local(argsOnly = true) LivingEntity entity) {
        return CielPassiveHandler.optimizeMagiculeCost(entity, magiculeCost);
    }

    /**
     * Raphael and Ciel both grant instant magic casting.
     * If either is toggled, return true to bypass normal cast-time logic.
     */
    @Inject(method = "isInstantCast", at = @At("HEAD"), cancellable = true)
    private void galroro$raphaelInstantCast(ManasSkillInstance instance, LivingEntity entity,
            CallbackInfoReturnable<Boolean> cir) {
        // With no entity, the original instant-cast logic runs unchanged.
        if (entity == null) return;
        if (SkillUtils.isSkillToggled(entity, GalroRoSkills.RAPHAEL.get())
                || SkillUtils.isSkillToggled(entity, GalroRoSkills.CIEL.get())) {
            // Setting the return value at HEAD cancels the original method entirely.
            cir.setReturnValue(true);
        }
    }
}
