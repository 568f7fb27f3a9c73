// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** One piece of render state, with the actions that set it up and clear it (no GL here). */
public class RenderStateShard {
    protected final String name;
    private final Runnable setupState, clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = plain("translucent_transparency"),
        NO_CULL = plain("no_cull"), LEQUAL_DEPTH_TEST = plain("lequal_depth_test"),
        COLOR_WRITE = plain("color_write"), PARTICLES_TARGET = plain("particles_target"),
        EQUAL_DEPTH_TEST = plain("equal_depth_test"), GLINT_TRANSPARENCY = plain("glint_transparency"),
        LIGHTNING_TRANSPARENCY = plain("lightning_transparency"), GLINT_TEXTURING = plain("glint_texturing"),
        ENTITY_GLINT_TEXTURING = plain("entity_glint_texturing"), ITEM_ENTITY_TARGET = plain("item_entity_target"),
        OVERLAY = plain("overlay");

    /** The game's own shaders: none is compiled here, so each supplies null. */
    public static final ShaderStateShard RENDERTYPE_GLINT_SHADER = new ShaderStateShard(() -> null),
        RENDERTYPE_GLINT_TRANSLUCENT_SHADER = new ShaderStateShard(() -> null),
        RENDERTYPE_ENTITY_GLINT_SHADER = new ShaderStateShard(() -> null),
        RENDERTYPE_ENTITY_GLINT_DIRECT_SHADER = new ShaderStateShard(() -> null),
        RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderStateShard(() -> null),
        POSITION_COLOR_SHADER = new ShaderStateShard(() -> null);

    private static RenderStateShard plain(String name) { return new RenderStateShard(name, () -> {}, () -> {}); }

    public void setupRenderState() { setupState.run(); }

    public void clearRenderState() { clearState.run(); }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }

    /** A shader state: the shader is read from the supplier when the state is set up. */
    public static class ShaderStateShard extends RenderStateShard {
        private final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> {}, () -> {});
            this.shader = shader;
        }

        public ShaderInstance shader() { return shader.get(); }
    }

    /** A texture state for one texture. */
    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture", () -> {}, () -> {});
            this.texture = texture;
        }

        public ResourceLocation texture() { return texture; }

        @Override
        public String toString() { return name + "[" + texture + "]"; }
    }
}
