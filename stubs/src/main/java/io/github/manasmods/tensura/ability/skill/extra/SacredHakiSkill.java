// Stand-in for Tensura (skills): written from galroro's call sites.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;

public class SacredHakiSkill extends Skill {
    public static final ExtraSkillConfig.SacredHaki CONFIG = ExtraSkillConfig.INSTANCE.SacredHaki;

    public SacredHakiSkill() { super(SkillType.EXTRA); }
}
