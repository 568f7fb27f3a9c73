// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity.projectile;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/** What happens to a projectile that is deflected by what it hit. */
@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, hit, random) -> {};
    ProjectileDeflection REVERSE = (projectile, hit, random) -> projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-0.5D));

    void deflect(Projectile projectile, Entity hitEntity, RandomSource random);
}
