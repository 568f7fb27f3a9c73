package com.galroro.client;

import com.galroro.ability.skill.samael.SamaelLiquidTerrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Joins the liquid tops of one 16x16 tile into fewer quads. Whole-block patches, one per column in
 * the common case, go on a grid and are merged greedily into rectangles of exactly equal height;
 * partial patches (slabs, stairs, fluids) keep their own top.
 */
public final class SamaelLiquidMesh {
    private static final int TILE = 16;

    private SamaelLiquidMesh() {}

    /**
     * Top faces covering exactly the given patches, which all lie in the tile whose min corner is
     * (tileX, tileZ). The list is mutable, so the caller can add the side walls to it.
     */
    public static List<SamaelLiquidTerrain.Quad> mergeTops(int tileX, int tileZ, List<SamaelLiquidTerrain.Patch> tops) {
        List<SamaelLiquidTerrain.Quad> faces = new ArrayList<>();
        // NaN marks a cell with no whole-block patch; it equals no height, so it stops every merge.
        double[] heights = new double[TILE * TILE];
        Arrays.fill(heights, Double.NaN);
        for (SamaelLiquidTerrain.Patch patch : tops) {
            boolean whole = patch.maxX() - patch.minX() == 1.0D && patch.maxZ() - patch.minZ() == 1.0D
                    && patch.minX() == Math.floor(patch.minX()) && patch.minZ() == Math.floor(patch.minZ());
            if (whole) {
                heights[((int) patch.minZ() - tileZ) * TILE + (int) patch.minX() - tileX] = patch.height();
            } else {
                faces.add(patch.top());
            }
        }
        for (int z = 0; z < TILE; z++) {
            for (int x = 0; x < TILE; x++) {
                double height = heights[z * TILE + x];
                if (Double.isNaN(height)) continue;
                // Grow along x first, then add whole rows of that width while they all match.
                int width = 1;
                while (x + width < TILE && heights[z * TILE + x + width] == height) width++;
                int depth = 1;
                rows:
                while (z + depth < TILE) {
                    for (int i = 0; i < width; i++) {
                        if (heights[(z + depth) * TILE + x + i] != height) break rows;
                    }
                    depth++;
                }
                for (int row = z; row < z + depth; row++) {
                    Arrays.fill(heights, row * TILE + x, row * TILE + x + width, Double.NaN);
                }
                faces.add(new SamaelLiquidTerrain.Patch(tileX + x, tileZ + z, tileX + x + width, tileZ + z + depth,
                        height).top());
            }
        }
        return faces;
    }
}
