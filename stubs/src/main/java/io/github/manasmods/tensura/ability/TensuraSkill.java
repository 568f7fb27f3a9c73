// Stand-in for Tensura (abilities): written from galroro's call sites.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.config.ability.AbilityConfig;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

/** A Tensura ability: instances are TensuraSkillInstances; uses cost magicules/aura (see EnergyHelper). */
public abstract class TensuraSkill extends ManasSkill {
    public static final AbilityConfig BASE_CONFIG = AbilityConfig.INSTANCE;
    public static final SoundSource ABILITY_SOUND = SoundSource.PLAYERS;

    @Override
    public ManasSkillInstance createDefaultInstance() { return new TensuraSkillInstance(this); }

    public MutableComponent getColoredName() { return getName(); }

    @Override
    protected MutableComponent getDisplayName() { return getColoredName(); }

    /** A negative mastery means the skill is still being learned and cannot be used. */
    @Override
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0.0D; }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }

    public double getDefaultAcquiringMagiculeCost() { return 0.0D; }

    public boolean checkAcquiringRequirement(Player player, double newEP) { return true; }

    /** Whether the skill sits in one of the entity's active-preset ability slots. */
    public boolean isInSlot(LivingEntity entity, ManasSkillInstance instance) {
        return TensuraStorages.getAbilityFrom(entity).isAbilityInActivePreset(instance.getSkill());
    }

    /** Whether a status (paralysis, petrification, sleep) keeps the entity from using abilities. */
    public boolean isAffectedByStatus(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return SkillUtils.shouldCancelInteraction(entity);
    }

    /** Areas that forbid abilities are not part of the stand-in world, so every area allows them. */
    public boolean canActivateInArea(ManasSkillInstance instance, LivingEntity entity, int mode, boolean checkBarriers, boolean showMessage) {
        return true;
    }

    public boolean hasAttributeApplied(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance != null && instance.getModifier(id) != null;
    }

    /** Called on the owner's skills when one of its subordinates (clone, summon, tamed) dies. */
    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingEntity subordinate, DamageSource source) {}
}
