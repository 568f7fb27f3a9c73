// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** An axis-aligned box; the constructor orders each pair of bounds. */
public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos p) { this(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1); }
    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public static AABB ofSize(Vec3 c, double w, double h, double d) { return new AABB(c.x - w / 2, c.y - h / 2, c.z - d / 2, c.x + w / 2, c.y + h / 2, c.z + d / 2); }

    public AABB move(double dx, double dy, double dz) { return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }
    public AABB move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }
    public AABB inflate(double dx, double dy, double dz) { return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB inflate(double d) { return inflate(d, d, d); }
    public AABB deflate(double d) { return inflate(-d); }

    /** Stretched in the direction of the vector (the far side moves, the near side stays). */
    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
                dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
    }
    public AABB expandTowards(Vec3 v) { return expandTowards(v.x, v.y, v.z); }

    public AABB minmax(AABB o) { return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ), Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ)); }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }
    public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
    public boolean contains(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }
    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }

    public double getXsize() { return maxX - minX; }
    public double getYsize() { return maxY - minY; }
    public double getZsize() { return maxZ - minZ; }
    public double getSize() { return (getXsize() + getYsize() + getZsize()) / 3.0; }
    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }
    public Vec3 getBottomCenter() { return new Vec3((minX + maxX) / 2, minY, (minZ + maxZ) / 2); }

    /** Where the segment from..to first enters this box, if it does (a start inside gives no hit). */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        // A segment ending exactly on a face counts here: (-1,0.5,0.5) to (0,0.5,0.5) against the
        // unit box gives t = 1 and a hit at (0,0.5,0.5), whereas Minecraft's clip needs t below 1
        // and returns empty.
        double t = enterFraction(from, to);
        return t < 0 ? Optional.empty() : Optional.of(from.lerp(to, t));
    }

    /** The face the segment from..to enters this box through, or null if it does not enter. */
    public Direction clipFace(Vec3 from, Vec3 to) {
        if (enterFraction(from, to) < 0) return null;
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double best = -1; Direction face = null;
        double[][] planes = {{minX, maxX}, {minY, maxY}, {minZ, maxZ}};
        double[] start = {from.x, from.y, from.z};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        for (int a = 0; a < 3; a++) {
            if (d[a] == 0) continue;
            double t = ((d[a] > 0 ? planes[a][0] : planes[a][1]) - start[a]) / d[a];
            if (t > best) { best = t; face = d[a] > 0 ? faces[a][0] : faces[a][1]; }
        }
        return face;
    }

    /** Slab test: the fraction along from..to where the segment enters, or -1. */
    private double enterFraction(Vec3 from, Vec3 to) {
        double tMin = 0, tMax = 1;
        double[] s = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        boolean entered = false;
        for (int a = 0; a < 3; a++) {
            if (Math.abs(d[a]) < 1.0E-12) { if (s[a] < lo[a] || s[a] > hi[a]) return -1; continue; }
            double t1 = (lo[a] - s[a]) / d[a], t2 = (hi[a] - s[a]) / d[a];
            double near = Math.min(t1, t2), far = Math.max(t1, t2);
            if (near > tMin) { tMin = near; entered = true; }
            tMax = Math.min(tMax, far);
            if (tMin > tMax) return -1;
        }
        return entered ? tMin : -1;
    }

    /**
     * Compares with ==, so 0.0 and -0.0 bounds match here, unlike Minecraft, which uses
     * Double.compare.
     */
    @Override public boolean equals(Object o) { return this == o || o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ; }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
