/*
 * Hides the off-hand item in third-person rendering while a player's Veldora slash animation is
 * active, by cancelling renderArmWithItem before it draws anything for that arm.
 */
package com.galroro.mixin.client;

import com.galroro.client.VeldoraSlashAnimation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class MixinVeldoraSlashItemInHandLayer {
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void galroro$hideOffhandDuringVeldoraSlash(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext displayContext,
            HumanoidArm arm,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            CallbackInfo callback
    ) {
        // Only players are affected, and the main-arm item still renders: a right-handed player
        // mid-slash keeps the right-hand item but loses the left-hand one. Non-player entities and
        // players without an active slash fall through to vanilla.
        if (entity instanceof Player player
                && arm != player.getMainArm()
                && VeldoraSlashAnimation.isActive(player)) {
            callback.cancel();
        }
    }
}
