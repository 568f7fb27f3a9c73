// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity;

import java.util.List;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/** A living entity with a target, look control, navigation goal and brain memory. There is no AI. */
public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean aggressive;
    protected LookControl lookControl = new LookControl(this);
    protected PathNavigation navigation = new PathNavigation(this);
    protected Brain<?> brain = new Brain<>(List.of());

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public LivingEntity getTarget() { return target; }
    /** The target's skills may change or refuse the new target (ManasCore's onBeingTargeted hook). */
    public void setTarget(LivingEntity target) { this.target = io.github.manasmods.manascore.skill.impl.SkillHostHooks.onBeingTargeted(this, target); }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    public LookControl getLookControl() { return lookControl; }
    public PathNavigation getNavigation() { return navigation; }
    public Brain<?> getBrain() { return brain; }

    @Override
    public void tick() {
        super.tick();
        if (target != null && !target.isAlive()) target = null;
        lookControl.tick();
    }

    /** A melee hit with the mob's attack damage. */
    public boolean doHurtTarget(Entity target) {
        boolean hurt = target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    /** Within reach: twice the mob's width plus the target's width, centre to centre. */
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        double reach = getBbWidth() * 2.0F + target.getBbWidth();
        return distanceToSqr(target) <= reach * reach;
    }
}
