// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Decides what an explosion damages and breaks; subclasses override to spare entities or blocks. */
public class ExplosionDamageCalculator {
    public float getBlockExplosionResistance(Explosion explosion, Level level, BlockPos pos, BlockState state) {
        return state.isAir() ? 0.0F : Math.max(state.getBlock().getExplosionResistance(), state.getFluidState().isEmpty() ? 0.0F : 100.0F);
    }

    public boolean shouldBlockExplode(Explosion explosion, Level level, BlockPos pos, BlockState state, float power) { return true; }

    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return true; }

    public float getKnockbackMultiplier(Entity entity) { return 1.0F; }

    /** Vanilla's damage curve: full exposure at the centre gives 7 * diameter + 1. */
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        float diameter = explosion.radius() * 2.0F;
        double dist = Math.sqrt(entity.position().distanceToSqr(explosion.center())) / diameter;
        double impact = (1.0 - dist) * Explosion.getSeenPercent(explosion.center(), entity);
        return (float) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0);
    }
}
