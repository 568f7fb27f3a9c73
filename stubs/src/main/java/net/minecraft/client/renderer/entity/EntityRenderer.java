// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity. The stand-in world has no light map: block light 0 and sky light 15 unless overridden. */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius, shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        entityRenderDispatcher = context.getEntityRenderDispatcher();
        font = context.getFont();
    }

    /** Culled when its box, grown by half a block, is outside the frustum (never for noCulling entities). */
    public boolean shouldRender(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return entity.noCulling || frustum.isVisible(entity.getBoundingBoxForCulling().inflate(0.5));
    }

    /** Base draws nothing (name tags are not drawn by the stand-in). */
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {}

    public abstract ResourceLocation getTextureLocation(T entity);

    /** Block light in bits 4-7, sky light in bits 20-23. */
    public final int getPackedLightCoords(T entity, float partialTick) {
        BlockPos pos = entity.blockPosition();
        return getBlockLightLevel(entity, pos) << 4 | getSkyLightLevel(entity, pos) << 20;
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) { return 0; }

    protected int getSkyLightLevel(T entity, BlockPos pos) { return 15; }

    public Font getFont() { return font; }
}
