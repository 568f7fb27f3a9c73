// Stand-in for Tensura (abilities): written from galroro's call sites.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public final class SkillHelper {
    private SkillHelper() {}

    public static boolean learnSkill(LivingEntity entity, ManasSkill skill) { return learnSkill(entity, skill.createDefaultInstance()); }

    /** Learns the instance and tells the owner "skill acquired". */
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance) {
        return learnSkill(entity, instance, instance.getRemoveTime(),
                Component.translatable("tensura.skill.acquire", instance.getChatDisplayName(true)));
    }

    /**
     * Tensura's skill plunder (a steal by a skill, or a plunder on a kill): SKILL_PLUNDER may refuse it or swap the
     * skill. The plunderer learns the final skill at the target's mastery; a steal also takes it from the target.
     */
    public static boolean plunderSkill(LivingEntity target, LivingEntity plunderer, ManasSkill skill, boolean stealSkill) {
        Changeable<ManasSkill> selected = Changeable.of(skill);
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, plunderer, stealSkill, selected).isFalse() || selected.isEmpty()) return false;
        ManasSkillInstance plundered = SkillAPI.getSkillsFrom(target).getSkill(selected.get()).orElse(null);
        if (plundered == null) return false;
        ManasSkillInstance copy = selected.get().createDefaultInstance();
        copy.setMastery(plundered.getMastery());
        if (!learnSkill(plunderer, copy, -1, null)) return false;
        if (stealSkill) SkillAPI.getSkillsFrom(target).forgetSkill(selected.get());
        return true;
    }

    /** Learns the instance with the given remove time (-1: permanent) and message (null: none). */
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int removeTime, @Nullable Component message) {
        instance.setRemoveTime(removeTime);
        return SkillAPI.getSkillsFrom(entity).learnSkill(instance, message);
    }
}
