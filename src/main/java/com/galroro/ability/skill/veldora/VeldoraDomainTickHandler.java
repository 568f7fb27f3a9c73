/*
 * Server-side event hooks that drive the Veldora skill on every player tick and end its slash and
 * domain state when a player logs out or changes dimension. For players who have the skill, each
 * tick works out whether it is held in a slash mode, passes that to validateSlashState, then ticks
 * the domain, and finally lets the skill storage mark the instance dirty.
 */
package com.galroro.ability.skill.veldora;

import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "galroro")
public final class VeldoraDomainTickHandler {
    private VeldoraDomainTickHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        Skills skills = SkillAPI.getSkillsFrom(serverPlayer);
        skills.getSkill(GalroRoSkills.VELDORA.get()).ifPresent(instance -> {
            VeldoraSkill skill = GalroRoSkills.VELDORA.get();
            // The flag is true only when a held entry is this same skill and its mode is a slash
            // mode; any other held skill, or Veldora held in another mode, gives false.
            boolean slashHeld = skills.getHeldSkills().stream().anyMatch(held -> held.getSkill() == skill && VeldoraSkill.isSlashMode(held.getMode()));
            // Slash validation runs before the domain tick on every tick, with the held state of
            // the current tick.
            skill.validateSlashState(instance, serverPlayer, slashHeld);
            skill.tickDomain(instance, serverPlayer);
            skills.checkAndMarkDirty(instance);
        });
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stopDomain(player);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stopDomain(player);
    }

    /**
     * Players without the skill are skipped. Slash state is stopped before domain state, and the
     * instance is then checked for changes so the stopped state is kept.
     */
    private static void stopDomain(ServerPlayer player) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance instance = skills.getSkill(GalroRoSkills.VELDORA.get()).orElse(null);
        if (instance == null) return;
        GalroRoSkills.VELDORA.get().stopSlashState(instance, player);
        GalroRoSkills.VELDORA.get().stopDomainState(instance, player);
        skills.checkAndMarkDirty(instance);
    }
}
