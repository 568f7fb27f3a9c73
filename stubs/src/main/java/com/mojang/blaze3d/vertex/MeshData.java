// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package com.mojang.blaze3d.vertex;

/** Finished vertices: mode, format and the x,y,z of each vertex. */
public record MeshData(VertexFormat.Mode mode, VertexFormat format, float[] positions) implements AutoCloseable {
    public int vertexCount() { return positions.length / 3; }

    @Override
    public void close() {}
}
