// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** Shape constants and builders. */
public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {}

    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape empty() { return EMPTY; }

    /** A shape of one box in any coordinates (entity boxes are given in world coordinates). */
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return x1 == 0 && y1 == 0 && z1 == 0 && x2 == 1 && y2 == 1 && z2 == 1 ? BLOCK : new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
}
