// Stand-in for Tensura (barriers): written from galroro's call sites.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A barrier with health: damage lowers it, and it breaks (is removed) at 0. */
public class BarrierEntity extends Entity {
    private float health = 20.0F, maxHealth = 20.0F;

    public BarrierEntity(EntityType<? extends BarrierEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, maxHealth)); }
    public float getMaxHealth() { return maxHealth; }
    public void setMaxHealth(float maxHealth) { this.maxHealth = maxHealth; this.health = Math.min(health, maxHealth); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isRemoved() || amount <= 0) return false;
        setHealth(health - amount);
        if (health <= 0) discard();
        return true;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    protected void readAdditionalSaveData(CompoundTag tag) {
        maxHealth = tag.contains("MaxHealth") ? tag.getFloat("MaxHealth") : maxHealth;
        health = tag.getFloat("Health");
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("MaxHealth", maxHealth);
        tag.putFloat("Health", health);
    }
}
