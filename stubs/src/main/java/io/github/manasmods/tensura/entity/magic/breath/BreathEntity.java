// Stand-in for Tensura (breath attacks): written from galroro's call sites.
package io.github.manasmods.tensura.entity.magic.breath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.template.TensuraProjectile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A breath blown from the owner's eyes along their look for {@link #getLength} blocks (up to the
 * first block). Each tick it damages the living entities in it (hurt cooldowns apply). It lasts
 * while {@link #spawnBreathEntity} keeps refreshing it and ends {@value #REFRESH_TICKS} ticks after
 * the last refresh. The skill instance's tag "BreathEntity" holds the id of the live breath.
 */
public class BreathEntity extends TensuraProjectile {
    public static final int REFRESH_TICKS = 5;
    private final ResourceKey<DamageType> damageType;
    private float length = 5.0F;

    public BreathEntity(EntityType<? extends BreathEntity> type, Level level, ResourceKey<DamageType> damageType) {
        super(type, level);
        this.damageType = damageType;
        setLife(REFRESH_TICKS);
        setSize(1.5F);
    }

    public BreathEntity(EntityType<? extends BreathEntity> type, Level level) {
        this(type, level, TensuraDamageTypes.MAGIC);
    }

    /** The owner's breath from this skill instance, created when none is alive, refreshed with this damage. Null on the client. */
    public static BreathEntity spawnBreathEntity(EntityType<? extends BreathEntity> type, LivingEntity owner, ManasSkillInstance instance,
                                                 float damage, TensuraSkill skill, int mode) {
        if (!(owner.level() instanceof ServerLevel level)) return null;
        CompoundTag tag = instance.getOrCreateTag();
        Entity old = tag.getInt("BreathEntity") == 0 ? null : level.getEntity(tag.getInt("BreathEntity"));
        BreathEntity breath = old instanceof BreathEntity b && b.isAlive() && b.getType() == type ? b : null;
        if (breath == null) {
            breath = type.create(level);
            if (breath == null) return null;
            breath.setSkill(owner, instance, skill, mode);
            breath.follow(owner);
            level.addFreshEntity(breath);
            tag.putInt("BreathEntity", breath.getId());
            instance.markDirty();
        }
        breath.setDamage(damage);
        breath.setAge(0);
        return breath;
    }

    @Override public ResourceKey<DamageType> getDamageType() { return damageType; }

    public void setLength(float length) { this.length = length; }
    public float getLength() { return length; }

    private void follow(LivingEntity owner) {
        setPos(owner.getEyePosition());
        setYRot(owner.getYRot());
        setXRot(owner.getXRot());
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isRemoved()) return;
        if (tickAge() || !(getOwner() instanceof LivingEntity owner) || !owner.isAlive()) { discard(); return; }
        follow(owner);
        Vec3 from = position();
        Vec3 to = clipBlocks(from, from.add(owner.getLookAngle().scale(length)));
        for (LivingEntity target : targetsAlong(from, to, getSize() / 2)) dealDamage(target);
    }
}
