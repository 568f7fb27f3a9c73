/*
 * Drives the Ciel skill's acquisition lifecycle from server-side events, reading flags from
 * CielState and handing the promotion steps to CielAwakening. Player ticks, throttled by a
 * configured interval, and logins do one of three things: restore the awakened flag, strip a Ciel
 * skill the player should not have, or advance the player by one stage. Damage between two
 * non-allied living entities stamps the combat time on each server-player party and re-checks the
 * naming unlock. Cloning copies the persisted state to the new player entity, and login, logout
 * and death each force-stop the emergency controller.
 */
package com.galroro.ability.skill.ciel;

import com.galroro.config.CielConfig;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "galroro")
public final class CielAwakeningHandler {
    private CielAwakeningHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The interval is clamped to at least 1 so a zero setting cannot cause a modulo by zero;
        // with an interval of 20, the rest runs once every 20 ticks of the player's tickCount.
        int interval = Math.max(1, CielConfig.settings().acquisitionCheckIntervalTicks);
        if (player.tickCount % interval != 0) {
            return;
        }

        // Restoration is tried before removal, so a player whose flag is missing but whose
        // instance lets CielAwakening restore it keeps the skill instead of losing it on the next
        // line.
        if (!CielState.isAwakened(player) && CielAwakening.restoreAwakenedMarkerFromInstance(player)) {
            CielAwakening.maintainSoulBoundSkill(player);
            return;
        }
        // A true result means Ciel was just forgotten, so this check ends without trying to
        // advance progress.
        if (!CielState.isAwakened(player) && removeUnawakenedCiel(player)) {
            return;
        }

        // The if/else chain advances at most one stage per check: maintain when awakened, try
        // awakening once naming is unlocked, otherwise try unlocking naming.
        if (CielState.isAwakened(player)) {
            CielAwakening.maintainSoulBoundSkill(player);
        } else if (CielState.isNamingUnlocked(player)) {
            CielAwakening.tryAwaken(player, false);
        } else {
            CielAwakening.tryUnlockNaming(player);
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        Entity source = event.getSource().getEntity();
        if (!(source instanceof LivingEntity attacker)) {
            return;
        }
        // Self-inflicted damage and damage between allies, checked in both directions, never count
        // as combat.
        if (source == target || target.isAlliedTo(attacker) || attacker.isAlliedTo(target)) {
            return;
        }
        // Each side is recorded on its own because the attacker or the target may not be a server
        // player.
        if (target instanceof ServerPlayer victim) {
            recordCombatAndCheck(victim);
        }
        if (attacker instanceof ServerPlayer player) {
            recordCombatAndCheck(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Copying onto the clone carries awakening and progress over to the new player entity.
        CielState.copyToClone(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // When the player is not awakened, the login order is: restore or remove, then try
            // awakening if naming is unlocked, then maintain if awakened. A removal returns early,
            // so forceStop is skipped in that case.
            if (!CielState.isAwakened(player) && CielAwakening.restoreAwakenedMarkerFromInstance(player)) {
                CielAwakening.maintainSoulBoundSkill(player);
            } else if (!CielState.isAwakened(player) && removeUnawakenedCiel(player)) {
                return;
            }
            if (!CielState.isAwakened(player) && CielState.isNamingUnlocked(player)) {
                CielAwakening.tryAwaken(player, false);
            }
            if (CielState.isAwakened(player)) {
                CielAwakening.maintainSoulBoundSkill(player);
            }
            // The emergency controller is force-stopped with false on login, logout and death
            // alike.
            CielEmergencyController.forceStop(player, false);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CielEmergencyController.forceStop(player, false);
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CielEmergencyController.forceStop(player, false);
        }
    }

    /**
     * Combat is recorded before the unlock check so that the check sees the hit that just
     * happened, without waiting for the next throttled tick.
     */
    private static void recordCombatAndCheck(ServerPlayer player) {
        CielState.recordCombat(player);
        CielAwakening.tryUnlockNaming(player);
    }

    /**
     * Returns false when the player has no Ciel. Otherwise the skill is forgotten inside
     * UltimateSkillProtector.withEvolutionRemoval, which receives Ciel's id, and the method
     * returns true.
     */
    private static boolean removeUnawakenedCiel(ServerPlayer player) {
        ResourceLocation cielId = GalroRoSkills.CIEL.getId();
        if (SkillAPI.getSkillsFrom(player).getSkill(cielId).isEmpty()) {
            return false;
        }
        UltimateSkillProtector.withEvolutionRemoval(
                player,
                List.of(cielId),
                () -> SkillAPI.getSkillsFrom(player).forgetSkill(cielId));
        return true;
    }

}
