// Stand-in for Tensura (spells that fly in a straight line): written from galroro's call sites.
package io.github.manasmods.tensura.entity.projectile;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.impl.SkillHostHooks;
import io.github.manasmods.tensura.entity.template.TensuraProjectile;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A spell shot along a direction at {@link #getSpeed} blocks per tick. It hits the first living
 * entity its path crosses (then disappears) and stops at blocks; it lives 100 ticks by default.
 * The stand-in moves it in a straight line (no gravity).
 */
public class TensuraFlyingProjectile extends TensuraProjectile {
    private float speed = 1.0F;

    public TensuraFlyingProjectile(EntityType<? extends TensuraFlyingProjectile> type, Level level) {
        super(type, level);
        setLife(100);
    }

    protected TensuraFlyingProjectile(EntityType<? extends TensuraFlyingProjectile> type, Level level, LivingEntity owner) {
        this(type, level);
        setOwner(owner);
        setPos(owner.getEyePosition());
    }

    public void setSpeed(float speed) { this.speed = speed; }
    public float getSpeed() { return speed; }

    /** Sets off along {@code direction} at the current speed and faces that way. */
    public void shootFromRot(Vec3 direction) {
        if (direction.lengthSqr() < 1.0E-8) return;
        Vec3 motion = direction.normalize().scale(speed);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
        hasImpulse = true;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isRemoved()) return;
        if (tickAge()) { discard(); return; }
        Vec3 from = position();
        Vec3 end = from.add(getDeltaMovement());
        Vec3 to = clipBlocks(from, end);
        List<LivingEntity> hits = targetsAlong(from, to, getSize() / 2);
        // the first entity whose skills do not let it pass (ManasCore's onProjectileHit hook) is hit
        LivingEntity hit = null;
        EntityEvents.ProjectileHitResult result = null;
        for (LivingEntity e : hits) {
            result = SkillHostHooks.onProjectileHit(this, new EntityHitResult(e));
            if (result != EntityEvents.ProjectileHitResult.PASS) { hit = e; break; }
        }
        if (hit != null) {
            hitEntity(hit, result);
            discard();
        } else if (!to.equals(end)) {
            discard();
        } else {
            setPos(to);
        }
    }
}
