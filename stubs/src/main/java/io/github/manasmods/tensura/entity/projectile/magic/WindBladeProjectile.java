// Stand-in for Tensura (wind blade spell): written from galroro's call sites.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Wind-element damage. */
public class WindBladeProjectile extends TensuraFlyingProjectile {
    public WindBladeProjectile(EntityType<? extends WindBladeProjectile> type, Level level) {
        super(type, level);
    }

    public WindBladeProjectile(Level level, LivingEntity owner) {
        super(MiscEntityTypes.WIND_BLADE.get(), level, owner);
    }

    @Override public ResourceKey<DamageType> getDamageType() { return TensuraDamageTypes.WIND_ELEMENTAL; }
    @Override public ResourceKey<DamageType> getSecondaryDamageType() { return TensuraDamageTypes.WIND_ELEMENTAL; }
}
