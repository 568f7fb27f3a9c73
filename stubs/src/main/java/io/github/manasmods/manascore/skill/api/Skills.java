// Stand-in for ManasCore (skill API): written from galroro's call sites.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.skill.impl.TickingSkill;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** The skills of one living entity (implemented by SkillStorage). */
public interface Skills {
    Collection<ManasSkillInstance> getLearnedSkills();

    Optional<ManasSkillInstance> getSkill(ResourceLocation skillId);

    Optional<ManasSkillInstance> getSkill(ManasSkill skill);

    boolean learnSkill(ManasSkill skill);

    boolean learnSkill(ManasSkillInstance instance);

    boolean learnSkill(ManasSkillInstance instance, @Nullable Component message);

    boolean forgetSkill(ResourceLocation skillId);

    boolean forgetSkill(ResourceLocation skillId, @Nullable Component message);

    boolean forgetSkill(ManasSkill skill);

    boolean forgetSkill(ManasSkill skill, @Nullable Component message);

    void updateSkill(ManasSkillInstance instance, boolean sync);

    List<TickingSkill> getHeldSkills();

    void checkAndMarkDirty(ManasSkillInstance instance);

    void markDirty();
}
