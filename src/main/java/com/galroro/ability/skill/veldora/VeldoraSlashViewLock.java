/*
 * Freezes a slashing player: it zeroes horizontal velocity and movement input, cancels sprinting,
 * and turns the view to a direction kept within a cone around the best enemy direction. apply does
 * both steps, and the two public halves can also be called separately.
 */
package com.galroro.ability.skill.veldora;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class VeldoraSlashViewLock {
    /**
     * One small threshold serves for near-zero vectors, a degenerate rotation axis and a target
     * sitting at the eye.
     */
    private static final double MIN_AIM_DISTANCE_SQUARED = 1.0E-8D;

    private VeldoraSlashViewLock() {
    }

    public static void apply(Player player, Vec3 bestEnemyDirection, double maxAngleDegrees) {
        stopHorizontalMovement(player);
        applyAim(player, bestEnemyDirection, maxAngleDegrees);
    }

    public static void stopHorizontalMovement(Player player) {
        Vec3 movement = player.getDeltaMovement();
        player.setDeltaMovement(0D, movement.y, 0D);
        player.xxa = 0F;
        player.zza = 0F;
        player.setSprinting(false);
    }

    public static void applyAim(Player player, Vec3 bestEnemyDirection, double maxAngleDegrees) {
        // The enemy direction is the cone centre and the current look is the request, so the
        // player can look around freely only within maxAngleDegrees of the enemy.
        Vec3 direction = clampDirection(bestEnemyDirection, player.getLookAngle(), maxAngleDegrees);
        Vec3 eyePosition = player.getEyePosition();
        Vec3 target = eyePosition.add(direction);
        Aim aim = calculateAim(player, target);
        player.setYRot(aim.yaw());
        player.setXRot(aim.pitch());
        // The previous-tick rotations are set to the same angles so the turn is not interpolated
        // from the old view.
        player.yRotO = aim.yaw();
        player.xRotO = aim.pitch();
        player.setYHeadRot(aim.yaw());
        player.yHeadRotO = aim.yaw();
        player.setYBodyRot(aim.yaw());
        player.yBodyRotO = aim.yaw();
    }

    /**
     * Returns requested unchanged inside the cone, otherwise the unit vector exactly maxAngle from
     * input, turned toward requested. Example: 35°, input (0,0,1), requested (1,0,0): dot 0 < cos
     * 35° ≈ 0.819, so the result is ≈ (0.574, 0, 0.819). The angle is clamped to 0..80°, and a
     * non-finite one becomes 35°.
     */
    public static Vec3 clampDirection(Vec3 inputDirection, Vec3 requestedDirection, double maxAngleDegrees) {
        Vec3 input = unitDirection(inputDirection, new Vec3(0D, 0D, 1D));
        Vec3 requested = unitDirection(requestedDirection, input);
        double maxAngle = Math.toRadians(Double.isFinite(maxAngleDegrees) ? Math.max(0D, Math.min(80D, maxAngleDegrees)) : 35D);
        double dot = Math.max(-1D, Math.min(1D, input.dot(requested)));
        if (dot >= Math.cos(maxAngle)) return requested;

        Vec3 axis = requested.subtract(input.scale(dot));
        // When requested points directly away from input the axis vanishes, so any perpendicular
        // is taken: a cross with up, or with X when input is nearly vertical.
        if (axis.lengthSqr() < MIN_AIM_DISTANCE_SQUARED) {
            axis = input.cross(Math.abs(input.y) < 0.9D ? new Vec3(0D, 1D, 0D) : new Vec3(1D, 0D, 0D));
        }
        axis = axis.normalize();
        return input.scale(Math.cos(maxAngle)).add(axis.scale(Math.sin(maxAngle))).normalize();
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private static Vec3 unitDirection(Vec3 direction, Vec3 fallback) {
        if (!finite(direction)) return fallback;
        // Dividing by the largest component before normalizing keeps huge or tiny finite vectors
        // in range. A missing enemy direction falls back to +Z, and a missing look falls back to
        // the enemy direction.
        double scale = Math.max(Math.abs(direction.x), Math.max(Math.abs(direction.y), Math.abs(direction.z)));
        if (scale < MIN_AIM_DISTANCE_SQUARED) return fallback;
        return new Vec3(direction.x / scale, direction.y / scale, direction.z / scale).normalize();
    }

    private static Aim calculateAim(Player player, Vec3 target) {
        Vec3 eyePosition = player.getEyePosition();
        Vec3 relative = target.subtract(eyePosition);
        // A target at the eye leaves the rotation unchanged.
        if (relative.lengthSqr() < MIN_AIM_DISTANCE_SQUARED) return new Aim(player.getYRot(), player.getXRot());
        double horizontalDistance = Math.sqrt(relative.x * relative.x + relative.z * relative.z);
        // Yaw 0 faces +Z: relative (0,0,1) gives atan2(1,0) = 90°, minus 90 = 0. Pitch is negated,
        // so a target above the eye gives a negative pitch.
        float yaw = (float) (Math.toDegrees(Math.atan2(relative.z, relative.x)) - 90D);
        float pitch = (float) -Math.toDegrees(Math.atan2(relative.y, horizontalDistance));
        return new Aim(yaw, pitch);
    }

    private record Aim(float yaw, float pitch) {
    }
}
