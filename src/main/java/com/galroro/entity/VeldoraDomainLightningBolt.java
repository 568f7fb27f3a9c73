/*
 * A black lightning bolt that replaces area damage with one strike on a single chosen target, and
 * tags its damage source as an ultimate-skill source. The target comes only from the
 * three-argument constructor. A bolt made with the two-argument one has no target and deals no
 * damage.
 */
package com.galroro.entity;

import com.galroro.ability.skill.veldora.VeldoraTargeting;
import com.galroro.registry.GalroRoEntityTypes;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.lightning.BlackLightningBolt;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class VeldoraDomainLightningBolt extends BlackLightningBolt {
    /**
     * Only this class can set it and nothing here saves it, so a bolt loaded from a save has none.
     */
    private LivingEntity selectedTarget;
    private boolean resolved;

    public VeldoraDomainLightningBolt(EntityType<? extends VeldoraDomainLightningBolt> type, Level level) {
        super(type, level);
        this.setElementalAttack(true);
        this.setShouldPlaceFire(false);
    }
    public VeldoraDomainLightningBolt(Level level, LivingEntity owner, LivingEntity target) {
        this(GalroRoEntityTypes.VELDORA_DOMAIN_LIGHTNING.get(), level);
        this.setOwner(owner);
        this.selectedTarget = target;
    }
    protected void doAoEDamage() {
        if (this.resolved || this.level().isClientSide()) return;
        // Set before any check, so damage resolves at most once even if the checks fail or the
        // method runs again.
        this.resolved = true;
        if (!(this.getOwner() instanceof LivingEntity owner) || owner.level() != this.level()) return;

        LivingEntity target = this.selectedTarget;
        // All checks must pass: the same level, an enemy of the owner per VeldoraTargeting, in the
        // owner's sight, and within the radius. Distances are compared squared, so radius 4 allows
        // a squared distance up to 16.
        if (target == null
                || target.level() != this.level()
                || !VeldoraTargeting.isEnemy(owner, target)
                || !owner.hasLineOfSight(target)
                || target.distanceToSqr(this.position()) > (double) this.getRadius() * this.getRadius()) {
            return;
        }
        this.dealDamage(target);
    }
    @Override
    public DamageSource getDamageSource(ResourceKey<DamageType> type, float costMultiplier) {
        // Casts the base source to the Tensura type so its skill type can be set to ULTIMATE.
        return ((TensuraDamageSource) super.getDamageSource(type, costMultiplier))
                .tensura$setSkillType(Skill.SkillType.ULTIMATE);
    }
}
