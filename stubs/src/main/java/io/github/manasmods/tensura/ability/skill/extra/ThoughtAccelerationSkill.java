// Stand-in for Tensura (skills): written from galroro's call sites.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Toggled: faster thinking, i.e. faster attacks. */
public class ThoughtAccelerationSkill extends Skill {
    public static final ResourceLocation THOUGHT_ACCELERATION = ResourceLocation.fromNamespaceAndPath("tensura", "thought_acceleration");

    public ThoughtAccelerationSkill() { super(SkillType.EXTRA); }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0.0D; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) { onToggle(instance, entity, THOUGHT_ACCELERATION, true); }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) { onToggle(instance, entity, THOUGHT_ACCELERATION, false); }

    /** Adds (on) or removes (off) the attack-speed modifier with the given id. */
    public static void onToggle(ManasSkillInstance instance, LivingEntity entity, ResourceLocation id, boolean on) {
        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed == null) return;
        if (on) attackSpeed.addOrReplacePermanentModifier(new AttributeModifier(id,
                ExtraSkillConfig.INSTANCE.ThoughtAcceleration.attackSpeed, AttributeModifier.Operation.ADD_VALUE));
        else attackSpeed.removeModifier(id);
    }
}
