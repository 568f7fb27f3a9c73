// Stand-in for Tensura (common base of its magic entities): written from galroro's call sites.
package io.github.manasmods.tensura.entity.template;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.util.SubordinateHelper;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * What Tensura's spell entities share: the casting skill and mode, primary and secondary damage
 * (each of its own damage type), knock-back, burning, effects to apply, age and life in ticks
 * (life -1 = unlimited) and a size kept in the synced {@link #SIZE}.
 */
public abstract class TensuraProjectile extends Projectile {
    protected static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(TensuraProjectile.class, EntityDataSerializers.FLOAT);

    private ManasSkillInstance skillInstance;
    private int mode;
    private float damage, secondaryDamage, knockForce, visualSize = 1.0F;
    private int burnTicks, age, life = -1;
    private double mpCost, apCost;
    private boolean elementalAttack;
    private final List<MobEffectInstance> mobEffects = new ArrayList<>();

    protected TensuraProjectile(EntityType<? extends TensuraProjectile> type, Level level) {
        super(type, level);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SIZE, 1.0F);
    }

    /** Casting skill, its owner and mode. */
    public void setSkill(LivingEntity owner, ManasSkillInstance instance, TensuraSkill skill, int mode) {
        setOwner(owner);
        this.skillInstance = instance;
        this.mode = mode;
    }

    public void setSkill(ManasSkillInstance instance) { this.skillInstance = instance; }
    public ManasSkillInstance getSkill() { return skillInstance; }
    public void setMode(int mode) { this.mode = mode; }
    public int getMode() { return mode; }

    public void setDamage(float damage) { this.damage = damage; }
    public float getDamage() { return damage; }
    public void setSecondaryDamage(float damage) { this.secondaryDamage = damage; }
    public float getSecondaryDamage() { return secondaryDamage; }
    public void setKnockForce(float force) { this.knockForce = force; }
    public float getKnockForce() { return knockForce; }
    public void setBurnTicks(int ticks) { this.burnTicks = ticks; }
    public int getBurnTicks() { return burnTicks; }
    public void setMpCost(double cost) { this.mpCost = cost; }
    public double getMpCost() { return mpCost; }
    public void setApCost(double cost) { this.apCost = cost; }
    public double getApCost() { return apCost; }
    /** Elemental attacks deal their secondary damage as the elemental type of {@link #getSecondaryDamageType}. */
    public void setElementalAttack(boolean elemental) { this.elementalAttack = elemental; }
    public boolean isElementalAttack() { return elementalAttack; }
    public void addMobEffect(MobEffectInstance effect) { mobEffects.add(effect); }

    public void setAge(int age) { this.age = age; }
    public int getAge() { return age; }
    public void setLife(int life) { this.life = life; }
    public int getLife() { return life; }

    public void setSize(float size) { entityData.set(SIZE, size); }
    public float getSize() { return entityData == null ? 1.0F : entityData.get(SIZE); }
    public void setVisualSize(float size) { this.visualSize = size; }
    public float getVisualSize() { return visualSize; }

    public ResourceKey<DamageType> getDamageType() { return TensuraDamageTypes.MAGIC; }
    public ResourceKey<DamageType> getSecondaryDamageType() { return TensuraDamageTypes.MAGIC; }

    /** A source of the type dealt by this entity for its owner and skill; the stand-in records no cost. */
    public DamageSource getDamageSource(ResourceKey<DamageType> type, float costMultiplier) {
        return TensuraDamageHelper.getDamageSource(type, this, getOwner(), skillInstance);
    }

    public DamageSource getDamageSource() { return getDamageSource(getDamageType(), 1.0F); }

    /** Adds one tick of age; true when the life is used up. */
    protected boolean tickAge() {
        age++;
        return life >= 0 && age > life;
    }

    /** Deals the primary, then the secondary damage (the latter ignoring hurt cooldown). True if either landed. */
    public boolean dealDamage(Entity target) {
        boolean hurt = damage > 0 && target.hurt(getDamageSource(getDamageType(), 1.0F), damage);
        if (secondaryDamage > 0) {
            target.invulnerableTime = 0;
            hurt |= target.hurt(getDamageSource(elementalAttack ? getSecondaryDamageType() : getDamageType(), 0.0F), secondaryDamage);
        }
        return hurt;
    }

    /** Pushes the target away from this entity by the knock force. */
    public void knockBack(Entity target) {
        Vec3 away = target.position().subtract(position());
        Vec3 flat = new Vec3(away.x, 0, away.z);
        if (flat.lengthSqr() < 1.0E-6) flat = getDeltaMovement();
        if (flat.lengthSqr() < 1.0E-6) return;
        Vec3 push = flat.normalize().scale(knockForce * 0.5);
        target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.1, push.z));
        target.hasImpulse = true;
    }

    public void applyBurn(Entity target) {
        if (burnTicks > 0 && target instanceof LivingEntity living) living.igniteForSeconds((int) Math.ceil(burnTicks / 20.0));
    }

    /** Applies this entity's effects; true if any was taken. */
    public boolean applyMobEffects(LivingEntity target) {
        boolean applied = false;
        for (MobEffectInstance effect : mobEffects)
            applied |= TensuraMobEffect.addEffect(target, new MobEffectInstance(effect), getOwner(),
                    skillInstance == null ? null : skillInstance.getSkill(), mode);
        return applied;
    }

    /** Burns, damages (unless HIT_NO_DAMAGE), applies effects and knocks back; PASS hits nothing. */
    protected boolean hitEntity(Entity entity, EntityEvents.ProjectileHitResult result) {
        if (result == EntityEvents.ProjectileHitResult.PASS) return false;
        boolean success = false;
        if (burnTicks > 0) { applyBurn(entity); success = true; }
        if (result != EntityEvents.ProjectileHitResult.HIT_NO_DAMAGE) {
            boolean damaged = dealDamage(entity);
            if (entity instanceof LivingEntity living && (damaged || damage <= 0 && secondaryDamage <= 0)) success |= applyMobEffects(living);
            success |= damaged;
            if (knockForce > 0) { knockBack(entity); success = true; }
        }
        return success;
    }

    /** Living, not this entity's owner nor an ally of it. */
    protected boolean canHitEntity(Entity entity) {
        Entity owner = getOwner();
        return entity != this && entity != owner && entity.isAlive() && entity instanceof LivingEntity living
                && !living.isSpectator() && !(owner instanceof LivingEntity o && SubordinateHelper.isAlly(o, living));
    }

    /** Living entities this entity may hit whose box (grown by {@code inflate}) the segment crosses, nearest first. */
    protected List<LivingEntity> targetsAlong(Vec3 from, Vec3 to, double inflate) {
        AABB area = new AABB(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z),
                Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z)).inflate(inflate + 1.0);
        List<LivingEntity> hits = new ArrayList<>();
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, area, this::canHitEntity)) {
            AABB box = e.getBoundingBox().inflate(inflate);
            if (box.contains(from) || box.clip(from, to).isPresent()) hits.add(e);
        }
        hits.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        return hits;
    }

    /** Where the segment first meets a block, or {@code to}. */
    protected Vec3 clipBlocks(Vec3 from, Vec3 to) {
        BlockHitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    public EntityDimensions getDimensions(Pose pose) { return EntityDimensions.fixed(getSize(), getSize()); }
    public boolean isPickable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isPushable() { return false; }

    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
        tag.putInt("Life", life);
        tag.putInt("Mode", mode);
        tag.putFloat("Damage", damage);
        tag.putFloat("SecondaryDamage", secondaryDamage);
        tag.putFloat("KnockForce", knockForce);
        tag.putInt("BurnTicks", burnTicks);
        tag.putFloat("Size", getSize());
        if (skillInstance != null) tag.put("Skill", skillInstance.toNBT());
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        age = tag.getInt("Age");
        life = tag.contains("Life") ? tag.getInt("Life") : -1;
        mode = tag.getInt("Mode");
        damage = tag.getFloat("Damage");
        secondaryDamage = tag.getFloat("SecondaryDamage");
        knockForce = tag.getFloat("KnockForce");
        burnTicks = tag.getInt("BurnTicks");
        if (tag.contains("Size")) setSize(tag.getFloat("Size"));
        if (tag.contains("Skill")) skillInstance = ManasSkillInstance.fromNBT(tag.getCompound("Skill"));
    }
}
