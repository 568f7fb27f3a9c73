// Stand-in for Tensura (skill registry): written from galroro's call sites.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.tensura.ability.skill.Skill;
import java.util.function.Supplier;

/** Tensura's common skills, registered as tensura:&lt;name&gt;. */
public final class CommonSkills {
    private CommonSkills() {}

    public static final Supplier<Skill> POISON = UniqueSkills.register("poison", new Skill(Skill.SkillType.COMMON));
}
