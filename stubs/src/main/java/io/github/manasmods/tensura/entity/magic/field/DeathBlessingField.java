// Stand-in for Tensura (death blessing field): written from galroro's call sites.
package io.github.manasmods.tensura.entity.magic.field;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.template.TensuraProjectile;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A field of radius {@link #getSize} around its position. After a casting time of
 * {@value #CAST_TICKS} ticks it hits every living entity in the radius once a second with death
 * blessing damage, until its life (counted after the cast) is used up.
 */
public class DeathBlessingField extends TensuraProjectile implements GeoEntity {
    public static final int CAST_TICKS = 20;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DeathBlessingField(EntityType<? extends DeathBlessingField> type, Level level) {
        super(type, level);
        setLife(100);
    }

    @Override public ResourceKey<DamageType> getDamageType() { return TensuraDamageTypes.DEATH_BLESS; }

    /** Life including the casting time. */
    public int getActualLife() { return getLife() + CAST_TICKS; }

    public boolean isCastedTooEarly() { return getAge() < CAST_TICKS; }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        setAge(getAge() + 1);
        if (!level().isClientSide() && getLife() >= 0 && getAge() >= getActualLife()) { discard(); return; }
        if (!isCastedTooEarly() && getAge() % 20 == 0) hitTarget(level().isClientSide());
    }

    protected void hitTarget(boolean client) {
        if (!client) applyEntityHit();
    }

    /** Applies the field to every living entity it may hit within its radius. */
    public void applyEntityHit() {
        double radius = getSize();
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius),
                e -> canHitEntity(e) && e.distanceToSqr(position()) <= radius * radius))
            applyEffect(target, true);
    }

    public void applyEffect(LivingEntity target, boolean isEntity) {
        dealDamage(target);
        applyMobEffects(target);
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    public double getTick(Object object) { return tickCount; }
}
