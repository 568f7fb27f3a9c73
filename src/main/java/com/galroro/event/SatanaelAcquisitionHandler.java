/*
 * Grants the Satanael skill to players who have mastered Wrath, have a recorded witnessed named
 * death, and hold enough soul points, then removes their Wrath. onNamedEntityDeath records the
 * death. When an entity with a permanent owner and a non-blank name is killed by an entity other
 * than that owner, the owner's UUID is marked in SatanaelAcquisitionData and any
 * inactivity-reclaimed mark is cleared. tryGrantSatanael runs at once for an online owner and on
 * each player's interval tick. When the SATANAEL_TRULY_UNIQUE game rule is on, the overworld's
 * unique-skill storage records the holder and blocks a grant to anyone else.
 */
package com.galroro.event;

import com.galroro.config.SatanaelConfig;
import com.galroro.registry.GalroRoSkills;
import com.galroro.world.FoxAblazeGameRules;
import com.galroro.world.SatanaelAcquisitionData;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber
public final class SatanaelAcquisitionHandler {
    private SatanaelAcquisitionHandler() {}

    @SubscribeEvent
    public static void onNamedEntityDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Deaths on the client are ignored because the acquisition data lives on a ServerLevel.
        if (!(dead.level() instanceof ServerLevel level)) {
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(dead);
        UUID namingPlayerId = existence.getPermanentOwner();
        String tensuraName = existence.getName();
        // The entity must have a permanent owner and a non-blank name to count.
        if (namingPlayerId == null || tensuraName == null || tensuraName.isBlank()) {
            return;
        }

        Entity killer = event.getSource().getEntity();
        // A death with no killing entity, or one where the owner is the killer, is not recorded.
        if (killer == null || namingPlayerId.equals(killer.getUUID())) {
            return;
        }

        SatanaelAcquisitionData acquisitionData = SatanaelAcquisitionData.get(level);
        // A new witnessed death lifts an earlier inactivity reclaim, so the owner can acquire
        // Satanael again.
        acquisitionData.clearInactivityReclaimed(namingPlayerId);
        acquisitionData.markWitnessedNamedDeath(namingPlayerId);

        // An offline owner keeps the mark and is granted Satanael through the tick check after
        // logging in.
        ServerPlayer namingPlayer = level.getServer().getPlayerList().getPlayer(namingPlayerId);
        if (namingPlayer != null) {
            tryGrantSatanael(namingPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Clamped to at least 1 so the modulo never divides by zero.
        int interval = Math.max(1, SatanaelConfig.get().Satanael.acquisitionCheckIntervalTicks);
        if (player.tickCount % interval == 0) {
            tryGrantSatanael(player);
        }
    }

    private static void tryGrantSatanael(ServerPlayer player) {
        if (SkillUtils.hasSkill(player, GalroRoSkills.SATANAEL.get())) {
            return;
        }

        SatanaelAcquisitionData acquisitionData = SatanaelAcquisitionData.get(player.serverLevel());
        // A reclaimed player is blocked until another witnessed named death clears the mark.
        if (acquisitionData.isInactivityReclaimed(player.getUUID())) {
            return;
        }
        if (!hasMasteredWrath(player)) {
            return;
        }
        if (!acquisitionData.hasWitnessedNamedDeath(player.getUUID())) {
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // A negative configured requirement is treated as 0.
        if (existence.getSoulPoints() < Math.max(0, SatanaelConfig.get().Satanael.requiredSoulPoints)) {
            return;
        }

        ResourceLocation satanaelId = GalroRoSkills.SATANAEL.get().getRegistryName();
        // The ownership check is consulted only while the truly-unique game rule is on.
        if (isTrulyUniqueEnabled(player) && isOwnedByOther(player, satanaelId)) {
            return;
        }

        TensuraSkillInstance instance = new TensuraSkillInstance(GalroRoSkills.SATANAEL.get());
        instance.setMastery(Math.max(0, SatanaelConfig.get().Satanael.acquisitionGrantMastery));
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean("NoMagiculeCost", true);
        tag.putBoolean("GiftedInstance", true);
        instance.markDirty();

        // If learning fails, ownership is not claimed and Wrath is kept.
        if (!SkillHelper.learnSkill(player, instance)) {
            return;
        }

        // Ownership is claimed only after the skill is learned.
        if (isTrulyUniqueEnabled(player)) {
            claimOwnership(player, satanaelId);
        }

        ManasSkill wrath = UniqueSkills.WRATH.get();
        // Wrath is forgotten only after Satanael has been learned, inside
        // UltimateSkillProtector.withEvolutionRemoval with Wrath's id.
        UltimateSkillProtector.withEvolutionRemoval(player, List.of(wrath.getRegistryName()),
                () -> SkillAPI.getSkillsFrom(player).forgetSkill(wrath));
    }

    /**
     * Marks the player so tryGrantSatanael refuses them; a null player is ignored.
     */
    public static void markInactivityReclaimed(ServerPlayer player) {
        if (player == null) {
            return;
        }
        SatanaelAcquisitionData.get(player.serverLevel()).markInactivityReclaimed(player.getUUID());
    }

    private static boolean hasMasteredWrath(ServerPlayer player) {
        Optional<ManasSkillInstance> wrath = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.WRATH.get());
        return wrath.isPresent() && wrath.get().isMastered(player);
    }

    /**
     * A null id or a missing overworld is treated as unowned, so the grant is not blocked.
     */
    private static boolean isOwnedByOther(ServerPlayer player, ResourceLocation skillId) {
        if (skillId == null) {
            return false;
        }
        ServerLevel overworld = overworldOf(player);
        if (overworld == null) {
            return false;
        }
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        UUID owner = unique.getOwner(skillId);
        // The player's own ownership never counts as ownership by another.
        return owner != null && !owner.equals(player.getUUID());
    }

    private static void claimOwnership(ServerPlayer player, ResourceLocation skillId) {
        if (skillId == null) {
            return;
        }
        ServerLevel overworld = overworldOf(player);
        if (overworld == null) {
            return;
        }
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        UUID owner = unique.getOwner(skillId);
        // An existing owner other than this player is never overwritten.
        if (owner == null || owner.equals(player.getUUID())) {
            unique.addSkill(skillId, player.getUUID());
            unique.markDirty();
        }
    }

    private static boolean isTrulyUniqueEnabled(ServerPlayer player) {
        return player.level().getGameRules().getBoolean(FoxAblazeGameRules.SATANAEL_TRULY_UNIQUE);
    }

    /**
     * The overworld's storage is used, so ownership is shared across all of the player's
     * dimensions.
     */
    private static ServerLevel overworldOf(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        return server == null ? null : server.overworld();
    }
}
