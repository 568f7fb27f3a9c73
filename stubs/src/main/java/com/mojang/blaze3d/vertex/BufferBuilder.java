// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package com.mojang.blaze3d.vertex;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

/** Collects vertex positions (the other elements are accepted and dropped) so a caller can count the geometry. */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final FloatArrayList positions = new FloatArrayList();

    public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    public int vertexCount() { return positions.size() / 3; }

    /** Returns null when no vertex was added. */
    public MeshData build() {
        return positions.isEmpty() ? null : new MeshData(mode, format, positions.toFloatArray());
    }

    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) throw new IllegalStateException("BufferBuilder was empty");
        return data;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        positions.add(x);
        positions.add(y);
        positions.add(z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }

    @Override
    public VertexConsumer setUv(float u, float v) { return this; }

    @Override
    public VertexConsumer setUv1(int u, int v) { return this; }

    @Override
    public VertexConsumer setUv2(int u, int v) { return this; }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) { return this; }
}
