/*
 * Adds a glow pass to the magic circle by re-rendering the same baked model with a glowmask
 * texture and a render type from FoxAblazeRenderTypes. It uses packed light 0x00F000F0, which
 * places 15 in both the block and sky light fields, so world lighting does not dim it. It reuses
 * the renderer's own color, so the alpha fade from getRenderColor applies to the glow as well.
 */
package com.galroro.client.render;

import com.galroro.entity.HellSniperCircleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class HellSniperCircleGlowLayer extends GeoRenderLayer<HellSniperCircleEntity> {
    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "galroro",
            "textures/entity/hell_sniper_magic_circle_glowmask.png");

    public HellSniperCircleGlowLayer(GeoRenderer<HellSniperCircleEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(
            PoseStack poseStack,
            HellSniperCircleEntity circle,
            BakedGeoModel bakedModel,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            float partialTick,
            int packedLight,
            int packedOverlay) {
        // The render type is rebuilt every call, and the buffer passed in is ignored in favour of
        // one fetched for this type.
        RenderType glow = FoxAblazeRenderTypes.additiveEmissive(GLOW_TEXTURE);
        getRenderer().reRender(
                bakedModel,
                poseStack,
                bufferSource,
                circle,
                glow,
                bufferSource.getBuffer(glow),
                partialTick,
                0x00F000F0,
                packedOverlay,
                getRenderer().getRenderColor(circle, partialTick, packedLight).argbInt());
    }
}
