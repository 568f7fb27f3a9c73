/*
 * Static helpers that pick and vet targets for the Asmodeus abilities and handle their magicule
 * payments. aimedEntity casts a ray from the owner's eyes that stops at the first block collider,
 * and aimedLiving narrows the hit to a living entity. canAttack applies the liveness, same-level,
 * pet, ally and PvP checks, and isHostile builds on it when the config excludes friendly targets.
 * The magicule methods read and write the owner's Tensura existence storage, and nonnegative turns
 * every configured number into a finite value of zero or more.
 */
package com.galroro.ability.skill.asmodeus;

import com.galroro.config.AsmodeusConfig;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class AsmodeusTargets {
    private AsmodeusTargets() {
    }

    public static @Nullable Entity aimedEntity(LivingEntity owner, double configuredRange) {
        // The range is capped at 256 blocks, and a NaN or negative value becomes 0, which returns
        // null. For example, a configured 1000 casts only 256 blocks.
        double range = Math.min(256.0D, nonnegative(configuredRange));
        if (range <= 0.0D) return null;
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle().scale(range);
        Vec3 end = eye.add(look);
        Vec3 block = owner.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).getLocation();
        // The distance stays squared for the entity search. A wall 10 blocks away caps the search
        // at 100 even with a range of 64, so entities behind blocks are not picked.
        double distance = Math.min(range * range, eye.distanceToSqr(block));
        // The search box is the owner's box swept along the look vector and grown by one block on
        // every side. The owner, spectators and unpickable entities are skipped.
        EntityHitResult result = ProjectileUtil.getEntityHitResult(owner, eye, end,
                owner.getBoundingBox().expandTowards(look).inflate(1.0D),
                entity -> entity != owner && !entity.isSpectator() && entity.isPickable(), distance);
        return result == null ? null : result.getEntity();
    }

    public static @Nullable LivingEntity aimedLiving(LivingEntity owner, double range) {
        Entity entity = aimedEntity(owner, range);
        // A dead living hit counts as no target, so callers only ever get a living, alive entity
        // or null.
        return entity instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    /**
     * The owner itself, players and dead entities are never pets. Tamed animals and horses must be
     * tame and carry the owner's UUID. Tensura subordinates match on the owner UUID when tame and
     * otherwise on their summoner. Any other entity matches on its owner UUID if it has one, else
     * on its summoner.
     */
    public static boolean isOwnedPet(LivingEntity owner, LivingEntity target) {
        if (owner == target || target instanceof Player || !target.isAlive()) return false;
        UUID ownerId = owner.getUUID();
        if (target instanceof TamableAnimal tamed) {
            return tamed.isTame() && ownerId.equals(tamed.getOwnerUUID());
        }
        if (target instanceof AbstractHorse horse) {
            return horse.isTamed() && ownerId.equals(horse.getOwnerUUID());
        }
        if (target instanceof ISubordinate subordinate) {
            return subordinate.isTame()
                    ? ownerId.equals(subordinate.getOwnerUUID())
                    : ownerId.equals(TensuraStorages.getExistenceFrom(target).getSummoner());
        }
        if (target instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) {
            return ownerId.equals(ownable.getOwnerUUID());
        }
        return ownerId.equals(TensuraStorages.getExistenceFrom(target).getSummoner());
    }

    public static boolean isHostile(LivingEntity owner, LivingEntity target) {
        if (!canAttack(owner, target)) return false;
        var settings = AsmodeusConfig.settings();
        // With friendly exclusion off, every attackable target is hostile. With it on, players and
        // anything that targeted or fought the owner count first.
        if (!settings.excludeFriendlyTargets) return true;
        if (target instanceof Player) return true;
        if (target instanceof Mob mob && mob.getTarget() == owner) return true;
        if (target.getLastHurtByMob() == owner || target.getLastHurtMob() == owner) return true;
        // These checks are reached only when the target has not engaged the owner. Owned or
        // summoned creatures stay out, and only Enemy mobs remain hostile.
        if (target instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) return false;
        if (TensuraStorages.getExistenceFrom(target).getSummoner() != null) return false;
        return target instanceof Enemy;
    }

    public static boolean canAttack(LivingEntity owner, LivingEntity target) {
        // A target is rejected if either side is dead, if it is removed or spectating, or if it is
        // in another level. Pets are rejected next, and then allies when friendly exclusion is on.
        if (owner == target || !owner.isAlive() || !target.isAlive()
                || target.isRemoved() || target.isSpectator()
                || owner.level() != target.level()) {
            return false;
        }
        if (isOwnedPet(owner, target)) return false;
        var settings = AsmodeusConfig.settings();
        if (settings.excludeFriendlyTargets
                && (owner.isAlliedTo(target) || SubordinateHelper.isAlly(owner, target))) {
            return false;
        }
        if (target instanceof Player player) {
            if (player.getAbilities().invulnerable) return false;
            if (settings.respectPvp) {
                // With respectPvp on, a player can only be hit on a server level that allows PvP,
                // and a player owner must also pass its own canHarmPlayer check.
                if (!(owner.level() instanceof ServerLevel level) || !level.getServer().isPvpAllowed()) {
                    return false;
                }
                if (owner instanceof Player attacker && !attacker.canHarmPlayer(player)) return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the cost is paid or free. It returns false on the client, for a non-finite
     * config value or when funds are short. For example, with 100 available, a cost of 30 leaves
     * 70 and returns true, while a cost of 150 takes nothing and returns false.
     */
    public static boolean payMagicules(LivingEntity owner, double configuredCost) {
        if (owner.level().isClientSide() || !Double.isFinite(configuredCost)) return false;
        double cost = effectiveMagiculeCost(owner, configuredCost);
        // Owners with infinite materials, and zero or invalid costs, pass without touching
        // storage.
        if (cost == 0.0D) return true;
        var existence = TensuraStorages.getExistenceFrom(owner);
        double available = Math.max(0.0D, existence.getMagicule());
        if (!Double.isFinite(available) || available < cost) return false;
        if (cost > 0.0D) {
            existence.setMagicule(Math.max(0.0D, available - cost));
            existence.markDirty();
        }
        return true;
    }

    public static double effectiveMagiculeCost(LivingEntity owner, double configuredCost) {
        return owner.hasInfiniteMaterials() ? 0.0D : nonnegative(configuredCost);
    }

    /**
     * Refunds are skipped on the client, for infinite-material owners and for non-positive or
     * non-finite amounts. A corrupt stored value is reset to zero before the amount is added.
     */
    public static void refundMagicules(LivingEntity owner, double amount) {
        if (owner.level().isClientSide() || owner.hasInfiniteMaterials()
                || amount <= 0.0D || !Double.isFinite(amount)) {
            return;
        }
        var existence = TensuraStorages.getExistenceFrom(owner);
        existence.setMagicule(nonnegative(existence.getMagicule()) + amount);
        existence.markDirty();
    }

    public static double nonnegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}
