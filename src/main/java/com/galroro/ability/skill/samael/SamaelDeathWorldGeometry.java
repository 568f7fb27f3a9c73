/*
 * Lays a polar grid over the ground around a stable origin and grows an uneven circular front
 * across it. The grid has one centre sample plus 48 rings of 192 sectors. Heights sampled at the
 * grid points feed vertex, which pulls each vertex inward to the front and interpolates its height
 * between rings. touches walks the grid cells near a box, splits each cell into two triangles and
 * clips them to the box's column. referenceHeight and referenceComplete read the four samples
 * around a point; referenceComplete treats every index below sampleCursor as seeded. touchesPatch
 * runs the same front test against flat patches from SamaelLiquidTerrain.
 */
package com.galroro.ability.skill.samael;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pure terrain-front mathematics over a polar grid of sampled heights around a stable origin.
 */
public final class SamaelDeathWorldGeometry {
    public static final int SECTORS = 192;
    public static final int RINGS = 48;
    /**
     * Index 0 is the centre and the rest are ring-major, so the largest index is 1 + 47*192 + 191
     * = 9216 and a heights array needs 9217 entries.
     */
    public static final int SAMPLE_COUNT = 1 + SECTORS * RINGS;
    /**
     * Lifts every rendered vertex and patch top by this amount above the sampled height.
     */
    public static final double SURFACE_OFFSET = 0.045D;
    private static final double TAU = Math.PI * 2.0D;

    public record Sample(int index, float height) {}

    private SamaelDeathWorldGeometry() {}

    /**
     * Ring 0 collapses to index 0 for any sector, and floorMod wraps out-of-range sectors; for
     * example, ring 1, sector -1 gives 1 + 0 + 191 = 192, and ring 2, sector 0 gives 193.
     */
    public static int index(int ring, int sector) {
        return ring == 0 ? 0 : 1 + (ring - 1) * SECTORS + Math.floorMod(sector, SECTORS);
    }

    public static double angle(int sector) {
        return TAU * Math.floorMod(sector, SECTORS) / SECTORS;
    }

    /**
     * Inverts index: sample 193 gives ring 2, sector 0, at radius fullRadius*2/48 along the +X
     * axis.
     */
    public static Vec3 samplePosition(Vec3 stableOrigin, double fullRadius, int sampleIndex) {
        if (sampleIndex == 0) return stableOrigin;
        int ring = 1 + (sampleIndex - 1) / SECTORS;
        int sector = (sampleIndex - 1) % SECTORS;
        double radius = fullRadius * ring / RINGS;
        double angle = angle(sector);
        return stableOrigin.add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }

    /**
     * The sine terms make the speed vary with angle, within about 0.82 to 1.18. At speed 1,
     * progress reaches 1 at 78% of the duration. The p(2-p) easing starts fast and slows down. For
     * example, with fullRadius 20, duration 100, age 39 and speed 1, progress is 0.5, which eases
     * to 0.75, so the radius is 1.4 + 18.6*0.75 = 15.35.
     */
    public static double frontRadius(double fullRadius, int durationTicks, double ageTicks, double angle) {
        double directionalSpeed = 1.0D
                + 0.100D * Math.sin(angle * 5.0D + 0.4D)
                + 0.055D * Math.sin(angle * 9.0D + 1.6D)
                + 0.025D * Math.sin(angle * 13.0D);
        double progress = Math.clamp((ageTicks / Math.max(1.0D, durationTicks * 0.78D)) * directionalSpeed,
                0.0D, 1.0D);
        double initial = Math.min(fullRadius, 1.4D);
        return initial + (fullRadius - initial) * progress * (2.0D - progress);
    }

    /**
     * Highest finite height among the four samples bracketing the requested coordinate, or NaN when
     * none of them is finite.
     */
    public static double referenceHeight(Vec3 origin, double fullRadius, float[] heights, double x, double z) {
        double dx = x - origin.x;
        double dz = z - origin.z;
        // Points beyond fullRadius clamp to the outer ring, and capping upperRing at RINGS keeps
        // every index inside the array.
        double requestedRing = Math.clamp(Math.hypot(dx, dz) / fullRadius * RINGS, 0.0D, RINGS);
        int lowerRing = (int) Math.floor(requestedRing);
        int upperRing = Math.min(RINGS, lowerRing + 1);
        // atan2 can be negative, so this sector can be negative; index wraps it. The sectors
        // centerSector and centerSector+1 bracket the point's angle.
        int centerSector = (int) Math.floor(Math.atan2(dz, dx) / TAU * SECTORS);
        double height = Double.NEGATIVE_INFINITY;
        for (int ring : new int[] {lowerRing, upperRing}) {
            for (int offset = 0; offset < 2; offset++) {
                float sampled = heights[index(ring, centerSector + offset)];
                if (Float.isFinite(sampled)) height = Math.max(height, sampled);
            }
        }
        return Double.isFinite(height) ? height : Double.NaN;
    }

    /** True when every ring and sector sample around the requested coordinate has been seeded. */
    public static boolean referenceComplete(
            Vec3 origin, double fullRadius, int sampleCursor, double x, double z) {
        double ring = Math.clamp(Math.hypot(x - origin.x, z - origin.z) / fullRadius * RINGS, 0.0D, RINGS);
        int lowerRing = (int) Math.floor(ring);
        int upperRing = Math.min(RINGS, lowerRing + 1);
        int sector = (int) Math.floor(Math.atan2(z - origin.z, x - origin.x) / TAU * SECTORS);
        // Uses the same four-sample bracket as referenceHeight; when lowerRing is 0, both of its
        // lookups reduce to the centre index 0.
        return index(lowerRing, sector) < sampleCursor && index(lowerRing, sector + 1) < sampleCursor
                && index(upperRing, sector) < sampleCursor && index(upperRing, sector + 1) < sampleCursor;
    }

    public static boolean insideFront(
            Vec3 stableOrigin, double fullRadius, int durationTicks, double ageTicks, double x, double z) {
        double dx = x - stableOrigin.x;
        double dz = z - stableOrigin.z;
        // The 0.08 margin means a point counts as inside only when the front has passed it by at
        // least that much.
        return Math.hypot(dx, dz) + 0.08D
                <= frontRadius(fullRadius, durationTicks, ageTicks, Math.atan2(dz, dx));
    }

    /** True when the growing front covers some point of the patch surface inside the box. */
    public static boolean touchesPatch(
            Vec3 origin,
            double fullRadius,
            int durationTicks,
            double ageTicks,
            SamaelLiquidTerrain.Patch patch,
            AABB renderedBox) {
        double patchSurface = patch.height() + SURFACE_OFFSET;
        // Rejects the box when its vertical range misses the patch surface (with a 1e-5 tolerance)
        // or when it does not overlap the patch horizontally. The comparisons are strict, so boxes
        // that only share an edge are rejected.
        if (renderedBox.minY > patchSurface + 1.0E-5D || renderedBox.maxY < patchSurface - 1.0E-5D
                || renderedBox.maxX <= patch.minX() || renderedBox.minX >= patch.maxX()
                || renderedBox.maxZ <= patch.minZ() || renderedBox.minZ >= patch.maxZ()) {
            return false;
        }
        double left = Math.max(patch.minX(), renderedBox.minX);
        double right = Math.min(patch.maxX(), renderedBox.maxX);
        double north = Math.max(patch.minZ(), renderedBox.minZ);
        double south = Math.min(patch.maxZ(), renderedBox.maxZ);
        // Test a grid of points across the intersection area, not only its corners.
        double[] xs = {left, (left + right) * 0.5D, right, Math.clamp(origin.x, left, right)};
        double[] zs = {north, (north + south) * 0.5D, south, Math.clamp(origin.z, north, south)};
        // This tests 16 points, including the clamped origin coordinate pair, which is the
        // rectangle's point nearest the origin; the first point found inside the front returns
        // true.
        for (double x : xs) {
            for (double z : zs) {
                if (insideFront(origin, fullRadius, durationTicks, ageTicks, x, z)) return true;
            }
        }
        return false;
    }

    /**
     * The vertex radius is cut back to the front, and its height is interpolated along the same
     * sector at that cut radius. For example, with fullRadius 48, ring 10 and front 7.5, the
     * radius is 7.5, which blends rings 7 and 8 half and half.
     */
    public static Vec3 vertex(
            Vec3 stableOrigin, double fullRadius, float[] heights, int ring, int sector, double front) {
        if (ring == 0) {
            return new Vec3(stableOrigin.x, heights[0] + SURFACE_OFFSET, stableOrigin.z);
        }
        double radius = Math.min(fullRadius * ring / RINGS, front);
        double sampledRing = Math.clamp(radius / fullRadius * RINGS, 0.0D, RINGS);
        int lower = (int) Math.floor(sampledRing);
        int upper = Math.min(RINGS, lower + 1);
        double weight = sampledRing - lower;
        float lowerY = heights[index(lower, sector)];
        float upperY = heights[index(upper, sector)];
        // When the weight is effectively zero the upper sample is skipped, so a NaN upper height
        // cannot poison an exact hit on the lower ring (NaN*0 is NaN).
        double y = weight < 1.0E-8D ? lowerY : lowerY + (upperY - lowerY) * weight;
        double angle = angle(sector);
        return new Vec3(
                stableOrigin.x + Math.cos(angle) * radius,
                y + SURFACE_OFFSET,
                stableOrigin.z + Math.sin(angle) * radius);
    }

    /**
     * Rejects a triangle if any height is non-finite or if it spans more than 3 blocks vertically,
     * so such triangles never count as touching.
     */
    public static boolean continuous(Vec3 a, Vec3 b, Vec3 c) {
        return Double.isFinite(a.y) && Double.isFinite(b.y) && Double.isFinite(c.y)
                && Math.max(a.y, Math.max(b.y, c.y)) - Math.min(a.y, Math.min(b.y, c.y)) <= 3.0D;
    }

    /**
     * Twice the XZ triangle area. When the front clips inner and outer vertices to the same
     * radius, the cell collapses to zero area and is rejected here.
     */
    public static boolean hasArea(Vec3 a, Vec3 b, Vec3 c) {
        return Math.abs((b.x - a.x) * (c.z - a.z) - (b.z - a.z) * (c.x - a.x))
                > 1.0E-8D;
    }

    /** Tests a continuous liquid triangle against a render box by clipping it to that column. */
    public static boolean touches(
            Vec3 origin, double fullRadius, int durationTicks, double ageTicks, float[] heights, AABB box) {
        double boxX = (box.minX + box.maxX) * 0.5D - origin.x;
        double boxZ = (box.minZ + box.maxZ) * 0.5D - origin.z;
        double distance = Math.hypot(boxX, boxZ);
        double horizontalRadius = Math.hypot(box.maxX - box.minX, box.maxZ - box.minZ) * 0.5D;
        // Bounds the box by a circle (centre distance and half-diagonal) and skips it when that
        // circle lies wholly beyond the grid.
        if (distance - horizontalRadius > fullRadius) return false;
        // Ring range covering the circle's radial span, plus one ring outward; it starts at 1
        // because each cell also reads ring-1.
        int firstRing = Math.max(1, (int) Math.floor((distance - horizontalRadius) / fullRadius * RINGS));
        int lastRing = Math.min(RINGS,
                (int) Math.ceil((distance + horizontalRadius) / fullRadius * RINGS) + 1);
        int centerSector = (int) Math.floor(Math.atan2(boxZ, boxX) / TAU * SECTORS);
        // Half of the angle the circle subtends, in sectors, plus one; when the origin is inside
        // the circle, the whole turn is scanned (at most SECTORS sectors).
        int halfArc = distance <= horizontalRadius ? SECTORS / 2
                : Math.min(SECTORS / 2, (int) Math.ceil(Math.asin(horizontalRadius / distance) / TAU * SECTORS) + 1);
        int sectors = Math.min(SECTORS, halfArc * 2 + 1);
        for (int offset = 0; offset < sectors; offset++) {
            int sector = centerSector - halfArc + offset;
            // Each cell side pulls its vertices in to the front measured at that side's own angle.
            double innerFront = frontRadius(fullRadius, durationTicks, ageTicks, angle(sector));
            double outerFront = frontRadius(fullRadius, durationTicks, ageTicks, angle(sector + 1));
            for (int ring = firstRing; ring <= lastRing; ring++) {
                // Once a cell's inner ring lies at or beyond both side fronts, every farther ring
                // lies beyond them too, so the scan stops.
                if (fullRadius * (ring - 1) / RINGS >= Math.max(innerFront, outerFront)) break;
                Vec3 innerA = vertex(origin, fullRadius, heights, ring - 1, sector, innerFront);
                Vec3 outerA = vertex(origin, fullRadius, heights, ring, sector, innerFront);
                Vec3 outerB = vertex(origin, fullRadius, heights, ring, sector + 1, outerFront);
                Vec3 innerB = vertex(origin, fullRadius, heights, ring - 1, sector + 1, outerFront);
                // The quad is split along the innerA–outerB diagonal.
                if (intersects(innerA, outerA, outerB, box) || intersects(innerA, outerB, innerB, box)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clips the triangle against the box's four vertical sides, then compares the remaining
     * polygon's height range with the box, using the same -0.08/+0.16 margins as Patch.bounds.
     */
    private static boolean intersects(Vec3 a, Vec3 b, Vec3 c, AABB box) {
        if (!continuous(a, b, c) || !hasArea(a, b, c)) return false;
        List<Vec3> polygon = new ArrayList<>(List.of(a, b, c));
        polygon = clip(polygon, true, box.minX, true);
        polygon = clip(polygon, true, box.maxX, false);
        polygon = clip(polygon, false, box.minZ, true);
        polygon = clip(polygon, false, box.maxZ, false);
        if (polygon.isEmpty()) return false;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (Vec3 point : polygon) {
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }
        return box.maxY >= minY - 0.08D
                && box.minY <= maxY + 0.16D;
    }

    /**
     * One clipping pass against an axis-aligned line. Where an edge crosses the line, the crossing
     * point is interpolated at t = prev/(prev-cur); for example, prev -0.5 and cur 1.5 give t =
     * 0.25. An empty input is returned unchanged.
     */
    private static List<Vec3> clip(List<Vec3> input, boolean useX, double position, boolean keepGreater) {
        if (input.isEmpty()) return input;
        List<Vec3> output = new ArrayList<>(input.size() + 1);
        Vec3 previous = input.getLast();
        double previousValue = useX ? previous.x - position : previous.z - position;
        boolean previousInside = keepGreater ? previousValue >= 0.0D : previousValue <= 0.0D;
        for (Vec3 current : input) {
            double currentValue = useX ? current.x - position : current.z - position;
            boolean currentInside = keepGreater ? currentValue >= 0.0D : currentValue <= 0.0D;
            if (currentInside != previousInside) {
                output.add(previous.lerp(current, previousValue / (previousValue - currentValue)));
            }
            if (currentInside) output.add(current);
            previous = current;
            previousValue = currentValue;
            previousInside = currentInside;
        }
        return output;
    }
}
