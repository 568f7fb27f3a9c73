// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * An explosion: damages and pushes the entities within twice its radius (scaled by how much of
 * them the centre sees) and, unless it keeps blocks, removes the blocks in its radius whose blast
 * resistance its power overcomes. Fire and drops are not made.
 */
public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                     Vec3 center, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level; this.source = source; this.center = center; this.radius = radius; this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.damageCalculator = calculator == null ? new ExplosionDamageCalculator() : calculator;
        // The source entity counts as both the direct and the causing entity, while the game
        // credits the owner of a projectile or the igniter of primed TNT as the cause.
        this.damageSource = damageSource == null ? level.damageSources().explosion(source, source) : damageSource;
    }

    public Vec3 center() { return center; }
    public float radius() { return radius; }
    public boolean fire() { return fire; }
    public Level level() { return level; }
    @Nullable public Entity getDirectSourceEntity() { return source; }
    public DamageSource getDamageSource() { return damageSource; }
    public BlockInteraction getBlockInteraction() { return blockInteraction; }
    public List<BlockPos> getToBlow() { return toBlow; }

    public void explode() {
        // TRIGGER_BLOCK and DESTROY_WITH_DECAY break blocks here just like DESTROY, unlike the
        // game, where TRIGGER_BLOCK only triggers blocks such as buttons and doors.
        if (blockInteraction != BlockInteraction.KEEP) collectBlocks();
        double reach = radius * 2.0;
        AABB box = new AABB(center.x - reach - 1, center.y - reach - 1, center.z - reach - 1, center.x + reach + 1, center.y + reach + 1, center.z + reach + 1);
        for (Entity entity : level.getEntities(source, box, e -> true)) {
            double dist = Math.sqrt(entity.position().distanceToSqr(center)) / reach;
            if (dist > 1.0) continue;
            // The push runs from the entity's feet, while the game aims it at the entity's eyes,
            // except for primed TNT.
            Vec3 push = entity.position().subtract(center);
            if (push.lengthSqr() == 0) continue;
            if (damageCalculator.shouldDamageEntity(this, entity)) entity.hurt(damageSource, damageCalculator.getEntityDamageAmount(this, entity));
            double knock = (1.0 - dist) * getSeenPercent(center, entity) * damageCalculator.getKnockbackMultiplier(entity);
            entity.setDeltaMovement(entity.getDeltaMovement().add(push.normalize().scale(knock)));
        }
        for (BlockPos pos : toBlow) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Blocks in the radius that the remaining power (falling off with distance) breaks. */
    private void collectBlocks() {
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(center);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos pos = c.offset(dx, dy, dz);
            double dist = Vec3.atCenterOf(pos).distanceTo(center);
            if (dist > radius) continue;
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0) continue;
            float power = (float) (radius * (0.7 + level.random.nextDouble() * 0.6) * (1.0 - dist / radius) * 1.3);
            float resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state);
            if (power > (resistance + 0.3F) * 0.3F && damageCalculator.shouldBlockExplode(this, level, pos, state, power)) toBlow.add(pos);
        }
    }

    /** The share of sample points in the entity's box that have no block between them and the centre. */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB box = entity.getBoundingBox();
        int seen = 0, total = 0;
        for (int i = 0; i <= 2; i++) for (int j = 0; j <= 2; j++) for (int k = 0; k <= 2; k++) {
            Vec3 p = new Vec3(box.minX + box.getXsize() * i / 2, box.minY + box.getYsize() * j / 2, box.minZ + box.getZsize() * k / 2);
            if (entity.level().clip(new ClipContext(p, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType() == HitResult.Type.MISS) seen++;
            total++;
        }
        return (float) seen / total;
    }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
