/*
 * Handles a spatial key press for a skill instance: with shift held it cycles a sub-mode stored in
 * the instance tag, otherwise it acts on the current sub-mode. Mode 1 opens the skill's spatial
 * movement menu. Mode 0 ray-casts along the player's view, and mode 2 resolves a stored clone UUID
 * across all server levels; both then pass the target through safePosition before warping.
 * Cooldown and mastery are applied only when the warp actually moved the owner. ownedClones
 * supplies the sorted list that the cycling indexes into, so the stored UUID and that ordering
 * must agree between presses.
 */
package com.galroro.ability.skill.azathoth;

import com.galroro.config.AzathothConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

/** Shared safety and sub-mode behavior for spatial input. */
public final class AzathothSpatial {
    /**
     * Tag key for the int sub-mode: 0 (also the value when absent) is the view-targeted teleport,
     * 1 is the portal menu, 2 is warping to a clone.
     */
    private static final String MODE = "AzathothSpatialMode";
    /**
     * Holds the selected clone's UUID only while the mode is 2; it is removed on every cycle and
     * rewritten only when the new mode is 2.
     */
    private static final String DESTINATION = "AzathothSpatialClone";

    private AzathothSpatial() {}

    public static boolean isPortalMode(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(MODE) == 1;
    }

    /**
     * Scans every entity in every loaded server level, so cost grows with the total entity count;
     * an owner with no server gets an empty list.
     */
    public static List<CloneEntity> ownedClones(LivingEntity owner) {
        var result = new ArrayList<CloneEntity>();
        if (owner.getServer() == null) return result;
        for (var level : owner.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof CloneEntity clone && clone.isAlive()
                        && owner.getUUID().equals(clone.getOwnerUUID())) {
                    result.add(clone);
                }
            }
        }
        // Sorting by UUID keeps the order stable between presses so a stored clone can be found
        // again. Example: clones A<B<C with DESTINATION=B gives index 1, and the next press
        // selects C.
        result.sort(Comparator.comparing(Entity::getUUID));
        return result;
    }

    public static void onSpatialPressed(ManasSkillInstance instance, LivingEntity owner, int key,
            int mode) {
        if (!(owner instanceof ServerPlayer player)) return;
        var tag = instance.getOrCreateTag();
        // A shift press only changes and announces the sub-mode; it never teleports and skips the
        // cooldown check.
        if (owner.isShiftKeyDown()) {
            var clones = ownedClones(owner);
            int current = tag.getInt(MODE);
            int index = -1;
            // index stays -1 if the stored clone is dead, gone or no longer owned, which sends the
            // cycle back to mode 0.
            if (current == 2 && tag.hasUUID(DESTINATION)) {
                for (int i = 0; i < clones.size(); i++) {
                    if (clones.get(i).getUUID().equals(tag.getUUID(DESTINATION))) {
                        index = i;
                        break;
                    }
                }
            }
            // Transitions are 0→1, 1→2 if any clone exists (else 0), and 2→2 while a clone follows
            // the current one (else 0). Example with two clones: 1 → 2 on clone 0 → 2 on clone 1 →
            // 0.
            int next = current == 0 ? 1 : (current == 1 && !clones.isEmpty()) ? 2
                    : (current == 2 && index >= 0 && index + 1 < clones.size()) ? 2 : 0;
            tag.putInt(MODE, next);
            tag.remove(DESTINATION);
            Component label;
            if (next == 2) {
                // From mode 1 the first clone is chosen; from mode 2 the following one, which
                // exists because the transition required index + 1 < size.
                int nextIndex = current == 1 ? 0 : index + 1;
                var clone = clones.get(nextIndex);
                tag.putUUID(DESTINATION, clone.getUUID());
                label = Component.translatable("galroro.skill.azathoth.spatial.clone",
                        nextIndex + 1, clone.blockPosition().getX(), clone.blockPosition().getY(),
                        clone.blockPosition().getZ());
            } else {
                label = Component.translatable("galroro.skill.azathoth.spatial."
                        + (next == 0 ? "teleport" : "portal"));
            }
            announceSubMode(player, label);
            instance.markDirty();
            return;
        }
        // Cooldown and the teleport-blockade check both run before any target is computed, so a
        // blocked press does no searching.
        if (instance.onCoolDown(mode)) return;
        if (SkillUtils.shouldCancelTeleportation(
                owner)) {
            player.displayClientMessage(
                    Component.translatable("tensura.skill.spatial_blockade"), true);
            return;
        }
        if (isPortalMode(instance)) {
            ((ISpatialMovement) instance.getSkill()).openSpatialMovementMenu(player,
                    instance.getSkill());
            return;
        }
        var destinationLevel = player.serverLevel();
        Vec3 destination;
        // A mode of 2 without a stored UUID falls through to the view-targeted teleport.
        if (tag.getInt(MODE) == 2 && tag.hasUUID(DESTINATION)) {
            CloneEntity clone = null;
            // The clone may be in another dimension, so every level is searched; liveness and
            // ownership are rechecked because they can change after selection.
            for (var level : player.server.getAllLevels()) {
                var entity = level.getEntity(tag.getUUID(DESTINATION));
                if (entity instanceof CloneEntity c && c.isAlive()
                        && owner.getUUID().equals(c.getOwnerUUID())) {
                    clone = c;
                    break;
                }
            }
            if (clone == null || SkillUtils.shouldCancelTeleportation(
                    clone)) {
                fail(player);
                return;
            }
            destinationLevel = (ServerLevel) clone.level();
            var movement = (ISpatialMovement) instance.getSkill();
            // The warp is refused if either the clone's dimension or the player's current
            // dimension is in the skill's blacklist.
            if (movement.getBlacklistDimensions().contains(destinationLevel.dimension().location()
                            .toString())
                    || movement.getBlacklistDimensions().contains(player.level().dimension()
                            .location().toString())) {
                fail(player);
                return;
            }
            destination = safePosition(owner, destinationLevel, clone.position());
        } else {
            // Range is held to 1–256 whatever the config says. The hit point is pulled back 0.6
            // blocks along the look direction so the search starts in front of the struck surface.
            var hit = ObjectSelectionHelper.getPlayerPOVHitResult(player.level(), owner,
                    ClipContext.Fluid.NONE,
                    Math.clamp(AzathothConfig.settings().teleportRange, 1.0, 256.0));
            destination = safePosition(owner, destinationLevel,
                    hit.getLocation().subtract(owner.getLookAngle().scale(0.6)));
        }
        if (destination == null) {
            fail(player);
            return;
        }
        // Energy is checked only after a destination has been found, so targeting failures return
        // before it.
        if (EnergyHelper.isOutOfEnergy(owner, instance, mode)) return;
        var before = owner.position();
        var beforeDimension = owner.level().dimension();
        ISpatialMovement.warp(owner, owner, destination.x, destination.y, destination.z,
                destinationLevel.dimension());
        // Success means a dimension change or moving more than 0.1 blocks (squared distance 0.01);
        // a warp with no effect grants no cooldown or mastery. A negative configured cooldown
        // becomes 0.
        if (owner.level().dimension() != beforeDimension
                || owner.position().distanceToSqr(before) > 0.01) {
            instance.setCoolDown(Math.max(0, AzathothConfig.settings().teleportCooldownSeconds),
                    mode);
            instance.addMasteryPoint(owner);
        }
    }

    /**
     * Tries square rings of radius 0, 1 and 2 around the requested block, and for each ring tries
     * heights from 2 above down to 4 below. It returns the first loaded, in-bounds spot inside the
     * border that has a full collision block underneath and where the owner's moved hitbox meets
     * no blocks or liquid, or null if none qualifies.
     */
    public static Vec3 safePosition(LivingEntity owner, ServerLevel level, Vec3 requested) {
        var center = BlockPos.containing(requested);
        for (int radius = 0; radius <= 2; radius++) {
            for (int dy = 2; dy >= -4; dy--) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Interior cells are skipped, so each radius visits only its perimeter: 1
                        // cell at radius 0, 8 at radius 1 and 16 at radius 2.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                        var feet = center.offset(dx, dy, dz);
                        if (!level.hasChunkAt(feet) || !level.isInWorldBounds(feet)
                                || !level.getWorldBorder().isWithinBounds(feet)) continue;
                        var result = Vec3.atBottomCenterOf(feet);
                        // The owner's own bounding box is shifted to the candidate, so the test
                        // uses the exact hitbox size.
                        var box = owner.getBoundingBox().move(result.subtract(owner.position()));
                        if (level.getBlockState(feet.below()).isCollisionShapeFullBlock(level,
                                        feet.below())
                                && level.noCollision(owner, box) && !level.containsAnyLiquid(box))
                            return result;
                    }
                }
            }
        }
        return null;
    }

    private static void fail(ServerPlayer player) {
        player.displayClientMessage(Component.translatable("tensura.ability.activation_failed"),
                true);
    }

    /**
     * Shows the switch message on the action bar in gold, with the sub-mode label inserted.
     */
    public static void announceSubMode(Player player, Component label) {
        player.displayClientMessage(Component.translatable(
                        "galroro.skill.azathoth.submode.switched", label)
                .withStyle(ChatFormatting.GOLD), true);
    }
}
