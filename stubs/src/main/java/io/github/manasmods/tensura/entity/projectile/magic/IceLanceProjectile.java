// Stand-in for Tensura (ice lance spell): written from galroro's call sites.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Water-element damage; slows what it hits for 3 seconds. */
public class IceLanceProjectile extends TensuraFlyingProjectile {
    public IceLanceProjectile(EntityType<? extends IceLanceProjectile> type, Level level) {
        super(type, level);
        addMobEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0));
    }

    public IceLanceProjectile(Level level, LivingEntity owner) {
        super(MiscEntityTypes.ICE_LANCE.get(), level, owner);
        addMobEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0));
    }

    @Override public ResourceKey<DamageType> getDamageType() { return TensuraDamageTypes.WATER_ELEMENTAL; }
}
