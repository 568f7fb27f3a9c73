// Stand-in for Tensura (abilities): written from galroro's call sites.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

/** A Tensura spell. */
public class Magic extends TensuraSkill {
    /** Mastered spells are cast without a chant. */
    public boolean isInstantCast(ManasSkillInstance instance, @Nullable LivingEntity entity) {
        return entity != null && instance.isMastered(entity);
    }

    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, double auraCost, double magiculeCost) {
        return EnergyHelper.isOutOfEnergy(entity, auraCost, magiculeCost);
    }
}
