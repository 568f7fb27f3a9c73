/*
 * After the buffer source flushes a batch for a render type, this also flushes the extra glint
 * render types that VelgryndGlintRenderState pairs with that type, so those glint layers are drawn
 * in the same pass.
 */
package com.galroro.mixin.client;

import com.galroro.client.VelgryndGlintRenderState;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiBufferSource.BufferSource.class)
public abstract class MixinBufferSourceVelgryndGlint {
    @Inject(method = "endBatch(Lnet/minecraft/client/renderer/RenderType;)V", at = @At("TAIL"))
    private void galroro$flushChargedWeaponGlint(RenderType type, CallbackInfo callback) {
        // A null result means the flushed type has no substitute glint; a non-null one is flushed
        // right after the batch it pairs with.
        RenderType replacement = VelgryndGlintRenderState.replacement(type);
        if (replacement != null) {
            ((MultiBufferSource.BufferSource) (Object) this).endBatch(replacement);
        }

        RenderType voidGlint = VelgryndGlintRenderState.azathothReplacement(type);
        if (voidGlint != null) {
            ((MultiBufferSource.BufferSource) (Object) this).endBatch(voidGlint);
        }
    }
}
