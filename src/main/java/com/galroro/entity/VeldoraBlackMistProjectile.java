/*
 * Reuses the predator-mist beam behaviour but damages entities without predation, uses
 * black-lightning damage with an elemental-lightning secondary type, and leaves blocks untouched.
 * On server ticks that are multiples of three it draws a particle trail from the projectile toward
 * its collide point. Entity hits pass two gates, remaining life and a tick interval, and the
 * interval is saved and loaded with the entity.
 */
package com.galroro.entity;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class VeldoraBlackMistProjectile extends PredatorMistProjectile {

    /**
     * Ticks between damaging hits; setDamageIntervalTicks floors it at 1 so the modulo in
     * hitEntity can never divide by zero.
     */
    private int damageIntervalTicks = 10;

    public VeldoraBlackMistProjectile(EntityType<? extends VeldoraBlackMistProjectile> entityType, Level level) {
        super(entityType, level);
        // The flags are set here, so every instance starts with the same setup, including ones
        // loaded from a save: elemental, non-consuming, block mode 1.
        this.setElementalAttack(true);
        this.setConsumeProjectile(false);
        this.setBlockMode(1);
    }

    public VeldoraBlackMistProjectile(EntityType<? extends VeldoraBlackMistProjectile> entityType, Level level, LivingEntity owner) {
        // Chains to the level constructor so the same flags apply before the owner is recorded.
        this(entityType, level);
        this.setOwner(owner);
    }

    /**
     * The damage types are fixed per class, and no per-instance type is stored or saved.
     */
    public ResourceKey<DamageType> getDamageType() {
        return TensuraDamageTypes.BLACK_LIGHTNING;
    }

    public ResourceKey<DamageType> getSecondaryDamageType() {
        return TensuraDamageTypes.LIGHTNING_ELEMENTAL;
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The key must match the one read in readAdditionalSaveData, or a custom interval is lost
        // on reload.
        compound.putInt("DamageIntervalTicks", this.damageIntervalTicks);
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Tags without the key keep the default of 10, and loaded values still pass through the
        // setter's floor of 1.
        if (compound.contains("DamageIntervalTicks")) {
            this.setDamageIntervalTicks(compound.getInt("DamageIntervalTicks"));
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Particles are spawned on the server and sent to clients, so clients skip this. The
        // three-tick gap thins the trail.
        if (this.level().isClientSide() || this.tickCount % 3 != 0) return;
        this.spawnBlackLightningTrail();
    }

    protected boolean hitEntity(Entity entity, EntityEvents.ProjectileHitResult customResult) {
        // No hit while life minus age is below 29. For example, life 100 and age 75 give 25, so
        // the target is not struck.
        if (this.getLife() - this.getAge() < 29) return false;
        // With the default interval of 10, hits land only when tickCount is 0, 10, 20 and so on,
        // and every other tick reports no hit.
        if (this.tickCount % this.damageIntervalTicks != 0) return false;
        return this.hitEntityWithoutPredation(entity, customResult);
    }

    protected void handleBlockInteraction() {
        // Blocks are left untouched.
    }

    /**
     * Returns whether any effect applied, and PASS applies nothing. Burn applies whatever the
     * damage is. When any damage is set, HIT_NO_DAMAGE skips both damage and knockback, and mob
     * effects follow only a successful dealDamage. With no damage at all, living targets still get
     * mob effects.
     */
    private boolean hitEntityWithoutPredation(Entity entity, EntityEvents.ProjectileHitResult result) {
        if (result == EntityEvents.ProjectileHitResult.PASS) return false;
        boolean success = false;

        if (this.getBurnTicks() > 0) {
            this.applyBurn(entity);
            success = true;
        }

        if (this.getDamage() > 0 || this.getSecondaryDamage() > 0) {
            if (result != EntityEvents.ProjectileHitResult.HIT_NO_DAMAGE) {
                if (this.dealDamage(entity)) {
                    if (entity instanceof LivingEntity living) this.applyMobEffects(living);
                    success = true;
                }

                if (this.getKnockForce() > 0) {
                    this.knockBack(entity);
                    success = true;
                }
            }
        } else if (entity instanceof LivingEntity living) {
            // applyMobEffects sits before the OR so it runs even when burn already set success.
            success = this.applyMobEffects(living) || success;
        }

        return success;
    }

    private void spawnBlackLightningTrail() {
        Vec3 start = this.position();
        Vec3 end = new Vec3(this.getCollideX(), this.getCollideY(), this.getCollideZ());
        Vec3 offset = end.subtract(start);
        // Length is capped by range, with the range floored at 1. An offset of 30 with range 20
        // gives 20.
        double length = Math.min(Math.max(0.0, offset.length()), Math.max(1.0F, this.getRange()));
        if (length <= 0.1) return;

        Vec3 direction = offset.normalize();
        // One point per five blocks, clamped to 2 through 8. Length 20 gives ceil(4) = 4 points,
        // and length 3 gives 2.
        int points = Math.max(2, Math.min(8, (int) Math.ceil(length / 5.0)));
        for (int i = 1; i <= points; i++) {
            // Dividing by points + 1 keeps both ends bare, so 4 points over 20 blocks sit at 4, 8,
            // 12 and 16.
            Vec3 pos = start.add(direction.scale(length * i / (points + 1.0)));
            TensuraParticleHelper.spawnServerParticles(this.level(), TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), pos.x, pos.y, pos.z, 1, 0.16, 0.16, 0.16, 0.04, true);
            // Every sixth tick is also a multiple of three, so it passes the tick gate. On those
            // ticks the even-numbered points add a second, smaller effect particle.
            if (this.tickCount % 6 == 0 && i % 2 == 0) {
                TensuraParticleHelper.spawnServerParticles(this.level(), TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), pos.x, pos.y, pos.z, 1, 0.08, 0.08, 0.08, 0.02, true);
            }
        }
    }

    public void setDamageIntervalTicks(int damageIntervalTicks) {
        this.damageIntervalTicks = Math.max(1, damageIntervalTicks);
    }
}
