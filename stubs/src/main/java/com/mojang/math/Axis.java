// Stand-in for Minecraft 1.21.1 (math): written from galroro's call sites.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: gives the quaternion turning by an angle about it. */
@FunctionalInterface
public interface Axis {
    Axis XN = r -> new Quaternionf().rotationX(-r), XP = r -> new Quaternionf().rotationX(r),
        YN = r -> new Quaternionf().rotationY(-r), YP = r -> new Quaternionf().rotationY(r),
        ZN = r -> new Quaternionf().rotationZ(-r), ZP = r -> new Quaternionf().rotationZ(r);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
