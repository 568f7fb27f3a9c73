// Stand-in for Minecraft 1.21.1 (client rendering): written from galroro's call sites.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

/** The first-person camera: at the entity's eyes, looking along its rotation. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private Entity entity;

    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        position = entity.getEyePosition(partialTick);
        xRot = entity.getXRot();
        yRot = entity.getYRot();
    }

    public Vec3 getPosition() { return position; }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public Entity getEntity() { return entity; }

    /** World directions to view space: yaw 0 looks along +Z, which becomes -Z; positive pitch looks down. */
    public Matrix4f viewMatrix() {
        return new Matrix4f().rotateX((float) Math.toRadians(xRot)).rotateY((float) Math.toRadians(yRot + 180.0F));
    }
}
