// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A square border around a centre; positions outside it are off limits. */
public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
    /**
     * Bounds are not clamped here; Minecraft clamps each to ±29999984 by default, which matters
     * once the centre moves.
     */
    public double getMinX() { return centerX - size / 2; }
    public double getMaxX() { return centerX + size / 2; }
    public double getMinZ() { return centerZ - size / 2; }
    public double getMaxZ() { return centerZ + size / 2; }

    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public void setSize(double size) { this.size = size; }

    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public boolean isWithinBounds(BlockPos p) { return p.getX() + 1 > getMinX() && p.getX() < getMaxX() && p.getZ() + 1 > getMinZ() && p.getZ() < getMaxZ(); }
    public boolean isWithinBounds(Vec3 v) { return isWithinBounds(v.x, v.z); }
    public boolean isWithinBounds(AABB b) { return b.maxX > getMinX() && b.minX < getMaxX() && b.maxZ > getMinZ() && b.minZ < getMaxZ(); }
}
