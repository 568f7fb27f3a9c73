// Stand-in for Tensura (skills): written from galroro's call sites.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Toggled: projectiles warp to their target (a WARP_SHOT modifier with this skill's id). */
public class SpatialDominationSkill extends Skill {
    public static final ResourceLocation SPATIAL_DOMINATION = ResourceLocation.fromNamespaceAndPath("tensura", "spatial_domination");

    public SpatialDominationSkill() { super(SkillType.EXTRA); }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0.0D; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance warpShot = entity.getAttribute(TensuraAttributes.WARP_SHOT);
        if (warpShot != null) warpShot.addOrReplacePermanentModifier(new AttributeModifier(SPATIAL_DOMINATION, 1.0D, AttributeModifier.Operation.ADD_VALUE));
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance warpShot = entity.getAttribute(TensuraAttributes.WARP_SHOT);
        if (warpShot != null) warpShot.removeModifier(SPATIAL_DOMINATION);
    }
}
