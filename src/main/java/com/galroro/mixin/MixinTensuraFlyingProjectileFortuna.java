/*
 * Redirects the energy check inside Tensura's warp shot so the magicule cost first goes through
 * FortunaSkill.getWarpShotMagiculeCost for the shooting entity. The aura cost and the
 * isOutOfEnergy call itself stay the same, so only the magicule amount can change, and the result
 * returns to applyWarpShot as before.
 */
package com.galroro.mixin;

import com.galroro.ability.skill.fortuna.FortunaSkill;

import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = TensuraFlyingProjectile.class, remap = false)
public abstract class MixinTensuraFlyingProjectileFortuna {
    @Redirect(method = "applyWarpShot(Lnet/minecraft/world/entity/projectile/Projectile;Lnet/minecraft/world/entity/Entity;F)Z",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/util/EnergyHelper;isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;DD)Z"))
    private static boolean galroro$fortunaWarpShotCost(LivingEntity actor, double auraCost, double magiculeCost) {
        return EnergyHelper.isOutOfEnergy(actor, auraCost, FortunaSkill.getWarpShotMagiculeCost(actor, magiculeCost));
    }
}
