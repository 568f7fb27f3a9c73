/*
 * Renders the magic-circle entity five times larger at full block light, with a glow layer added
 * on top. getRenderColor fades alpha in over the first 2.5 ticks after the appearance delay, and
 * fades it out over the post-fire duration starting from a mode-dependent tick. applyRotations
 * replaces the default entity rotations with interpolated yaw, then pitch, then a centring offset.
 */
package com.galroro.client.render;

import com.galroro.client.model.HellSniperCircleModel;
import com.galroro.entity.HellSniperCircleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.Color;

public final class HellSniperCircleRenderer extends GeoEntityRenderer<HellSniperCircleEntity> {
    // Offset that centres the circle model on the entity position.
    private static final float MODEL_CENTER_X = 0.040039062F;
    private static final float MODEL_CENTER_Y = 0.56152344F;

    public HellSniperCircleRenderer(EntityRendererProvider.Context context) {
        super(context, new HellSniperCircleModel());
        this.shadowRadius = 0.0F;
        withScale(5.0F);
        addRenderLayer(new HellSniperCircleGlowLayer(this));
    }

    @Override
    protected int getBlockLightLevel(HellSniperCircleEntity entity, BlockPos blockPos) {
        return 15;
    }

    @Override
    public boolean shouldRender(
            HellSniperCircleEntity entity,
            Frustum frustum,
            double cameraX,
            double cameraY,
            double cameraZ) {
        // The culling box is grown by 8 blocks to cover the scaled-up model rather than just the
        // entity's own box.
        AABB bounds = entity.getBoundingBoxForCulling().inflate(8.0D);
        return entity.noCulling || frustum.isVisible(bounds);
    }

    /**
     * Alpha is the base alpha times appearance progress times (1 - fade). Example: fadeStart 40,
     * fadeTicks 10, age 45 and full appearance give ceil(255 × 0.5) = 128.
     */
    @Override
    public Color getRenderColor(HellSniperCircleEntity entity, float partialTick, int packedLight) {
        Color color = super.getRenderColor(entity, partialTick, packedLight);
        float animationAge = entity.getAnimationAge(partialTick);
        float appearanceAge = animationAge - entity.getAppearanceDelayTicks();
        float appearanceProgress = Mth.clamp(appearanceAge / 2.5F, 0.0F, 1.0F);
        int fadeTicks = entity.getPostFireDurationTicks();
        // A zero or negative fade length skips the fade, which also avoids dividing by zero.
        if (fadeTicks <= 0) {
            int alpha = Mth.clamp(Mth.ceil(color.getAlpha() * appearanceProgress), 0, 255);
            return Color.ofARGB(alpha, color.getRed(), color.getGreen(), color.getBlue());
        }
        // Infinite sniping starts fading at the attack end measured from cast start, and never
        // starts before tick 0. Otherwise fading starts after formation, aiming and firing warmup.
        float fadeStart = entity.isInfiniteSniping()
                ? Math.max(0.0F, entity.getInfiniteAttackEnd() - entity.getCastStart())
                : entity.getFormationAppearanceTicks()
                        + entity.getAimingDurationTicks()
                        + entity.getFiringWarmupTicks();
        float fade = Mth.clamp((animationAge - fadeStart) / fadeTicks, 0.0F, 1.0F);
        int alpha = Mth.clamp(Mth.ceil(color.getAlpha() * appearanceProgress * (1.0F - fade)), 0, 255);
        return Color.ofARGB(alpha, color.getRed(), color.getGreen(), color.getBlue());
    }

    @Override
    protected void applyRotations(
            HellSniperCircleEntity entity,
            PoseStack poseStack,
            float ageInTicks,
            float rotationYaw,
            float partialTick,
            float nativeScale) {
        // super is not called, so only these transforms apply. The translate comes after both
        // rotations, so the offset is in the rotated frame and the model turns about the entity
        // position.
        float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = entity.getRenderPitch(partialTick);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        poseStack.translate(-MODEL_CENTER_X, -MODEL_CENTER_Y, 0.0D);
    }
}
