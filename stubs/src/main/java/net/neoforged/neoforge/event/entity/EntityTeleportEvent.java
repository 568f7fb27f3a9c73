// Stand-in for NeoForge 1.21.1: written from galroro's call sites.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before an entity teleports; listeners may move the target or cancel. */
public abstract class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    protected double targetX, targetY, targetZ;

    protected EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public double getTargetX() { return targetX; }
    public double getTargetY() { return targetY; }
    public double getTargetZ() { return targetZ; }
    public void setTargetX(double x) { targetX = x; }
    public void setTargetY(double y) { targetY = y; }
    public void setTargetZ(double z) { targetZ = z; }

    /** A living entity teleporting the way a chorus fruit does. */
    public static class ChorusFruit extends EntityTeleportEvent {
        public ChorusFruit(LivingEntity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
        }
    }
}
