/*
 * Adds the Azathoth charge effect to the first-person bare arm. After PlayerRenderer draws a hand,
 * the arm is passed to AzathothChargeVisuals.renderArm together with the current frame's partial
 * tick, but only when that arm is the player's main arm.
 */
package com.galroro.mixin.client;

import com.galroro.client.AzathothChargeVisuals;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public abstract class MixinPlayerRendererAzathoth {
    @Inject(method = "renderHand", at = @At("TAIL"))
    private void galroro$coilAroundBareArm(
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            AbstractClientPlayer player,
            ModelPart arm,
            ModelPart sleeve,
            CallbackInfo callback
    ) {
        PlayerModel<AbstractClientPlayer> model = ((PlayerRenderer) (Object) this).getModel();
        // renderHand runs for either arm, so the arm parameter is compared by identity with the
        // model part for the main arm; for a left-handed player only model.leftArm passes, and the
        // off arm gets no effect.
        ModelPart mainArm = player.getMainArm() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        if (arm == mainArm) {
            AzathothChargeVisuals.renderArm(
                    player,
                    arm,
                    pose,
                    buffers,
                    Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)
            );
        }
    }
}
