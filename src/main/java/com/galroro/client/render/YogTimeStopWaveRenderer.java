/*
 * Draws a translucent purple sphere around the wave entity that either grows or shrinks over the
 * entity's first ten ticks and fades out as it goes. `render` turns the entity's age and the
 * partial tick into an eased progress value. From that it derives a radius of up to 32 blocks and
 * an alpha, then hands both to `renderSphere`. `renderSphere` splits the sphere into a
 * latitude/longitude grid of quads, using `spherePoint` for corner positions and `vertex` to emit
 * each corner. Nothing is kept between frames: every value comes from `tickCount` and
 * `isContracting`.
 */
package com.galroro.client.render;

import com.galroro.entity.YogTimeStopWaveEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class YogTimeStopWaveRenderer extends EntityRenderer<YogTimeStopWaveEntity> {
    /**
     * The grid has 16 bands from pole to pole and 24 slices around, so each frame emits 384 quads
     * of four vertices each.
     */
    private static final int LATITUDE_SEGMENTS = 16;
    private static final int LONGITUDE_SEGMENTS = 24;
    /**
     * Colour components are in the 0 to 1 range and are applied to every vertex; `MAX_ALPHA` is
     * the opacity at age zero.
     */
    private static final float RED = 0.19F;
    private static final float GREEN = 0.02F;
    private static final float BLUE = 0.36F;
    private static final float MAX_ALPHA = 0.7F;

    public YogTimeStopWaveRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero shadow radius keeps the base renderer from drawing a ground shadow under the
        // sphere.
        shadowRadius = 0.0F;
    }

    @Override
    public void render(
            YogTimeStopWaveEntity entity,
            float yaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // Age in ticks over 10, clamped. For example, `tickCount` 4 with `partialTick` 0.5 gives
        // 0.45, and from tick 10 on it stays at 1.
        float progress = Mth.clamp((entity.tickCount + partialTick) / 10.0F, 0.0F, 1.0F);
        // Smoothstep 3p² − 2p³ starts and ends with zero slope; p = 0.45 gives 0.2025 × 2.1 ≈
        // 0.425.
        float eased = progress * progress * (3.0F - 2.0F * progress);
        // An expanding wave goes from 0 to 32 and a contracting one from 32 to 0; with eased 0.425
        // that is 13.6 or 18.4 blocks.
        float radius = 32.0F * (entity.isContracting() ? 1.0F - eased : eased);
        // Opacity fades from 0.7 to 0 in both directions, so a contracting sphere also fades while
        // it shrinks.
        float alpha = MAX_ALPHA * (1.0F - eased);
        // Drawing is skipped when the sphere would be invisible: at progress 1 alpha is 0, and an
        // expanding wave at age 0 has radius 0.
        if (radius > 0.01F && alpha > 0.001F) {
            // The debug quads render type takes untextured position-plus-colour vertices, four per
            // quad.
            VertexConsumer consumer = bufferSource.getBuffer(RenderType.debugQuads());
            // Vertices use the entity's current pose, so the sphere is centred on the entity's
            // position.
            renderSphere(poseStack.last().pose(), consumer, radius, alpha);
        }
        super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private static void renderSphere(
            Matrix4f matrix,
            VertexConsumer consumer,
            float radius,
            float alpha
    ) {
        // Latitude runs from −π/2 at the bottom pole to +π/2 at the top, in steps of π/16.
        for (int lat = 0; lat < LATITUDE_SEGMENTS; lat++) {
            double latitudeStart = -Math.PI / 2.0D + Math.PI * lat / LATITUDE_SEGMENTS;
            double latitudeEnd = -Math.PI / 2.0D
                    + Math.PI * (lat + 1) / LATITUDE_SEGMENTS;
            for (int lon = 0; lon < LONGITUDE_SEGMENTS; lon++) {
                double longitudeStart = Math.PI * 2.0D * lon / LONGITUDE_SEGMENTS;
                double longitudeEnd = Math.PI * 2.0D * (lon + 1) / LONGITUDE_SEGMENTS;
                // Corners are taken in order around the cell. At the poles the two corners on the
                // pole coincide, so those quads collapse to triangles.
                Vec3 p0 = spherePoint(radius, latitudeStart, longitudeStart);
                Vec3 p1 = spherePoint(radius, latitudeStart, longitudeEnd);
                Vec3 p2 = spherePoint(radius, latitudeEnd, longitudeEnd);
                Vec3 p3 = spherePoint(radius, latitudeEnd, longitudeStart);
                vertex(consumer, matrix, p0, alpha);
                vertex(consumer, matrix, p1, alpha);
                vertex(consumer, matrix, p2, alpha);
                vertex(consumer, matrix, p3, alpha);
            }
        }
    }

    /**
     * Spherical to Cartesian with Y up: height is r·sin(lat), and the horizontal ring radius
     * r·cos(lat) is split across X and Z by longitude.
     */
    private static Vec3 spherePoint(float radius, double latitude, double longitude) {
        double radial = Math.cos(latitude) * radius;
        return new Vec3(
                radial * Math.cos(longitude),
                Math.sin(latitude) * radius,
                radial * Math.sin(longitude)
        );
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position, float alpha) {
        // Positions are narrowed to float and transformed by the pose matrix when added.
        consumer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(RED, GREEN, BLUE, alpha);
    }

    @Override
    public ResourceLocation getTextureLocation(YogTimeStopWaveEntity entity) {
        // The sphere's render type samples no texture, so the block atlas here is never read by
        // `renderSphere`.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
