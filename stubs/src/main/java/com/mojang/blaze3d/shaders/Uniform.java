// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package com.mojang.blaze3d.shaders;

/** A named shader uniform; the last values set are kept. */
public class Uniform {
    private final String name;
    private float[] values = new float[0];

    public Uniform(String name) { this.name = name; }

    public String getName() { return name; }

    public void set(float x) { values = new float[] {x}; }

    public void set(float x, float y) { values = new float[] {x, y}; }

    public void set(float x, float y, float z) { values = new float[] {x, y, z}; }

    public float[] values() { return values.clone(); }
}
