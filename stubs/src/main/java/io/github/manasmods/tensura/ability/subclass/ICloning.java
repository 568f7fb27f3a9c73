// Stand-in for Tensura (abilities): written from galroro's call sites.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.tensura.entity.human.CloneEntity;
import net.minecraft.world.entity.LivingEntity;

/** A skill that makes clones; the clone calls onCloneTick every tick with its owner. */
public interface ICloning {
    default void onCloneTick(CloneEntity clone, LivingEntity owner) {}
}
