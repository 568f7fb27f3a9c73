// Stand-in for Tensura (what an entity is looking at): written from galroro's call sites.
package io.github.manasmods.tensura.util;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ObjectSelectionHelper {
    private ObjectSelectionHelper() {}

    /** The entity with that UUID in this level (else in any level of the server), if it passes the filter. */
    public static Entity getEntityFromUUID(ServerLevel level, UUID id, Predicate<Entity> filter) {
        if (id == null) return null;
        Entity entity = level.getEntity(id);
        if (entity == null && level.getServer() != null)
            for (ServerLevel other : level.getServer().getAllLevels()) if ((entity = other.getEntity(id)) != null) break;
        return entity != null && filter.test(entity) ? entity : null;
    }

    /** The block the entity looks at within {@code range} (a miss ends at the end of the range). */
    public static BlockHitResult getPlayerPOVHitResult(Level level, LivingEntity entity, ClipContext.Fluid fluid, double range) {
        Vec3 eye = entity.getEyePosition();
        return level.clip(new ClipContext(eye, eye.add(entity.getViewVector(1.0F).scale(range)), ClipContext.Block.COLLIDER, fluid, entity));
    }

    /** The living entity looked at within {@code range}; blocks stop the look unless {@code throughBlocks}. Allies count (subordinates are gift targets). */
    public static LivingEntity getTargetingEntity(LivingEntity entity, double range, boolean throughBlocks) {
        return getTargetingEntity(LivingEntity.class, entity, range, 0.0, throughBlocks, true, true);
    }

    public static <T extends LivingEntity> T getTargetingEntity(Class<T> type, LivingEntity entity, double range, double inflate,
                                                               boolean throughBlocks) {
        return getTargetingEntity(type, entity, range, inflate, throughBlocks, true, true);
    }

    /**
     * The nearest entity of the type whose box, grown by {@code inflate}, lies on the entity's line
     * of sight within {@code range}. Blocks end the line unless {@code throughBlocks}; dead ones are
     * skipped when {@code onlyAlive}, and allies unless {@code includeAllies}. Spectators never count.
     */
    public static <T extends LivingEntity> T getTargetingEntity(Class<T> type, LivingEntity entity, double range, double inflate,
                                                               boolean throughBlocks, boolean onlyAlive, boolean includeAllies) {
        Vec3 eye = entity.getEyePosition();
        Vec3 end = eye.add(entity.getViewVector(1.0F).scale(range));
        if (!throughBlocks) {
            BlockHitResult hit = entity.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
        }
        AABB area = new AABB(Math.min(eye.x, end.x), Math.min(eye.y, end.y), Math.min(eye.z, end.z),
                Math.max(eye.x, end.x), Math.max(eye.y, end.y), Math.max(eye.z, end.z)).inflate(1.0 + inflate);
        T best = null;
        double bestDistance = Double.MAX_VALUE;
        for (T candidate : entity.level().getEntitiesOfClass(type, area, e -> e != entity && !e.isSpectator()
                && (!onlyAlive || e.isAlive()) && (includeAllies || !SubordinateHelper.isAlly(entity, e)))) {
            AABB box = candidate.getBoundingBox().inflate(inflate);
            Optional<Vec3> point = box.contains(eye) ? Optional.of(eye) : box.clip(eye, end);
            if (point.isPresent() && eye.distanceToSqr(point.get()) < bestDistance) {
                best = candidate;
                bestDistance = eye.distanceToSqr(point.get());
            }
        }
        return best;
    }
}
