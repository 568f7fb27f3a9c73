package com.galroro.ability.skill.uriel;

import com.galroro.event.UltimateSkillProtector;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The covenant ultimate. It is granted by a manual evolution (holding Raphael or Ciel, with
 * Infinity Prison mastered), never through the magicule path; Covenant Crystals make it lockable.
 * Ownership under the URIEL_TRULY_UNIQUE rule is claimed on learning and released on forgetting.
 */
public final class UrielSkill extends Skill {
    public UrielSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/uriel.png");
    }

    @Override
    public MutableComponent getColoredName() {
        MutableComponent name = super.getName();
        return name == null ? null : name.withStyle(ChatFormatting.YELLOW);
    }

    /**
     * The cost is infinite and the requirement always fails, so only the manual evolution grants it.
     */
    public double getDefaultAcquiringMagiculeCost() {
        return Double.POSITIVE_INFINITY;
    }

    public boolean checkAcquiringRequirement(Player player, double newEP) {
        return false;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity owner) {
        super.onLearnSkill(instance, owner);
        UltimateSkillProtector.claimUniqueOwnership(instance, owner);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        UltimateSkillProtector.releaseUniqueOwnership(instance, owner);
        super.onForgetSkill(instance, owner);
    }
}
