// Stand-in for Tensura (predator mist): written from galroro's call sites.
package io.github.manasmods.tensura.entity.magic.beam;

import io.github.manasmods.manascore.skill.impl.SkillHostHooks;
import io.github.manasmods.tensura.entity.template.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A mist spreading from its position along its facing for the attacking range (up to the first
 * block). While following its owner it sits half a block in front of the owner's eyes, facing the
 * owner's look. Each tick it hits the living entities in the mist and, when consuming projectiles,
 * swallows other owners' projectiles in it. It ends when its life is used up or when a
 * {@link #setRemoveIn} countdown runs out.
 */
public class PredatorMistProjectile extends TensuraProjectile {
    private float range = 3.0F, attackingRange = 3.0F;
    private boolean followingOwner, consumeProjectile = true;
    private int removeIn = -1, blockMode;
    private double collideX, collideY, collideZ;

    public PredatorMistProjectile(EntityType<? extends PredatorMistProjectile> type, Level level) {
        super(type, level);
        setLife(60);
    }

    public void setRange(float range) { this.range = range; }
    public float getRange() { return range; }
    public void setAttackingRange(float range) { this.attackingRange = range; }
    public float getAttackingRange() { return attackingRange; }
    public void setFollowingOwner(boolean following) { this.followingOwner = following; }
    public boolean isFollowingOwner() { return followingOwner; }
    public void setConsumeProjectile(boolean consume) { this.consumeProjectile = consume; }
    /** 0 leaves blocks alone; other modes are handled by {@link #handleBlockInteraction}. */
    public void setBlockMode(int mode) { this.blockMode = mode; }
    public int getBlockMode() { return blockMode; }
    /** Removes the mist after that many more ticks. */
    public void setRemoveIn(int ticks) { this.removeIn = ticks; }

    public double getCollideX() { return collideX; }
    public double getCollideY() { return collideY; }
    public double getCollideZ() { return collideZ; }

    /** Animations are not played by the stand-in host. */
    public void triggerAnim(String controller, String animation) {}

    /** The stand-in host's mist changes no blocks. */
    protected void handleBlockInteraction() {}

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isRemoved()) return;
        if (removeIn > 0 && --removeIn == 0 || tickAge()) { discard(); return; }
        if (followingOwner && getOwner() instanceof LivingEntity owner) {
            setPos(owner.getEyePosition().add(owner.getLookAngle().normalize().scale(0.5)));
            setYRot(owner.getYRot());
            setXRot(owner.getXRot());
        }
        Vec3 from = position();
        Vec3 to = clipBlocks(from, from.add(getLookAngle().scale(Math.max(range, attackingRange))));
        collideX = to.x; collideY = to.y; collideZ = to.z;
        for (LivingEntity target : targetsAlong(from, to, getSize() / 2)) hitEntity(target, SkillHostHooks.onProjectileHit(this, new EntityHitResult(target)));
        if (consumeProjectile) {
            AABB area = new AABB(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z),
                    Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z)).inflate(getSize() / 2);
            for (Projectile p : level().getEntitiesOfClass(Projectile.class, area, p -> p != this && p.getOwner() != getOwner()))
                p.discard();
        }
        handleBlockInteraction();
    }
}
