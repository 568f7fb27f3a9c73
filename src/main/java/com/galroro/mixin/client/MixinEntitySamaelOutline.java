/*
 * Runs at the head of Entity.getTeamColor. For entities that SamaelAnalysisVisuals marks as
 * glowing, it returns PURPLE_OUTLINE in place of the team colour. All other entities fall through
 * to vanilla logic.
 */
package com.galroro.mixin.client;

import com.galroro.client.SamaelAnalysisVisuals;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinEntitySamaelOutline {
    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void galroro$samaelPurpleOutline(final CallbackInfoReturnable<Integer> callback) {
        // Setting the return value cancels the call, so the vanilla team lookup is skipped.
        if (SamaelAnalysisVisuals.shouldGlow((Entity)(Object)this)) {
            callback.setReturnValue(SamaelAnalysisVisuals.PURPLE_OUTLINE);
        }
    }
}
