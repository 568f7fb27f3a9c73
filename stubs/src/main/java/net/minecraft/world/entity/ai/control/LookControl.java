// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Where a mob wants to look; each tick turns its head (and pitch) toward that point at the given speeds. */
public class LookControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected float yMaxRotSpeed, xMaxRotAngle;
    protected int lookAtCooldown;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Vec3 pos) { setLookAt(pos.x, pos.y, pos.z); }
    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle); }
    /**
     * Fixed 10 and 40 here; the game uses the mob's head turn speed and maximum head pitch.
     */
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, 10.0F, 40.0F); }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        wantedX = x; wantedY = y; wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        lookAtCooldown = 2;
    }

    public boolean isLookingAtTarget() { return lookAtCooldown > 0; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    public void tick() {
        // With the cooldown spent the head stays put; the game turns it back toward the body.
        if (lookAtCooldown <= 0) return;
        lookAtCooldown--;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 1.0E-5D && Math.abs(dy) < 1.0E-5D) return;
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), yaw, yMaxRotSpeed));
        mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
    }

    protected static float rotateTowards(float from, float to, float maxDelta) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-maxDelta, Math.min(maxDelta, delta));
    }
}
