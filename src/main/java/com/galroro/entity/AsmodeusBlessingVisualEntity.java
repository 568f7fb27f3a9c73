/*
 * Provides a purely visual field entity that follows its owner and plays a looping animation,
 * reusing the parent field's synced size and life data. initialize must run after construction to
 * set the owner, radius and lifetime. tick then advances age, keeps the entity on the owner's
 * position and head yaw, and fades the visual size over the last ten ticks. The server discards it
 * when the owner dies, is removed or changes level, or when its life runs out. Overrides turn off
 * collision, picking, pushing, damage, saving and the hit and effect paths.
 */
package com.galroro.entity;

import io.github.manasmods.tensura.entity.magic.field.DeathBlessingField;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

public final class AsmodeusBlessingVisualEntity extends DeathBlessingField {
    /**
     * A tiny fixed hitbox that does not depend on radius; the visible extent comes from the synced
     * SIZE value.
     */
    private static final net.minecraft.world.entity.EntityDimensions DIMENSIONS =
            net.minecraft.world.entity.EntityDimensions.fixed(0.1f, 0.1f);
    private static final RawAnimation VISUAL = RawAnimation.begin().thenLoop("animation.death_blessing.start");

    public AsmodeusBlessingVisualEntity(EntityType<? extends AsmodeusBlessingVisualEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        // Rendering skips frustum culling, since the tiny hitbox would otherwise hide a large
        // visual.
        this.noCulling = true;
    }

    public void initialize(LivingEntity owner, double radius, int durationTicks) {
        this.setOwner(owner);
        this.setPos(owner.position());
        this.setRot(owner.getYHeadRot(), 0.0f);
        // A non-finite radius becomes 0; setSize then clamps the value to 0..256.
        this.setSize((float) (Double.isFinite(radius) ? radius : 0));
        // Life is at least 1 tick, so a zero or negative duration still produces a one-tick
        // visual.
        this.setLife(Math.max(1, durationTicks));
        this.setAge(0);
        this.setVisualSize(1.0f);
        this.setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public void tick() {
        // Only the base entity tick runs; the parent's own update path is skipped.
        baseTick();
        this.setAge(this.getAge() + 1);
        Entity owner = this.getOwner();
        // Only the server discards the entity; clients just follow the owner. With life 40, the
        // entity is discarded on the tick where age reaches 40.
        if (!level().isClientSide() && (!(owner instanceof LivingEntity living) || !living.isAlive()
                || owner.isRemoved() || owner.level() != level() || getAge() >= getLife())) {
            discard();
            return;
        }
        if (owner != null && owner.level() == level()) {
            this.setPos(owner.position());
            this.setRot(owner.getYHeadRot(), 0.0f);
        }
        this.setDeltaMovement(Vec3.ZERO);
        // Shrinks over the last ten ticks. With life 40: age 30 gives 1.0, age 35 gives 0.5, and
        // age 39 gives 0.1.
        this.setVisualSize(Mth.clamp((getLife() - getAge()) / 10.0f, 0.0f, 1.0f));
    }

    /**
     * Stores the given size in the synced SIZE data, clamped to 0..256;
     * non-finite sizes become 0.
     */
    @Override
    public void setSize(float size) {
        this.entityData.set(SIZE, Float.isFinite(size) ? Mth.clamp(size, 0.0f, 256.0f) : 0.0f);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return DIMENSIONS;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isCastedTooEarly() {
        return false;
    }

    @Override
    public int getActualLife() {
        return getLife();
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        return false;
    }

    @Override
    public void applyEntityHit() {
    }

    @Override
    protected void hitTarget(boolean client) {
    }

    @Override
    public void applyEffect(LivingEntity target, boolean isEntity) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A zero-tick transition that always keeps the looping start animation playing.
        controllers.add(new AnimationController<>(this, "controller", 0, state -> {
            state.setAndContinue(VISUAL);
            return software.bernie.geckolib.animation.PlayState.CONTINUE;
        }));
    }
}
