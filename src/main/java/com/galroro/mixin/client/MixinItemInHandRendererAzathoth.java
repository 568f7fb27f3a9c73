/*
 * Wraps held-item rendering so AzathothChargeVisuals knows which entity is rendering during the
 * vanilla call, then draws the grip effect on top. The previous owner is put back in a finally
 * block, so an exception thrown during rendering can't leave a stale owner behind.
 */
package com.galroro.mixin.client;

import com.galroro.client.AzathothChargeVisuals;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemInHandRenderer.class)
public abstract class MixinItemInHandRendererAzathoth {
    @WrapMethod(method = "renderItem")
    private void galroro$renderChargedHeldItem(
            LivingEntity owner,
            ItemStack stack,
            ItemDisplayContext context,
            boolean leftHand,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            Operation<Void> original
    ) {
        // pushItemOwner returns the owner it replaced, so a nested renderItem call restores the
        // outer owner instead of clearing it.
        LivingEntity previous = AzathothChargeVisuals.pushItemOwner(owner);
        try {
            original.call(owner, stack, context, leftHand, pose, buffers, light);
            AzathothChargeVisuals.renderGrip(owner, stack, context, pose, buffers);
        } finally {
            AzathothChargeVisuals.restoreItemOwner(previous);
        }
    }
}
