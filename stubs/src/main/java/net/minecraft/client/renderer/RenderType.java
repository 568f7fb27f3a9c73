// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** A vertex format and mode plus the render state it draws with. Vanilla types are single objects, so identity holds. */
public class RenderType extends RenderStateShard {
    private static final Map<ResourceLocation, RenderType> TRANSLUCENT_EMISSIVE = new ConcurrentHashMap<>(),
        CUTOUT_NO_CULL = new ConcurrentHashMap<>();
    private static final RenderType GLINT = vanilla("glint", DefaultVertexFormat.POSITION_TEX),
        GLINT_TRANSLUCENT = vanilla("glint_translucent", DefaultVertexFormat.POSITION_TEX),
        ENTITY_GLINT = vanilla("entity_glint", DefaultVertexFormat.POSITION_TEX),
        ENTITY_GLINT_DIRECT = vanilla("entity_glint_direct", DefaultVertexFormat.POSITION_TEX),
        LIGHTNING = vanilla("lightning", DefaultVertexFormat.POSITION_COLOR),
        DEBUG_QUADS = vanilla("debug_quads", DefaultVertexFormat.POSITION_COLOR);

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling, sortOnUpload;
    private final CompositeState state;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        this(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, null, setupState, clearState);
    }

    private RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                       boolean sortOnUpload, CompositeState state, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
        this.state = state;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state,
            () -> state.states.values().forEach(RenderStateShard::setupRenderState),
            () -> state.states.values().forEach(RenderStateShard::clearRenderState));
    }

    /**
     * Unlike the game, where these types carry shader, transparency, texture and other shards, the
     * stub gives them an empty composite state, so setting one up does nothing.
     */
    private static RenderType vanilla(String name, VertexFormat format) {
        return create(name, format, VertexFormat.Mode.QUADS, 1536, false, false, CompositeState.builder().createCompositeState(false));
    }

    /**
     * Only the texture shard is set here; the game's entity types of this kind also carry shader,
     * lightmap, overlay and further shards.
     */
    private static RenderType textured(String name, VertexFormat format, ResourceLocation texture) {
        return create(name, format, VertexFormat.Mode.QUADS, 1536, true, true, CompositeState.builder()
            .setTextureState(new TextureStateShard(texture, false, false)).createCompositeState(true));
    }

    public static RenderType glint() { return GLINT; }

    public static RenderType glintTranslucent() { return GLINT_TRANSLUCENT; }

    public static RenderType entityGlint() { return ENTITY_GLINT; }

    public static RenderType entityGlintDirect() { return ENTITY_GLINT_DIRECT; }

    public static RenderType lightning() { return LIGHTNING; }

    public static RenderType debugQuads() { return DEBUG_QUADS; }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return TRANSLUCENT_EMISSIVE.computeIfAbsent(texture, t -> textured("entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY, t));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return CUTOUT_NO_CULL.computeIfAbsent(texture, t -> textured("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, t));
    }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int bufferSize() { return bufferSize; }

    public boolean affectsCrumbling() { return affectsCrumbling; }

    public boolean sortOnUpload() { return sortOnUpload; }

    /** The composite state it was created from, or null for a type built from two actions. */
    public CompositeState state() { return state; }

    /** The shards of a type, keyed by what they set (shader, texture, transparency ...). */
    public static final class CompositeState {
        final Map<String, RenderStateShard> states;
        final boolean outline;

        private CompositeState(Map<String, RenderStateShard> states, boolean outline) {
            this.states = states;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public Map<String, RenderStateShard> states() { return states; }

        public boolean outline() { return outline; }

        public static final class CompositeStateBuilder {
            private final Map<String, RenderStateShard> states = new LinkedHashMap<>();

            private CompositeStateBuilder set(String key, RenderStateShard shard) {
                states.put(key, shard);
                return this;
            }

            public CompositeStateBuilder setShaderState(RenderStateShard s) { return set("shader", s); }

            public CompositeStateBuilder setTextureState(RenderStateShard s) { return set("texture", s); }

            public CompositeStateBuilder setTransparencyState(RenderStateShard s) { return set("transparency", s); }

            public CompositeStateBuilder setDepthTestState(RenderStateShard s) { return set("depth_test", s); }

            public CompositeStateBuilder setCullState(RenderStateShard s) { return set("cull", s); }

            public CompositeStateBuilder setLightmapState(RenderStateShard s) { return set("lightmap", s); }

            public CompositeStateBuilder setOverlayState(RenderStateShard s) { return set("overlay", s); }

            public CompositeStateBuilder setLayeringState(RenderStateShard s) { return set("layering", s); }

            public CompositeStateBuilder setOutputState(RenderStateShard s) { return set("output", s); }

            public CompositeStateBuilder setTexturingState(RenderStateShard s) { return set("texturing", s); }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard s) { return set("write_mask", s); }

            /**
             * The map holds only the shards set on this builder, whereas the game's builder starts
             * each state at a default shard and always fills all of them.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(new LinkedHashMap<>(states), outline);
            }
        }
    }
}
