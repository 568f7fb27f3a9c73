// Stand-in for Tensura (abilities): written from galroro's call sites.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

public class TensuraSkillInstance extends ManasSkillInstance {
    public TensuraSkillInstance(ManasSkill skill) { super(skill); }

    @Override
    public TensuraSkillInstance clone() {
        TensuraSkillInstance copy = new TensuraSkillInstance(getSkill());
        copy.deserialize(toNBT());
        copy.setParentSkill(getParentSkill());
        return copy;
    }
}
