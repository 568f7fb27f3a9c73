package com.galroro.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-only render types of the mod. Each glint type copies the vanilla glint it stands in for
 * (format, mode, shader, texturing, equal depth test, glint blending, target) and differs only in
 * its texture. Every field is its own object, never a vanilla instance: VelgryndGlintRenderState
 * matches the vanilla glints by identity, and the buffer-source mixin flushes the replacement after
 * the vanilla batch, which would recurse if the two were the same type.
 */
public final class FoxAblazeRenderTypes {
    private static final ResourceLocation VELGRYND_GLINT_TEXTURE = ResourceLocation.fromNamespaceAndPath("galroro",
            "textures/misc/velgrynd_glint.png");
    private static final ResourceLocation AZATHOTH_GLINT_TEXTURE = ResourceLocation.fromNamespaceAndPath("galroro",
            "textures/misc/azathoth_glint.png");

    public static final RenderType VELGRYND_GLINT = glint("velgrynd_glint", VELGRYND_GLINT_TEXTURE,
            RenderStateShard.RENDERTYPE_GLINT_SHADER, false, false);
    public static final RenderType VELGRYND_GLINT_TRANSLUCENT = glint("velgrynd_glint_translucent",
            VELGRYND_GLINT_TEXTURE, RenderStateShard.RENDERTYPE_GLINT_TRANSLUCENT_SHADER, false, true);
    public static final RenderType VELGRYND_ENTITY_GLINT = glint("velgrynd_entity_glint", VELGRYND_GLINT_TEXTURE,
            RenderStateShard.RENDERTYPE_ENTITY_GLINT_SHADER, true, true);
    public static final RenderType VELGRYND_ENTITY_GLINT_DIRECT = glint("velgrynd_entity_glint_direct",
            VELGRYND_GLINT_TEXTURE, RenderStateShard.RENDERTYPE_ENTITY_GLINT_DIRECT_SHADER, true, false);

    public static final RenderType AZATHOTH_GLINT = glint("azathoth_glint", AZATHOTH_GLINT_TEXTURE,
            RenderStateShard.RENDERTYPE_GLINT_SHADER, false, false);
    public static final RenderType AZATHOTH_GLINT_TRANSLUCENT = glint("azathoth_glint_translucent",
            AZATHOTH_GLINT_TEXTURE, RenderStateShard.RENDERTYPE_GLINT_TRANSLUCENT_SHADER, false, true);
    public static final RenderType AZATHOTH_ENTITY_GLINT = glint("azathoth_entity_glint", AZATHOTH_GLINT_TEXTURE,
            RenderStateShard.RENDERTYPE_ENTITY_GLINT_SHADER, true, true);
    public static final RenderType AZATHOTH_ENTITY_GLINT_DIRECT = glint("azathoth_entity_glint_direct",
            AZATHOTH_GLINT_TEXTURE, RenderStateShard.RENDERTYPE_ENTITY_GLINT_DIRECT_SHADER, true, false);

    /**
     * The coil writes only position and colour per vertex, so the format is exactly POSITION_COLOR.
     * Opaque, so the dark stripes stay dark, and unculled because the thin tube is seen from every
     * side.
     */
    public static final RenderType AZATHOTH_COIL = RenderType.create("galroro:azathoth_coil",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    /**
     * One type per texture, since the glow layer asks for it on every frame.
     */
    private static final Map<ResourceLocation, RenderType> ADDITIVE_EMISSIVE = new ConcurrentHashMap<>();

    private FoxAblazeRenderTypes() {
    }

    /**
     * Full entity vertices, as GeckoLib writes them, added onto what lies behind: the blending
     * weighs the source by its alpha so the glow still fades with the vertex colour, the shader
     * ignores world light, and depth is tested but not written.
     */
    public static RenderType additiveEmissive(ResourceLocation texture) {
        return ADDITIVE_EMISSIVE.computeIfAbsent(texture, location -> RenderType.create("galroro:additive_emissive",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(location, false, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false)));
    }

    /**
     * Item glints use the item texturing, entity glints the entity texturing; all but the plain
     * item glint and the direct entity glint draw to the item-entity target.
     */
    private static RenderType glint(String name, ResourceLocation texture, RenderStateShard.ShaderStateShard shader,
            boolean entity, boolean itemEntityTarget) {
        RenderType.CompositeState.CompositeStateBuilder builder = RenderType.CompositeState.builder()
                .setShaderState(shader)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .setCullState(RenderStateShard.NO_CULL)
                .setDepthTestState(RenderStateShard.EQUAL_DEPTH_TEST)
                .setTransparencyState(RenderStateShard.GLINT_TRANSPARENCY)
                .setTexturingState(entity ? RenderStateShard.ENTITY_GLINT_TEXTURING : RenderStateShard.GLINT_TEXTURING);
        if (itemEntityTarget) {
            builder.setOutputState(RenderStateShard.ITEM_ENTITY_TARGET);
        }
        return RenderType.create("galroro:" + name, DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, 1536,
                false, false, builder.createCompositeState(false));
    }
}
