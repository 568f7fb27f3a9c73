// Stand-in for Tensura (skills): written from galroro's call sites.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;

/** A unique skill with a spatial item storage. */
public class InfinityPrisonSkill extends Skill implements ISpatialStorage {
    public InfinityPrisonSkill() { super(SkillType.UNIQUE); }
}
