/*
 * Makes Minecraft.shouldEntityAppearGlowing return true for entities that SamaelAnalysisVisuals
 * selects, so they get an outline. The getTeamColor mixin in this package supplies the outline's
 * purple colour.
 */
package com.galroro.mixin.client;

import com.galroro.client.SamaelAnalysisVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MixinMinecraftSamaelOutline {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void galroro$samaelPrivateOutline(final Entity entity, final CallbackInfoReturnable<Boolean> callback) {
        // When shouldGlow is false, nothing is set and the vanilla decision stands.
        if (SamaelAnalysisVisuals.shouldGlow(entity)) {
            callback.setReturnValue(true);
        }
    }
}
