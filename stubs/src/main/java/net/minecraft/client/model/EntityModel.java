// Stand-in for Minecraft 1.21.1 (models): written from galroro's call sites.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    /** Poses the parts for this frame; ageInTicks is tickCount plus the partial tick. */
    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);
}
