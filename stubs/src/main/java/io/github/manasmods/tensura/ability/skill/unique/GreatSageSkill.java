// Stand-in for Tensura (skills): written from galroro's call sites.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

public class GreatSageSkill extends Skill {
    public GreatSageSkill() { super(SkillType.UNIQUE); }
}
