// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** A mob's movement goal: the point or entity it wants to reach and the speed. Paths are not computed. */
public class PathNavigation {
    protected final Mob mob;
    private Vec3 targetPos;
    private Entity targetEntity;
    private double speedModifier;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        targetPos = new Vec3(x, y, z);
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        targetEntity = entity;
        targetPos = entity.position();
        speedModifier = speed;
        return true;
    }

    public void stop() { targetPos = null; targetEntity = null; }
    public boolean isDone() { return targetPos == null; }
    public boolean isInProgress() { return targetPos != null; }
    public Vec3 getTargetPos() { return targetEntity != null ? targetEntity.position() : targetPos; }
    public double getSpeedModifier() { return speedModifier; }
}
