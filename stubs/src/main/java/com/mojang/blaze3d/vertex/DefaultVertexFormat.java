// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package com.mojang.blaze3d.vertex;

/**
 * Formats here hold only element names, with no types or sizes.
 */
public class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("Position"),
        POSITION_COLOR = new VertexFormat("Position", "Color"),
        POSITION_TEX = new VertexFormat("Position", "UV0"),
        POSITION_TEX_COLOR = new VertexFormat("Position", "UV0", "Color"),
        POSITION_COLOR_LIGHTMAP = new VertexFormat("Position", "Color", "UV2"),
        NEW_ENTITY = new VertexFormat("Position", "Color", "UV0", "UV1", "UV2", "Normal");
}
