// Stand-in for Tensura (abilities): written from galroro's call sites.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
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

    /** Learns the instance with the given remove time (-1: permanent) and message (null: none). */
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int removeTime, @Nullable Component message) {
        instance.setRemoveTime(removeTime);
        return SkillAPI.getSkillsFrom(entity).learnSkill(instance, message);
    }
}
