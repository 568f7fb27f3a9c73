// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package com.mojang.blaze3d.vertex;

/** A GPU vertex buffer in the game; here it keeps the uploaded mesh and counts draws. */
public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private final Usage usage;
    private MeshData mesh;
    private int draws;
    private boolean closed;

    public VertexBuffer(Usage usage) { this.usage = usage; }

    public void bind() { bound = this; }

    public static void unbind() { bound = null; }

    public void upload(MeshData data) {
        if (closed) throw new IllegalStateException("VertexBuffer is closed");
        mesh = data;
    }

    public void draw() {
        if (bound != this) throw new IllegalStateException("VertexBuffer is not bound");
        draws++;
    }

    public MeshData mesh() { return mesh; }

    public int draws() { return draws; }

    public Usage usage() { return usage; }

    public boolean isInvalid() { return closed; }

    @Override
    public void close() {
        closed = true;
        mesh = null;
        if (bound == this) bound = null;
    }

    public enum Usage { STATIC, DYNAMIC }
}
