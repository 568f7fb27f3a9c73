// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** A block position. Equal by coordinates, whether mutable or not. */
public class BlockPos implements Comparable<BlockPos> {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    protected int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public static BlockPos containing(double x, double y, double z) { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public static BlockPos containing(Vec3 v) { return containing(v.x, v.y, v.z); }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public BlockPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos offset(BlockPos o) { return offset(o.x, o.y, o.z); }
    public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }
    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos above() { return offset(0, 1, 0); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    public BlockPos below() { return offset(0, -1, 0); }
    public BlockPos below(int n) { return offset(0, -n, 0); }
    public BlockPos north() { return offset(0, 0, -1); }
    public BlockPos south() { return offset(0, 0, 1); }
    public BlockPos west() { return offset(-1, 0, 0); }
    public BlockPos east() { return offset(1, 0, 0); }

    public Vec3 getCenter() { return Vec3.atCenterOf(this); }

    public double distSqr(BlockPos o) { double dx = x - o.x, dy = y - o.y, dz = z - o.z; return dx * dx + dy * dy + dz * dz; }

    public BlockPos immutable() { return this; }
    public MutableBlockPos mutable() { return new MutableBlockPos(x, y, z); }

    @Override public boolean equals(Object o) { return this == o || o instanceof BlockPos p && x == p.x && y == p.y && z == p.z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(BlockPos o) { return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x); }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    /** A position that can be moved in place; use {@link #immutable()} before keeping it. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        public MutableBlockPos set(BlockPos p) { return set(p.getX(), p.getY(), p.getZ()); }
        public MutableBlockPos move(Direction d) { return set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ()); }
        public MutableBlockPos setY(int y) { this.y = y; return this; }

        @Override public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
        @Override public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
