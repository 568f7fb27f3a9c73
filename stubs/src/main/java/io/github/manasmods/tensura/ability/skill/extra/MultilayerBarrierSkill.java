// Stand-in for Tensura (skills): written from galroro's call sites.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;

public class MultilayerBarrierSkill extends Skill {
    public static final ExtraSkillConfig.MultilayerBarrier CONFIG = ExtraSkillConfig.INSTANCE.MultilayerBarrier;

    public MultilayerBarrierSkill() { super(SkillType.EXTRA); }
}
