// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.joml.Matrix4f;

/** A shader program; no shader file is read, uniforms are made on first use and keep their values. */
public class ShaderInstance implements AutoCloseable {
    private final ResourceLocation name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private int applies;

    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) {
        this.name = name;
        this.format = format;
    }

    public String getName() { return name.toString(); }

    public VertexFormat getVertexFormat() { return format; }

    /**
     * An unknown name makes a new uniform here; the game returns null for a uniform its shader
     * file does not define.
     */
    public Uniform getUniform(String name) { return uniforms.computeIfAbsent(name, Uniform::new); }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        getUniform("ScreenSize").set(window.getWidth(), window.getHeight());
    }

    public void apply() { applies++; }

    public void clear() {}

    public int applies() { return applies; }

    @Override
    public void close() {}
}
