/*
 * Draws a square texture, centred horizontally and resting on the bottom edge of the GUI, for two
 * seconds after trigger. It fades in over the first half second and fades out over the last.
 * trigger stores System.nanoTime in a shared volatile field, and render runs each GUI frame and
 * compares the current time against that field. Long.MIN_VALUE in the field means idle. render
 * sets the field back to idle when the duration has passed or when there is no player or level.
 */
package com.galroro.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class WisdomCrystalEasterEggOverlay {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("galroro",
            "textures/gui/wisdom_crystal_easter_egg.png");
    private static final long DURATION_NANOS = 2_000_000_000L;
    private static final long FADE_NANOS = 500_000_000L;
    private static final float DISPLAY_SCALE = 0.65F;
    private static final int TEXTURE_SIZE = 512;

    /**
     * The field is volatile so that a start time written by trigger is seen by the thread calling
     * render.
     */
    private static volatile long startedAtNanos = Long.MIN_VALUE;

    private WisdomCrystalEasterEggOverlay() {
    }

    public static void trigger() {
        startedAtNanos = System.nanoTime();
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        // The start time is read once into a local so that a trigger arriving during this frame
        // cannot change the value partway through.
        long started = startedAtNanos;
        if (started == Long.MIN_VALUE) {
            return;
        }

        if (Minecraft.getInstance().player == null || Minecraft.getInstance().level == null) {
            startedAtNanos = Long.MIN_VALUE;
            return;
        }

        long elapsed = System.nanoTime() - started;
        if (elapsed >= DURATION_NANOS) {
            startedAtNanos = Long.MIN_VALUE;
            return;
        }

        float alpha = alphaAt(elapsed);
        if (alpha <= 0.0F) {
            return;
        }

        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Example: on a 480×270 GUI, the size is round(270 × 0.65) = 176, x is (480 − 176) / 2 =
        // 152 and y is 270 − 176 = 94, so the image touches the bottom edge.
        int size = Math.max(1, Math.round(Math.min(width, height) * DISPLAY_SCALE));
        int x = (width - size) / 2;
        int y = Math.max(0, height - size);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
        graphics.blit(TEXTURE, x, y, size, size, 0.0F, 0.0F, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE,
                TEXTURE_SIZE);
        // Resetting the colour and blend state keeps the alpha from tinting later GUI drawing.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /**
     * Example: at 250 ms the fade-in input is 0.5, giving alpha 0.5. At 1.75 s the fade-out input
     * is (2.0 − 1.75) / 0.5 = 0.5, also giving alpha 0.5.
     */
    private static float alphaAt(long elapsedNanos) {
        if (elapsedNanos < FADE_NANOS) {
            return smoothStep(elapsedNanos / (float) FADE_NANOS);
        }
        if (elapsedNanos > DURATION_NANOS - FADE_NANOS) {
            return smoothStep((DURATION_NANOS - elapsedNanos) / (float) FADE_NANOS);
        }
        return 1.0F;
    }

    private static float smoothStep(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }
}
