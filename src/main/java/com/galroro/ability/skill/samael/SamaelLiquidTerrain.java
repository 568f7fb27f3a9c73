/*
 * Turns one block column near a reference height into flat rectangular liquid patches, then into
 * quads. sample reads blocks from 1.25 above the reference down to about 3 below, gathering
 * collision and fluid boxes; a lone full block takes a shortcut. project cuts the column's unit
 * square along every box edge and gives each cell the highest box top within range. It then merges
 * equal-height neighbours. faces emits each patch's top plus side walls toward adjacent patches,
 * from the same column or from neighbouring ones, that are lower by up to 3 blocks.
 */
package com.galroro.ability.skill.samael;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Deterministic conversion from voxel columns to axis-aligned liquid patches.
 */
public final class SamaelLiquidTerrain {
    /**
     * Keeps the scan just below the build limit, sets the smallest drop that gets a wall, and sets
     * how far outside an edge a neighbour is probed.
     */
    private static final double EPS = 0.001D;

    public record Patch(double minX, double minZ, double maxX, double maxZ, double height) {
        /**
         * Half-open bounds, so a point on a shared edge belongs to exactly one of two abutting
         * patches.
         */
        public boolean contains(double x, double z) {
            return x >= minX && x < maxX && z >= minZ && z < maxZ;
        }

        public AABB bounds() {
            double y = height + SamaelDeathWorldGeometry.SURFACE_OFFSET;
            return new AABB(minX, y - 0.08D, minZ, maxX, y + 0.16D, maxZ);
        }

        public Quad top() {
            double y = height + SamaelDeathWorldGeometry.SURFACE_OFFSET;
            return new Quad(new Vec3(minX, y, minZ), new Vec3(maxX, y, minZ),
                    new Vec3(maxX, y, maxZ), new Vec3(minX, y, maxZ));
        }
    }

    public record Quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {}

    private SamaelLiquidTerrain() {}

    /** Samples only a loaded chunk column; an unknown reference height yields no patches. */
    public static List<Patch> sample(Level level, int x, int z, double referenceHeight) {
        // x >> 4 is the chunk coordinate (floor division by 16, negatives included). An unloaded
        // chunk or an unknown height yields no patches.
        if (!Double.isFinite(referenceHeight) || !level.hasChunk(x >> 4, z >> 4)) return List.of();
        double top = Math.min(level.getMaxBuildHeight() - EPS, referenceHeight + 1.25D);
        double bottom = Math.max(level.getMinBuildHeight(), referenceHeight - 3.0D);
        List<AABB> solids = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan runs one block below floor(bottom), so a block whose top face sits at bottom
        // can still support a patch.
        for (int y = (int) Math.floor(top); y >= (int) Math.floor(bottom) - 1; y--) {
            cursor.set(x, y, z);
            BlockState state = level.getBlockState(cursor);
            VoxelShape shape = state.getCollisionShape(level, cursor, CollisionContext.empty());
            FluidState fluid = state.getFluidState();
            // Shortcut: if the first block that adds any box is a full cube without fluid and its
            // top lies in range, the whole column is a single patch on that top.
            if (solids.isEmpty() && shape == Shapes.block() && fluid.isEmpty()
                    && y + 1 <= top && y + 1 >= bottom) {
                return List.of(new Patch(x, z, x + 1.0D, z + 1.0D, y + 1.0D));
            }
            for (AABB box : shape.toAabbs()) solids.add(box.move(x, y, z));
            // Fluid counts as a box up to the fluid's height within that block.
            if (!fluid.isEmpty()) solids.add(new AABB(x, y, z, x + 1, y + fluid.getHeight(level, cursor), z + 1));
            // Stop underneath the first full block; anything deeper is not sampled.
            if (shape == Shapes.block()) break;
        }
        return project(x, z, top, bottom, solids);
    }

    /** Projects a column's boxes onto flat patches between the given top and bottom heights. */
    public static List<Patch> project(int x, int z, double top, double bottom, List<AABB> solids) {
        // Box edges are clamped to the unit square; the sets sort them and drop duplicates.
        TreeSet<Double> xEdges = new TreeSet<>(List.of((double) x, x + 1.0D));
        TreeSet<Double> zEdges = new TreeSet<>(List.of((double) z, z + 1.0D));
        for (AABB box : solids) {
            xEdges.add(Math.clamp(box.minX, x, x + 1.0D));
            xEdges.add(Math.clamp(box.maxX, x, x + 1.0D));
            zEdges.add(Math.clamp(box.minZ, z, z + 1.0D));
            zEdges.add(Math.clamp(box.maxZ, z, z + 1.0D));
        }
        ArrayList<Double> xs = new ArrayList<>(xEdges);
        ArrayList<Double> zs = new ArrayList<>(zEdges);
        List<Patch> cells = new ArrayList<>();
        for (int zi = 0; zi < zs.size() - 1; zi++) {
            for (int xi = 0; xi < xs.size() - 1; xi++) {
                // Each cell lies between consecutive edges, so its centre is inside a box exactly
                // when the whole cell is.
                double cx = (xs.get(xi) + xs.get(xi + 1)) * 0.5D;
                double cz = (zs.get(zi) + zs.get(zi + 1)) * 0.5D;
                double support = Double.NEGATIVE_INFINITY;
                boolean blocked = false;
                for (AABB box : solids) {
                    if (cx < box.minX || cx >= box.maxX || cz < box.minZ || cz >= box.maxZ) continue;
                    // A box crossing the top height covers the cell, so no patch is made there.
                    if (box.minY < top && box.maxY > top) {
                        blocked = true;
                        break;
                    }
                    // Support is the highest box top between bottom and top.
                    if (box.maxY <= top && box.maxY >= bottom) support = Math.max(support, box.maxY);
                }
                if (!blocked && Double.isFinite(support)) {
                    cells.add(new Patch(xs.get(xi), zs.get(zi), xs.get(xi + 1), zs.get(zi + 1), support));
                }
            }
        }
        // Adjacent same-height cells are merged into larger rectangles.
        boolean merged;
        // Each pass merges at most one pair and then restarts. Only cells sharing a full edge
        // merge, so every result stays a rectangle.
        do {
            merged = false;
            for (int i = 0; i < cells.size() && !merged; i++) {
                for (int j = i + 1; j < cells.size(); j++) {
                    Patch a = cells.get(i);
                    Patch b = cells.get(j);
                    if (a.height != b.height) continue;
                    boolean sameXStrip = a.minZ == b.minZ && a.maxZ == b.maxZ
                            && (a.maxX == b.minX || b.maxX == a.minX);
                    boolean sameZStrip = a.minX == b.minX && a.maxX == b.maxX
                            && (a.maxZ == b.minZ || b.maxZ == a.minZ);
                    if (sameXStrip || sameZStrip) {
                        cells.set(i, new Patch(Math.min(a.minX, b.minX), Math.min(a.minZ, b.minZ),
                                Math.max(a.maxX, b.maxX), Math.max(a.maxZ, b.maxZ), a.height));
                        cells.remove(j);
                        merged = true;
                        break;
                    }
                }
            }
        } while (merged);
        return List.copyOf(cells);
    }

    /** Top faces plus side walls down to lower neighbouring patches. */
    public static List<Quad> faces(List<Patch> ownPatches, List<Patch> neighbours) {
        List<Quad> result = new ArrayList<>();
        // The column's own patches are included, so walls also form between patches of the same
        // column.
        List<Patch> visibleNeighbours = new ArrayList<>(ownPatches);
        visibleNeighbours.addAll(neighbours);
        for (Patch patch : ownPatches) {
            result.add(patch.top());
            edge(result, patch, visibleNeighbours, true, patch.minX, patch.minZ, patch.maxZ, -1);
            edge(result, patch, visibleNeighbours, true, patch.maxX, patch.minZ, patch.maxZ, 1);
            edge(result, patch, visibleNeighbours, false, patch.minZ, patch.minX, patch.maxX, -1);
            edge(result, patch, visibleNeighbours, false, patch.maxZ, patch.minX, patch.maxX, 1);
        }
        return List.copyOf(result);
    }

    private static void edge(List<Quad> result, Patch patch, List<Patch> neighbours,
            boolean fixedX, double fixedValue, double start, double end, int outward) {
        // The side is cut at every neighbour edge that falls inside it, so each segment faces at
        // most one neighbour; each segment is probed EPS outward at its midpoint.
        TreeSet<Double> cuts = new TreeSet<>(List.of(start, end));
        for (Patch other : neighbours) {
            double a = fixedX ? other.minZ : other.minX;
            double b = fixedX ? other.maxZ : other.maxX;
            if (a > start && a < end) cuts.add(a);
            if (b > start && b < end) cuts.add(b);
        }
        ArrayList<Double> points = new ArrayList<>(cuts);
        for (int i = 0; i < points.size() - 1; i++) {
            double a = points.get(i);
            double b = points.get(i + 1);
            double midpoint = (a + b) * 0.5D;
            double sampleX = fixedX ? fixedValue + outward * EPS : midpoint;
            double sampleZ = fixedX ? midpoint : fixedValue + outward * EPS;
            double neighbourHeight = Double.NaN;
            // The first containing patch wins.
            for (Patch other : neighbours) {
                if (other.contains(sampleX, sampleZ)) {
                    neighbourHeight = other.height;
                    break;
                }
            }
            if (!Double.isFinite(neighbourHeight)) continue;
            double drop = patch.height - neighbourHeight;
            // A wall is built only for a drop above EPS and up to 3 blocks. For example, a patch
            // at 65 beside one at 64.5 gets a wall from 65.045 down to 64.545.
            if (drop <= EPS || drop > 3.0D) continue;
            double topY = patch.height + SamaelDeathWorldGeometry.SURFACE_OFFSET;
            double bottomY = neighbourHeight + SamaelDeathWorldGeometry.SURFACE_OFFSET;
            // The wall sits 0.003 outside the patch edge, on the X or the Z axis.
            double wallCoordinate = fixedValue + outward * 0.003D;
            result.add(fixedX
                    ? new Quad(new Vec3(wallCoordinate, topY, a), new Vec3(wallCoordinate, topY, b),
                            new Vec3(wallCoordinate, bottomY, b), new Vec3(wallCoordinate, bottomY, a))
                    : new Quad(new Vec3(a, topY, wallCoordinate), new Vec3(b, topY, wallCoordinate),
                            new Vec3(b, bottomY, wallCoordinate), new Vec3(a, bottomY, wallCoordinate)));
        }
    }
}
