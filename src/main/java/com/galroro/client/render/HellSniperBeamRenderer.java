/*
 * Draws a beam projectile as untextured colored geometry in the lightning render type. A white
 * core and a fainter glow sleeve point along the direction of motion, and a tapering, fading trail
 * runs behind them. resolveMotion picks a direction from velocity, then from the collide point,
 * then from the last frame step, then from the look angle, and it also derives a clamped trail
 * length. Every shape is built by emitPrism as square-section frustums, with each quad written in
 * both windings so it shows from either side.
 */
package com.galroro.client.render;

import com.galroro.entity.HellSniperBeamEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class HellSniperBeamRenderer extends EntityRenderer<HellSniperBeamEntity> {
    /**
     * Squared threshold, so any vector shorter than 1.0E-4 counts as no motion.
     */
    private static final double EPSILON_SQUARED = 1.0E-8D;
    /**
     * A frame step longer than 8 blocks is treated as a jump rather than travel and is not used as
     * a direction.
     */
    private static final double MAX_VALID_FRAME_STEP_SQUARED = 64.0D;
    /**
     * Distances along the unit direction: the body runs from 0 to 1.15, then tapers to a point at
     * 1.48.
     */
    private static final double BODY_REAR = 0.00D;
    private static final double BODY_FRONT = 1.15D;
    private static final double TIP_FRONT = 1.48D;
    private static final double CORE_RADIUS = 0.018D;
    private static final double GLOW_RADIUS = 0.052D;
    /**
     * The trail length is clamped to this range, so a slow beam still shows a trail and a fast one
     * never draws a trail longer than 3 blocks.
     */
    private static final double MIN_TRAIL_LENGTH = 0.45D;
    private static final double MAX_TRAIL_LENGTH = 3.00D;
    private static final int TRAIL_SEGMENTS = 4;

    public HellSniperBeamRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    protected int getBlockLightLevel(HellSniperBeamEntity entity, BlockPos blockPos) {
        return 15;
    }

    @Override
    public void render(
            HellSniperBeamEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight) {
        MotionFrame motion = resolveMotion(entity);
        // With no usable direction nothing is drawn, not even super.render.
        if (motion == null) {
            return;
        }

        Vec3 direction = motion.direction();
        // The reference axis must not be near parallel to direction, or the cross product would be
        // near zero. Mostly vertical beams use X instead of Y.
        Vec3 reference = Math.abs(direction.y) < 0.9D
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : new Vec3(1.0D, 0.0D, 0.0D);
        // side and up form a unit basis perpendicular to the normalized direction, and ring uses
        // it to place the square cross-sections.
        Vec3 side = direction.cross(reference).normalize();
        Vec3 up = direction.cross(side).normalize();

        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer consumer = buffer.getBuffer(RenderType.lightning());
        Vec3 rear = direction.scale(BODY_REAR);
        Vec3 front = direction.scale(BODY_FRONT);
        Vec3 tip = direction.scale(TIP_FRONT);

        renderTrail(consumer, matrix, rear, direction, side, up, motion.trailLength());

        // Core: a solid white body of constant radius, then a cone to a point. The two glow prisms
        // wrap it with wider, faint shells whose alpha falls from 0.16 to 0.10 along the body and
        // then to 0 at the tip.
        emitPrism(consumer, matrix, rear, front, side, up, CORE_RADIUS, CORE_RADIUS, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F);
        emitPrism(consumer, matrix, front, tip, side, up, CORE_RADIUS, 0.0D, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F);
        emitPrism(consumer, matrix, rear, front, side, up, GLOW_RADIUS, GLOW_RADIUS * 0.72D, 1.0F, 1.0F, 1.0F, 0.16F, 0.10F);
        emitPrism(consumer, matrix, front, tip, side, up, GLOW_RADIUS * 0.72D, 0.0D, 1.0F, 1.0F, 1.0F, 0.10F, 0.0F);

        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private static void renderTrail(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 rear,
            Vec3 direction,
            Vec3 side,
            Vec3 up,
            double trailLength) {
        // Splits the trail into four pieces going backward from rear, each with linearly shrinking
        // radius and quadratically fading alpha. Example with trailLength 2: segment 1 runs 0.5 to
        // 1.0 behind rear, fade goes 0.75 to 0.5, and alpha goes about 0.101 to 0.045. The last
        // piece ends at radius 0 and alpha 0.
        for (int segment = 0; segment < TRAIL_SEGMENTS; segment++) {
            double startProgress = (double) segment / TRAIL_SEGMENTS;
            double endProgress = (double) (segment + 1) / TRAIL_SEGMENTS;
            Vec3 start = rear.subtract(direction.scale(trailLength * startProgress));
            Vec3 end = rear.subtract(direction.scale(trailLength * endProgress));
            double startFade = 1.0D - startProgress;
            double endFade = 1.0D - endProgress;
            double startRadius = 0.03536D * startFade;
            double endRadius = 0.03536D * endFade;
            float startAlpha = (float) (0.18D * startFade * startFade);
            float endAlpha = (float) (0.18D * endFade * endFade);
            emitPrism(consumer, matrix, start, end, side, up, startRadius, endRadius, 1.0F, 1.0F, 1.0F, startAlpha, endAlpha);
        }
    }

    /**
     * Tries each source only while the previous one was unusable. The collide fallback is the
     * vector from the current position to the collide point.
     */
    private static MotionFrame resolveMotion(HellSniperBeamEntity entity) {
        Vec3 current = entity.position();
        Vec3 frameStep = current.subtract(new Vec3(entity.xo, entity.yo, entity.zo));
        Vec3 velocity = entity.getDeltaMovement();
        Vec3 motion = velocity;

        if (!isUsableMotion(motion)) {
            Vec3 collide = new Vec3(entity.getCollideX(), entity.getCollideY(), entity.getCollideZ());
            motion = collide.subtract(current);
        }
        if (!isUsableMotion(motion) && isUsableFrameStep(frameStep)) {
            motion = frameStep;
        }
        if (!isUsableMotion(motion)) {
            motion = entity.getLookAngle();
        }
        if (!isUsableMotion(motion)) {
            return null;
        }

        // When velocity is usable it is also the chosen motion, so the trail length is the chosen
        // vector's length clamped to 0.45 to 3. Example: a look-angle fallback of length 1 gives a
        // trail of 1.
        double actualStep = isUsableMotion(velocity) ? velocity.length() : motion.length();
        double trailLength = Mth.clamp(actualStep, MIN_TRAIL_LENGTH, MAX_TRAIL_LENGTH);
        return new MotionFrame(motion.normalize(), trailLength);
    }

    /**
     * Rejects null, NaN or infinite components, and near-zero length.
     */
    private static boolean isUsableMotion(Vec3 motion) {
        return motion != null
                && Double.isFinite(motion.x)
                && Double.isFinite(motion.y)
                && Double.isFinite(motion.z)
                && motion.lengthSqr() > EPSILON_SQUARED;
    }

    private static boolean isUsableFrameStep(Vec3 step) {
        double lengthSquared = step.lengthSqr();
        return lengthSquared > EPSILON_SQUARED && lengthSquared <= MAX_VALID_FRAME_STEP_SQUARED;
    }

    /**
     * Joins two square rings into four side quads plus two end caps. Alpha is set per vertex, so
     * it blends from startAlpha to endAlpha along the length. A zero radius collapses a ring to
     * its centre point, which forms a pointed tip.
     */
    private static void emitPrism(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 side,
            Vec3 up,
            double startRadius,
            double endRadius,
            float red,
            float green,
            float blue,
            float startAlpha,
            float endAlpha) {
        Vec3[] startRing = ring(start, side, up, startRadius);
        Vec3[] endRing = ring(end, side, up, endRadius);

        for (int index = 0; index < startRing.length; index++) {
            // Wraps index 3 back to 0 so the fourth side closes the loop.
            int next = (index + 1) % startRing.length;
            emitDoubleSidedQuad(
                    consumer,
                    matrix,
                    startRing[index],
                    startRing[next],
                    endRing[next],
                    endRing[index],
                    red,
                    green,
                    blue,
                    startAlpha,
                    startAlpha,
                    endAlpha,
                    endAlpha);
        }

        // The start cap lists its corners in reverse order relative to the end cap, so the two
        // face opposite ways.
        emitDoubleSidedQuad(
                consumer,
                matrix,
                startRing[3],
                startRing[2],
                startRing[1],
                startRing[0],
                red,
                green,
                blue,
                startAlpha,
                startAlpha,
                startAlpha,
                startAlpha);
        emitDoubleSidedQuad(
                consumer,
                matrix,
                endRing[0],
                endRing[1],
                endRing[2],
                endRing[3],
                red,
                green,
                blue,
                endAlpha,
                endAlpha,
                endAlpha,
                endAlpha);
    }

    /**
     * Four corners, 90 degrees apart, in the order +side, +up, -side, -up. The radius is the
     * distance from the centre to each corner.
     */
    private static Vec3[] ring(Vec3 centre, Vec3 side, Vec3 up, double radius) {
        return new Vec3[] {
                centre.add(side.scale(radius)),
                centre.add(up.scale(radius)),
                centre.subtract(side.scale(radius)),
                centre.subtract(up.scale(radius))
        };
    }

    /**
     * Writes the quad forward and then backward, so one of the two windings faces the camera
     * whatever the view direction.
     */
    private static void emitDoubleSidedQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 first,
            Vec3 second,
            Vec3 third,
            Vec3 fourth,
            float red,
            float green,
            float blue,
            float firstAlpha,
            float secondAlpha,
            float thirdAlpha,
            float fourthAlpha) {
        emitVertex(consumer, matrix, first, red, green, blue, firstAlpha);
        emitVertex(consumer, matrix, second, red, green, blue, secondAlpha);
        emitVertex(consumer, matrix, third, red, green, blue, thirdAlpha);
        emitVertex(consumer, matrix, fourth, red, green, blue, fourthAlpha);
        emitVertex(consumer, matrix, fourth, red, green, blue, fourthAlpha);
        emitVertex(consumer, matrix, third, red, green, blue, thirdAlpha);
        emitVertex(consumer, matrix, second, red, green, blue, secondAlpha);
        emitVertex(consumer, matrix, first, red, green, blue, firstAlpha);
    }

    private static void emitVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 position,
            float red,
            float green,
            float blue,
            float alpha) {
        // Only position and color are written, since the lightning render type takes no texture,
        // light or normal.
        consumer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(red, green, blue, alpha);
    }

    @Override
    public boolean shouldRender(HellSniperBeamEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // 4.532 equals MAX_TRAIL_LENGTH + TIP_FRONT + GLOW_RADIUS, which exceeds the farthest
        // vertex drawn behind or ahead of the entity.
        AABB renderBounds = entity.getBoundingBoxForCulling().inflate(4.532D);
        return entity.noCulling || frustum.isVisible(renderBounds);
    }

    @Override
    public ResourceLocation getTextureLocation(HellSniperBeamEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    /**
     * A normalized direction paired with a trail length already clamped to the trail limits.
     */
    private record MotionFrame(Vec3 direction, double trailLength) {
    }
}
