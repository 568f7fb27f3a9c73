// Stand-in for Tensura (skill registry): written from galroro's call sites.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.tensura.ability.skill.Skill;
import java.util.function.Supplier;

/** Tensura's resistance skills (toggleable), registered as tensura:&lt;name&gt;. */
public final class ResistanceSkills {
    private ResistanceSkills() {}

    public static final Supplier<Skill> SPIRITUAL_ATTACK_NULLIFICATION =
            UniqueSkills.register("spiritual_attack_nullification", UniqueSkills.toggleable(Skill.SkillType.RESISTANCE));
}
