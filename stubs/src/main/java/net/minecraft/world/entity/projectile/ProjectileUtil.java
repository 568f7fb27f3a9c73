// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /**
     * The nearest entity (other than the shooter, passing the filter) in the search box whose box, grown by its
     * pick radius, the segment start-end enters within maxDistanceSqr of start; null if none.
     */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB searchBox, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hitEntity = null;
        Vec3 hitPos = null;
        for (Entity candidate : shooter.level().getEntities(shooter, searchBox, filter)) {
            AABB box = candidate.getBoundingBox().inflate(candidate.getPickRadius());
            Vec3 pos = start;
            if (!box.contains(start)) {
                Optional<Vec3> clip = box.clip(start, end);
                if (clip.isEmpty()) continue;
                pos = clip.get();
            }
            double distance = start.distanceToSqr(pos);
            if (distance <= best && (hitEntity == null || distance < best)) {
                hitEntity = candidate;
                hitPos = pos;
                best = distance;
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitPos);
    }
}
