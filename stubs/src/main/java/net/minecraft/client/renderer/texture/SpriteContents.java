// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package net.minecraft.client.renderer.texture;

import java.util.stream.IntStream;
import net.minecraft.resources.ResourceLocation;

/** The pixels of a sprite: one ARGB array (width x height, row by row) per animation frame. */
public class SpriteContents {
    private final ResourceLocation name;
    private final int width, height;
    private final int[][] frames;

    public SpriteContents(ResourceLocation name, int width, int height, int[]... frames) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.frames = frames;
    }

    public ResourceLocation name() { return name; }

    public int width() { return width; }

    public int height() { return height; }

    /** The frame indices of an animated sprite; empty for a still one. */
    public IntStream getUniqueFrames() { return frames.length > 1 ? IntStream.range(0, frames.length) : IntStream.empty(); }

    public boolean isTransparent(int frame, int x, int y) {
        return (frames[frames.length > 1 ? frame : 0][y * width + x] >>> 24) == 0;
    }
}
