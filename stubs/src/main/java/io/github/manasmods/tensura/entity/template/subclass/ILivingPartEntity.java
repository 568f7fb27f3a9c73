// Stand-in for Tensura (parts of multi-part creatures): written from galroro's call sites.
package io.github.manasmods.tensura.entity.template.subclass;

import net.minecraft.world.entity.LivingEntity;

/** A body part of a larger creature; the creature itself is its head. */
public interface ILivingPartEntity {
    /** The creature this part belongs to, or null when detached. */
    LivingEntity getHead();

    /** The creature a part belongs to, or the entity itself when it is not a part. */
    static LivingEntity checkForHead(LivingEntity entity) {
        return entity instanceof ILivingPartEntity part && part.getHead() != null ? part.getHead() : entity;
    }
}
