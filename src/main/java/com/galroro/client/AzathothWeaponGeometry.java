/*
 * Fits a segment and radius to a flat sword from the positions of its opaque pixels. Power
 * iteration finds their principal direction, which is turned to point up in y. The extreme
 * projections along it give the hilt and the tip, both moved to the middle depth. The returned
 * axis starts 38% of the way from hilt to tip, and its radius covers every pixel on the tip side
 * of that point.
 */
package com.galroro.client;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class AzathothWeaponGeometry {
    private AzathothWeaponGeometry() {}

    public record Axis(Vec3 start, Vec3 end, double radius) {}

    public static Axis swordBlade(List<Vec3> opaquePixels) {
        return swordBlade(opaquePixels, .46875, .53125);
    }

    public static Axis swordBlade(List<Vec3> opaquePixels, double depthFront, double depthBack) {
        double midDepth = (depthFront + depthBack) / 2.0;
        // With no pixels, returns a fixed diagonal blade.
        if (opaquePixels.isEmpty())
            return new Axis(new Vec3(.4, .4, midDepth), new Vec3(.96, .96, midDepth), .16);

        var center = Vec3.ZERO;
        for (var point : opaquePixels)
            center = center.add(point);
        center = center.scale(1.0 / opaquePixels.size());
        // Power iteration towards the principal direction of the opaque pixels.
        var direction = new Vec3(.731, 1.0, .219).normalize();
        // Twenty-four passes multiply the direction by the pixels' covariance; the pass stops
        // early when the sum vanishes.
        for (int iteration = 0; iteration < 24; ++iteration) {
            var sum = Vec3.ZERO;
            for (var point : opaquePixels) {
                var relative = point.subtract(center);
                sum = sum.add(relative.scale(relative.dot(direction)));
            }
            if (sum.lengthSqr() < 1.0e-12)
                break;
            direction = sum.normalize();
        }
        // Makes the tip the upper end.
        if (direction.y < 0.0)
            direction = direction.scale(-1.0);

        double minimum = Double.POSITIVE_INFINITY, maximum = Double.NEGATIVE_INFINITY;
        for (var point : opaquePixels) {
            double value = point.subtract(center).dot(direction);
            minimum = Math.min(minimum, value);
            maximum = Math.max(maximum, value);
        }

        var hilt = center.add(direction.scale(minimum));
        var tip = center.add(direction.scale(maximum));
        hilt = new Vec3(hilt.x, hilt.y, midDepth);
        tip = new Vec3(tip.x, tip.y, midDepth);

        var mid = hilt.lerp(tip, 0.38);
        // Thickness floor: depths 0.46875 and 0.53125 give a half-depth of 0.03125, so 0.07
        // applies.
        double radius = Math.max(.07, (depthBack - depthFront) / 2.0);
        for (var point : opaquePixels) {
            var relative = point.subtract(mid);
            double along = relative.dot(direction);
            if (along < 0.0)
                continue;
            radius = Math.max(radius, relative.subtract(direction.scale(along)).length());
        }
        // Adds 0.04 so that the coil clears the blade edge.
        return new Axis(mid, tip, radius + .04);
    }
}
