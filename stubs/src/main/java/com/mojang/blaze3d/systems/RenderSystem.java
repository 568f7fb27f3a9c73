// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

/** GL state in the game; here only the blend flag and the model-view matrix are kept. */
public final class RenderSystem {
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static boolean blend;

    private RenderSystem() {}

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    public static boolean isBlendEnabled() { return blend; }

    public static void defaultBlendFunc() {}

    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
}
