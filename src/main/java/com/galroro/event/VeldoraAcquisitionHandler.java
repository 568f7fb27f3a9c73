/*
 * Grants the Veldora skill to a server player who has killed an ender dragon, holds at least
 * 400,000 EP and 400,000 magicules, and has mastered a learned skill whose id path contains "wind"
 * plus "manipulation" or "domination". A dragon kill is recorded as a boolean in the player's
 * persistent data. It is set directly when a dragon death is credited to the player, or set later
 * from the vanilla kill-dragon advancement. A second "reclaimed" flag blocks both routes until a
 * fresh dragon kill clears it. The grant is attempted on the kill itself and once every 20 ticks
 * per player, and both flags are carried over to the new entity on clone.
 */
package com.galroro.event;

import com.galroro.registry.GalroRoSkills;
import com.galroro.world.FoxAblazeGameRules;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber
public class VeldoraAcquisitionHandler {
    /**
     * Persistent-data key for a recorded dragon kill; once set, hasKilledDragon no longer needs to
     * look up the advancement.
     */
    private static final String DRAGON_KILLED_TAG = "GalroRoVeldoraDragonKilled";
    /**
     * Key set by markInactivityReclaimed; while it is present, hasKilledDragon returns false even
     * if the kill flag or the advancement is there.
     */
    private static final String INACTIVITY_RECLAIMED_TAG = "GalroRoVeldoraInactivityReclaimed";
    private static final net.minecraft.resources.ResourceLocation END_DRAGON_ADVANCEMENT =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "end/kill_dragon");
    private static final double REQUIRED_EP = 400_000D;
    private static final double REQUIRED_MAGICULE = 400_000D;

    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof EnderDragon)) return;

        // Only a kill whose damage source resolves to a server player counts; dragon deaths with
        // no player attacker are ignored.
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            // The reclaimed flag must be cleared before tryGrantVeldora runs, or hasKilledDragon
            // would still refuse this fresh kill.
            player.getPersistentData().remove(INACTIVITY_RECLAIMED_TAG);
            markDragonKilled(player);
            tryGrantVeldora(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;

        if (player instanceof ServerPlayer serverPlayer) {
            // Throttles the check to once every 20 ticks, because tryGrantVeldora reads several
            // storages and the advancement tracker.
            if (serverPlayer.tickCount % 20 != 0) return;
            tryGrantVeldora(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Copies each flag onto the new player entity only when it was true on the old one, so a
        // respawn keeps both the kill record and the reclaimed block.
        if (event.getOriginal().getPersistentData().getBoolean(DRAGON_KILLED_TAG)) {
            event.getEntity().getPersistentData().putBoolean(DRAGON_KILLED_TAG, true);
        }
        if (event.getOriginal().getPersistentData().getBoolean(INACTIVITY_RECLAIMED_TAG)) {
            event.getEntity().getPersistentData().putBoolean(INACTIVITY_RECLAIMED_TAG, true);
        }
    }

    /**
     * Returns at the first unmet condition: already owned, no dragon kill, claimed by another
     * player, EP or magicules under 400,000, or no mastered wind skill. For example, 450,000 EP
     * with 390,000 magicules stops at the magicule check.
     */
    private static void tryGrantVeldora(ServerPlayer player) {
        if (SkillUtils.hasSkill(player, GalroRoSkills.VELDORA.get())) return;
        if (!hasKilledDragon(player)) return;
        net.minecraft.resources.ResourceLocation veldoraId = GalroRoSkills.VELDORA.get().getRegistryName();
        // Ownership is checked only while the truly-unique game rule is on; with the rule off,
        // several players can each receive Veldora.
        if (isTrulyUniqueEnabled(player) && isOwnedByOther(player, veldoraId)) return;

        IExistence ep = TensuraStorages.getExistenceFrom(player);
        if (ep.getEP() < REQUIRED_EP) return;
        if (ep.getMagicule() < REQUIRED_MAGICULE) return;

        if (!hasMasteredWindSkill(player)) return;

        TensuraSkillInstance instance = new TensuraSkillInstance(GalroRoSkills.VELDORA.get());
        instance.setMastery(0D);
        instance.markDirty();
        SkillHelper.learnSkill(player, instance);
    }

    /**
     * Matches on the registry path, not the namespace: a mastered "wind_manipulation" or
     * "wind_domination" passes, while "wind_blade" or an unmastered match does not.
     */
    private static boolean hasMasteredWindSkill(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .anyMatch(skill -> {
                    if (!skill.isMastered(player)) return false;
                    net.minecraft.resources.ResourceLocation id = skill.getSkill().getRegistryName();
                    if (id == null) return false;
                    String path = id.getPath();
                    return path.contains("wind") && (path.contains("manipulation") || path.contains("domination"));
                });
    }

    /**
     * The reclaimed flag wins over everything, then the stored kill flag, then the advancement as
     * a fallback.
     */
    private static boolean hasKilledDragon(ServerPlayer player) {
        if (player.getPersistentData().getBoolean(INACTIVITY_RECLAIMED_TAG)) return false;
        if (player.getPersistentData().getBoolean(DRAGON_KILLED_TAG)) return true;
        if (!hasEndDragonAdvancement(player)) return false;

        // Stores the advancement result as the kill flag, so later checks skip the advancement
        // lookup.
        markDragonKilled(player);
        return true;
    }

    private static boolean hasEndDragonAdvancement(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return false;

        // If the advancement is not loaded on this server, the lookup returns null and this counts
        // as no kill.
        AdvancementHolder advancement = server.getAdvancements().get(END_DRAGON_ADVANCEMENT);
        return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    private static void markDragonKilled(ServerPlayer player) {
        player.getPersistentData().putBoolean(DRAGON_KILLED_TAG, true);
    }

    /**
     * Clears the kill record and blocks the advancement fallback; after this, only a new dragon
     * kill in onEntityDeath makes the player eligible again.
     */
    public static void markInactivityReclaimed(ServerPlayer player) {
        player.getPersistentData().remove(DRAGON_KILLED_TAG);
        player.getPersistentData().putBoolean(INACTIVITY_RECLAIMED_TAG, true);
    }

    /**
     * Returns true only when the unique storage lists Veldora with a non-null owner who is not
     * this player; an unregistered id, an unclaimed entry or self-ownership all return false.
     */
    private static boolean isOwnedByOther(ServerPlayer player, net.minecraft.resources.ResourceLocation veldoraId) {
        if (veldoraId == null) return false;
        // Reads the unique storage from the overworld, so the same record applies whatever
        // dimension the player is in.
        ServerLevel overworld = overworldOf(player);
        if (overworld == null) return false;
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        if (!unique.hasSkill(veldoraId)) return false;
        UUID owner = unique.getOwner(veldoraId);
        return owner != null && !owner.equals(player.getUUID());
    }

    private static ServerLevel overworldOf(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        return server == null ? null : server.overworld();
    }

    private static boolean isTrulyUniqueEnabled(ServerPlayer player) {
        return player.level().getGameRules().getBoolean(FoxAblazeGameRules.VELDORA_TRULY_UNIQUE);
    }
}
