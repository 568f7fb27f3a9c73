/*
 * Animates a GeckoLib magic-circle model by writing bone scales and Z rotations each frame from
 * the entity's animation age, and points the model, texture and animation lookups at fixed
 * resources with a translucent emissive render type. setCustomAnimations walks a timeline. The
 * bones are hidden until the appearance delay, then star and middle grow in, then everything holds
 * at full size while infinite sniping is still in its formation time. During aiming, middle spins
 * and the two secondary rings stay collapsed. During firing, the rings grow and spin at their own
 * rates. Every spin is wrapped into the shared 80-tick loop.
 */
package com.galroro.client.model;

import com.galroro.entity.HellSniperCircleEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class HellSniperCircleModel extends GeoModel<HellSniperCircleEntity> {
    /**
     * Period of every spin. Middle makes one full turn per loop, and each secondary ring makes two
     * turns per loop, split unevenly as set by the turn constants below.
     */
    private static final float LOOP_TICKS = 80.0F;
    private static final float FIRST_RING_FULL_TURN_TICKS = 55.0F;
    private static final float SECOND_RING_FULL_TURN_TICKS = 45.0F;
    /**
     * Ticks for each ring to reach its final size once firing starts: 0.6 for the first ring, 0.4
     * for the second.
     */
    private static final float FIRST_RING_SCALE_TICKS = 7.5F;
    private static final float SECOND_RING_SCALE_TICKS = 13.334F;

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("galroro",
            "geo/hell_sniper.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("galroro",
            "textures/entity/hell_sniper_magic_circle.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "galroro", "animations/hell_sniper.animation.json");

    @Override
    public ResourceLocation getModelResource(HellSniperCircleEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(HellSniperCircleEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(HellSniperCircleEntity animatable) {
        return ANIMATION;
    }

    @Override
    public RenderType getRenderType(HellSniperCircleEntity animatable, ResourceLocation texture) {
        return RenderType.entityTranslucentEmissive(texture);
    }

    @Override
    public void setCustomAnimations(
            HellSniperCircleEntity circle,
            long instanceId,
            AnimationState<HellSniperCircleEntity> animationState) {
        // Age includes the partial tick, so motion is smooth between game ticks.
        float globalAge = circle.getAnimationAge(animationState.getPartialTick());
        float appearanceDelay = circle.getAppearanceDelayTicks();

        GeoBone star = this.getAnimationProcessor().getBone("xing");
        GeoBone middle = this.getAnimationProcessor().getBone("zhong jian fa zheng");
        GeoBone secondary = this.getAnimationProcessor().getBone("fu fa zheng");
        GeoBone secondaryTwo = this.getAnimationProcessor().getBone("fu_fa_zheng2");
        // If any bone is missing from the loaded model, no bone is touched at all this frame.
        if (star == null || middle == null || secondary == null || secondaryTwo == null) {
            return;
        }

        if (globalAge < appearanceDelay) {
            hide(star, middle, secondary, secondaryTwo);
            return;
        }

        float age = globalAge - appearanceDelay;
        // The floor of one tick keeps each phase at least one tick long even when a duration is
        // zero or negative.
        float appearanceTicks = Math.max(1.0F, circle.getAppearanceDurationTicks());
        float aimingTicks = Math.max(1.0F, circle.getAimingDurationTicks());

        if (age < appearanceTicks) {
            // Growth takes 2.5 ticks whatever the phase length, e.g. age 1.25 gives scale 0.5. If
            // the phase is shorter than 2.5 ticks, the next branch snaps the bones to full size.
            float progress = Mth.clamp(age / 2.5F, 0.0F, 1.0F);
            scale(star, progress, progress, progress);
            scale(middle, progress, progress, 1.0F);
            scale(secondary, 0.0F, 0.0F, 0.0F);
            scale(secondaryTwo, 0.0F, 0.0F, 0.0F);
            rotateZ(middle, 0.0F);
            rotateZ(secondary, 0.0F);
            rotateZ(secondaryTwo, 0.0F);
            return;
        }

        // Here the hold is measured against globalAge, so the appearance delay is not subtracted.
        if (circle.isInfiniteSniping() && globalAge < circle.getFormationAppearanceTicks()) {
            scale(star, 1.0F, 1.0F, 1.0F);
            scale(middle, 1.0F, 1.0F, 1.0F);
            scale(secondary, 0.0F, 0.0F, 0.0F);
            scale(secondaryTwo, 0.0F, 0.0F, 0.0F);
            rotateZ(middle, 0.0F);
            rotateZ(secondary, 0.0F);
            rotateZ(secondaryTwo, 0.0F);
            return;
        }

        scale(star, 1.0F, 1.0F, 1.0F);
        scale(middle, 1.0F, 1.0F, 1.0F);

        // The clock starts from a different point in each mode: from the formation appearance
        // ticks in infinite sniping, otherwise from the end of the appearance phase.
        float local = circle.isInfiniteSniping() ? globalAge - circle.getFormationAppearanceTicks() : age - appearanceTicks;

        if (local < aimingTicks) {
            rotateZ(middle, loopRotation(local));
            // An X scale of zero keeps both rings invisible while aiming, whatever their Y and Z
            // scales.
            scale(secondary, 0.0F, 0.9F, 1.0F);
            scale(secondaryTwo, 0.0F, 1.0F, 1.0F);
            rotateZ(secondary, 0.0F);
            rotateZ(secondaryTwo, 0.0F);
            return;
        }

        float firingAge = local - aimingTicks;
        rotateZ(middle, loopRotation(firingAge));
        // Example: firingAge 3.75 gives 3.75/7.5 = 0.5, times 0.6 = 0.3. The second ring at the
        // same age gives about 0.28 × 0.4 ≈ 0.11.
        float firstRingScale = Mth.clamp(firingAge / FIRST_RING_SCALE_TICKS, 0.0F, 1.0F) * 0.6F;
        float secondRingScale = Mth.clamp(firingAge / SECOND_RING_SCALE_TICKS, 0.0F, 1.0F) * 0.4F;
        scale(secondary, firstRingScale, firstRingScale, 1.0F);
        scale(secondaryTwo, secondRingScale, secondRingScale, 1.0F);
        rotateZ(secondary, secondaryRotation(firingAge, FIRST_RING_FULL_TURN_TICKS));
        rotateZ(secondaryTwo, secondaryRotation(firingAge, SECOND_RING_FULL_TURN_TICKS));
    }

    /**
     * Maps time to clockwise degrees over the loop. Example: 20 ticks gives -90 and 100 ticks
     * wraps to 20, which also gives -90. positiveModulo keeps negative ticks in range too.
     */
    private static float loopRotation(float ticks) {
        float wrapped = Mth.positiveModulo(ticks, LOOP_TICKS);
        return -360.0F * wrapped / LOOP_TICKS;
    }

    /**
     * The first turn takes firstTurnTicks and the second takes the rest of the loop. Example with
     * 55: wrapped 67.5 gives -360 - 360 × 12.5 / 25 = -540. At the loop end the angle reaches
     * -720, the same pose as 0, so the wrap does not jump.
     */
    private static float secondaryRotation(float ticks, float firstTurnTicks) {
        float wrapped = Mth.positiveModulo(ticks, LOOP_TICKS);
        if (wrapped <= firstTurnTicks) {
            return -360.0F * wrapped / firstTurnTicks;
        }
        return -360.0F - 360.0F * (wrapped - firstTurnTicks) / (LOOP_TICKS - firstTurnTicks);
    }

    private static void scale(GeoBone bone, float x, float y, float z) {
        bone.updateScale(x, y, z);
    }

    private static void rotateZ(GeoBone bone, float degrees) {
        bone.setRotZ(degrees * Mth.DEG_TO_RAD);
    }

    /**
     * Middle keeps a Z scale of 1 here, matching the appearance branch.
     */
    private static void hide(GeoBone star, GeoBone middle, GeoBone secondary, GeoBone secondaryTwo) {
        scale(star, 0.0F, 0.0F, 0.0F);
        scale(middle, 0.0F, 0.0F, 1.0F);
        scale(secondary, 0.0F, 0.0F, 0.0F);
        scale(secondaryTwo, 0.0F, 0.0F, 0.0F);
        rotateZ(middle, 0.0F);
        rotateZ(secondary, 0.0F);
        rotateZ(secondaryTwo, 0.0F);
    }
}
