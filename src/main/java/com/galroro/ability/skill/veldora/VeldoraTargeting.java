/*
 * Decides which living entities count as enemies of a slasher and gathers the nearest ones in line
 * of sight, within a radius capped at 64 blocks. Results are ordered by distance and then by
 * entity id, and are capped at 32.
 */
package com.galroro.ability.skill.veldora;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class VeldoraTargeting {
    private VeldoraTargeting() {
    }

    public static boolean isEnemy(LivingEntity slasher, LivingEntity candidate) {
        // Self, dead or spectating entities, other levels, allies in either direction, tamed
        // animals and the slasher's own clones are never enemies.
        if (candidate == slasher || !candidate.isAlive() || candidate.isSpectator() || candidate.level() != slasher.level()) return false;
        if (candidate.isAlliedTo(slasher) || slasher.isAlliedTo(candidate)) return false;
        if (candidate instanceof TamableAnimal tamableAnimal && tamableAnimal.isTame()) return false;
        if (candidate instanceof CloneEntity clone && slasher.getUUID().equals(clone.getOwnerUUID())) return false;
        // A player counts only when both sides are players, the server allows PvP, canHarmPlayer
        // agrees and the target is not invulnerable.
        if (candidate instanceof Player target) {
            if (target.getAbilities().invulnerable) return false;
            return slasher instanceof Player attacker && slasher.getServer() != null && slasher.getServer().isPvpAllowed() && attacker.canHarmPlayer(target);
        }
        // Other entities count if they implement Enemy or are mobs currently targeting the
        // slasher.
        return candidate instanceof Enemy || candidate instanceof Mob mob && mob.getTarget() == slasher;
    }

    public static List<LivingEntity> nearestEnemies(LivingEntity slasher, double radiusBlocks, int limit) {
        // A non-finite or non-positive radius, or a non-positive limit, yields an empty list.
        if (!Double.isFinite(radiusBlocks) || radiusBlocks <= 0D || limit <= 0) return List.of();
        double radius = Math.min(64D, radiusBlocks);
        // The inflated box is a coarse query; the filter then applies the true spherical distance
        // and a line-of-sight check.
        AABB area = slasher.getBoundingBox().inflate(radius);
        return slasher.level().getEntitiesOfClass(LivingEntity.class, area, candidate ->
                        isEnemy(slasher, candidate) && slasher.distanceToSqr(candidate) <= radius * radius && slasher.hasLineOfSight(candidate)).stream()
                .sorted(Comparator.<LivingEntity>comparingDouble(slasher::distanceToSqr).thenComparingInt(Entity::getId))
                .limit(Math.min(32, limit))
                .toList();
    }
}
