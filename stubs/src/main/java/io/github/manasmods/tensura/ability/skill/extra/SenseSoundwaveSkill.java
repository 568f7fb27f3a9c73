// Stand-in for Tensura (skills): written from galroro's call sites.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Toggled: senses presences by sound (a PRESENCE_SENSE_RADIUS modifier with id SOUND_SENSE). */
public class SenseSoundwaveSkill extends Skill {
    public static final ResourceLocation SOUND_SENSE = ResourceLocation.fromNamespaceAndPath("tensura", "sound_sense");
    public static final double RADIUS = 16.0D;

    public SenseSoundwaveSkill() { super(SkillType.EXTRA); }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0.0D; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance radius = entity.getAttribute(TensuraAttributes.PRESENCE_SENSE_RADIUS);
        if (radius != null) radius.addOrReplacePermanentModifier(new AttributeModifier(SOUND_SENSE, RADIUS, AttributeModifier.Operation.ADD_VALUE));
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance radius = entity.getAttribute(TensuraAttributes.PRESENCE_SENSE_RADIUS);
        if (radius != null) radius.removeModifier(SOUND_SENSE);
    }
}
