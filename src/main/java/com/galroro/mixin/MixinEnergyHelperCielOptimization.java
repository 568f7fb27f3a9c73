/*
 * Passes the magicule cost given to two Tensura energy checks through
 * CielPassiveHandler.optimizeMagiculeCost before either method body runs. Whatever value that
 * handler returns is the cost the check then uses. The entity is taken from each method's own
 * arguments.
 */
package com.galroro.mixin;

import com.galroro.ability.skill.ciel.CielPassiveHandler;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = EnergyHelper.class, remap = false)
public abstract class MixinEnergyHelperCielOptimization {
    /**
     * In isOutOfEnergy the magicule cost is the second double argument, after the aura cost, so
     * ordinal is 1. In isOutOfMagiculeConsuming it is the first double, so ordinal is 0.
     */
    @ModifyVariable(method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;DD)Z", at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private static double galroro$optimizeMagiculeCost(double magiculeCost, @Local(argsOnly = true) LivingEntity entity) {
        return CielPassiveHandler.optimizeMagiculeCost(entity, magiculeCost);
    }

    @ModifyVariable(method = "isOutOfMagiculeConsuming(Lnet/minecraft/world/entity/LivingEntity;DD)D", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private static double galroro$optimizeDynamicMagiculeCost(double magiculeCost, @Local(argsOnly = true) LivingEntity entity) {
        return CielPassiveHandler.optimizeMagiculeCost(entity, magiculeCost);
    }
}
