/*
 * Wraps ItemRenderer.render so that every stack is first drawn by the original method, with its
 * buffer source swapped for the one returned by VelgryndGlintRenderState.wrap. The stack is then
 * passed on to AzathothChargeVisuals with the same pose and model. Both steps run in that order on
 * each render call.
 */
package com.galroro.mixin.client;

import com.galroro.client.AzathothChargeVisuals;
import com.galroro.client.VelgryndGlintRenderState;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemRenderer.class)
public abstract class MixinItemRendererChargedWeapon {
    /**
     * A charged stack is drawn through the glint-swapping buffer source, then the Azathoth coil is
     * drawn around it with the call's own arguments.
     */
    @WrapMethod(method = "render")
    private void galroro$renderChargedWeapon(
            ItemStack stack,
            ItemDisplayContext context,
            boolean leftHand,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay,
            BakedModel model,
            Operation<Void> original
    ) {
        // All other arguments pass through unchanged. Only the buffer source is replaced.
        original.call(stack, context, leftHand, pose, VelgryndGlintRenderState.wrap(stack, buffers), light, overlay, model);
        // Runs after the original draw on the same pose. It is given the unwrapped buffers, not
        // the wrapped ones, so this pass is not routed through the glint swap.
        AzathothChargeVisuals.renderWeapon(stack, context, pose, buffers, model);
    }
}
