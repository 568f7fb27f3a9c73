/*
 * Replaces the game's entity freeze check for any entity that a Yog-Sothoth time stop applies to.
 * When no time stop applies, the vanilla tick-rate logic decides as usual.
 */
package com.galroro.mixin;

import com.galroro.ability.skill.yogsothoth.YogTimeStopManager;

import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TickRateManager.class)
public abstract class MixinTickRateManagerYogTimeStop {
    @Inject(method = "isEntityFrozen", at = @At("HEAD"), cancellable = true)
    private void galroro$allowYogEntities(Entity entity, CallbackInfoReturnable<Boolean> callback) {
        if (!YogTimeStopManager.isTimeStopActive(entity)) {
            return;
        }

        // Players and entities the manager exempts are reported as not frozen and keep ticking;
        // every other affected entity is reported as frozen.
        if (entity instanceof Player || YogTimeStopManager.shouldTickDuringTimeStop(entity)) {
            callback.setReturnValue(false);
            return;
        }

        callback.setReturnValue(true);
    }
}
