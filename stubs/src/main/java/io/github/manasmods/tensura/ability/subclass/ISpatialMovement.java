// Stand-in for Tensura (abilities): written from galroro's call sites.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A skill with spatial movement (warp to a point, portals between warp points). */
public interface ISpatialMovement {
    default int getSpatialMovementModeIndex() { return 0; }

    default boolean canWarp(ManasSkillInstance instance, LivingEntity owner) { return true; }

    default boolean canPortal(ManasSkillInstance instance, LivingEntity owner) { return true; }

    default int getWarpChargeTick(ManasSkillInstance instance, LivingEntity owner) { return 20; }

    default int getWarpCooldown(ManasSkillInstance instance, LivingEntity owner) { return 5; }

    default double getPortalCost(double blocks) { return blocks; }

    /** Dimension ids ("ns:path") the skill cannot warp from or to; none by default. */
    default List<String> getBlacklistDimensions() { return List.of(); }

    /** The warp-point menu is a client screen, not rebuilt in the stand-in. */
    default void openSpatialMovementMenu(ServerPlayer player, ManasSkill skill) {}

    /** Moves the entity within its level. */
    static void warp(LivingEntity entity, double x, double y, double z) {
        if (entity.isPassenger()) entity.stopRiding();
        entity.teleportTo(x, y, z);
        entity.fallDistance = 0.0F;
    }

    /** Moves the entity to a position in the given dimension (players change level; others stay in theirs). */
    static void warp(LivingEntity entity, LivingEntity teleporter, double x, double y, double z, ResourceKey<Level> dimension) {
        if (entity.level().dimension().equals(dimension)) {
            warp(entity, x, y, z);
        } else if (entity instanceof ServerPlayer player && player.getServer() != null) {
            ServerLevel level = player.getServer().getLevel(dimension);
            if (level == null) return;
            if (player.isPassenger()) player.stopRiding();
            player.teleportTo(level, x, y, z, player.getYRot(), player.getXRot());
            player.fallDistance = 0.0F;
        }
    }
}
