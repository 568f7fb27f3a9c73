// Stand-in for Tensura (fire bolt spell): written from galroro's call sites.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Fire damage; sets what it hits on fire for 3 seconds. */
public class FireBoltProjectile extends TensuraFlyingProjectile {
    public FireBoltProjectile(EntityType<? extends FireBoltProjectile> type, Level level) {
        super(type, level);
        setBurnTicks(60);
    }

    public FireBoltProjectile(Level level, LivingEntity owner) {
        super(MiscEntityTypes.FIRE_BOLT.get(), level, owner);
        setBurnTicks(60);
    }

    @Override public ResourceKey<DamageType> getDamageType() { return TensuraDamageTypes.FIRE_ELEMENTAL; }
}
