/*
 * Computes cross-sections of a helix wound around a segment, so that a square tube can follow it.
 * section places a centre on the helix and returns a frame perpendicular to the helix tangent;
 * Section.vertex then picks one of the SIDES corners around that centre.
 */
package com.galroro.client;

import net.minecraft.world.phys.Vec3;

public final class AzathothCoilGeometry {
    public static final int SIDES = 4;
    public static final int SEGMENTS = 40;

    private AzathothCoilGeometry() {
    }

    public record Section(Vec3 center, Vec3 radial, Vec3 binormal) {
        public Vec3 vertex(int side, double thickness) {
            double angle = side * Math.PI * 2.0 / SIDES;
            return center.add(radial.scale(Math.cos(angle) * thickness))
                    .add(binormal.scale(Math.sin(angle) * thickness));
        }
    }

    /**
     * amount runs from 0 to 1 along the segment and makes two full turns.
     */
    public static Section section(Vec3 start, Vec3 end, double radius, double amount, double phase) {
        Vec3 axis = end.subtract(start).normalize();
        // Uses z as the helper vector unless the axis is nearly parallel to it, in which case it
        // uses y.
        Vec3 side = axis.cross(Math.abs(axis.z) < 0.9 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(0.0, 1.0, 0.0))
                .normalize();
        Vec3 lift = axis.cross(side).normalize();
        double angle = amount * Math.PI * 4.0 + phase;
        Vec3 radial = side.scale(Math.cos(angle)).add(lift.scale(Math.sin(angle)));
        Vec3 center = start.lerp(end, amount).add(radial.scale(radius));
        // Derivative of the helix position, used to orient the cross-section.
        Vec3 tangent = end.subtract(start)
                .add(side.scale(-Math.sin(angle) * radius * Math.PI * 4.0))
                .add(lift.scale(Math.cos(angle) * radius * Math.PI * 4.0)).normalize();
        // The binormal (tangent × radial) completes the frame for Section.vertex.
        return new Section(center, radial, tangent.cross(radial).normalize());
    }
}
