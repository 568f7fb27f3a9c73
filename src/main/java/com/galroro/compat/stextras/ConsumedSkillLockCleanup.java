/*
 * Gathers, per server player, the ids of consumed skills whose S&T Extras locks should be lifted,
 * and passes them to STExtrasCompat.removeConsumedSkillLocks on a later server tick. Callers add
 * ids through queue, while a login only sets a flag so the tick handler rebuilds candidates from
 * the player's permanent skills and their saved tags. All handlers share the static PENDING map
 * keyed by player UUID. Logout and server stop discard entries, and the tick handler removes each
 * entry it processes, so a batch is handled at most once. Before removal, the Raphael id is
 * dropped from the candidates when the player permanently holds Ciel.
 */
package com.galroro.compat.stextras;

import com.galroro.ability.skill.yogsothoth.YogSothothSkill;
import com.galroro.registry.GalroRoSkills;
import com.galroro.registry.LegacySkillIds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Removes S&T Extras skill locks for skills that this mod's skills have consumed.
 *
 * Cleanup is queued per player and runs on a later server tick.
 */
@EventBusSubscriber(modid = "galroro")
public final class ConsumedSkillLockCleanup {
    /**
     * Each entry merges every id queued since it was created with the login repair flag, and lives
     * until its tick is handled, its player logs out or leaves the player list, or the server
     * stops.
     */
    private static final Map<UUID, PendingCleanup> PENDING = new HashMap<>();

    private ConsumedSkillLockCleanup() {
    }

    /**
     * Merges ids into the player's existing pending entry when one exists. The set collapses
     * duplicates and null ids are skipped. The entry keeps the tick stamp from its creation, so
     * later additions never push its processing back.
     */
    public static void queue(LivingEntity entity, Collection<ResourceLocation> consumedSkillIds) {
        if (!(entity instanceof ServerPlayer player) || consumedSkillIds == null || consumedSkillIds.isEmpty()
                || player.getServer() == null || !STExtrasCompat.isLoaded()) {
            return;
        }

        PendingCleanup pending = pending(player);
        for (ResourceLocation skillId : consumedSkillIds) {
            if (skillId != null) {
                pending.skillIds.add(skillId);
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A login alone creates an entry, so the tick handler runs a cleanup even when nothing was
        // queued.
        if (event.getEntity() instanceof ServerPlayer player
                && player.getServer() != null && STExtrasCompat.isLoaded()) {
            // Derive consumed skill ids from the player's permanent skills on the next cleanup.
            pending(player).repairHistory = true;
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Avoids building an iterator on the many ticks with nothing pending.
        if (PENDING.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, PendingCleanup>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingCleanup> entry = iterator.next();
            // A UUID with no online player means the entry is stale, so it is dropped without
            // running.
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                iterator.remove();
                continue;
            }

            PendingCleanup pending = entry.getValue();
            // Waits until the player has ticked and the server clock has passed the stamp. For
            // example, an entry queued at server tick 500 is first handled at tick 501. Skipped
            // entries stay in the map for the next tick.
            if (player.tickCount <= 0 || event.getServer().getTickCount() <= pending.queuedAtTick) {
                continue;
            }

            // Works on a copy, so the repair and preservation steps never alter the entry's own
            // set.
            Set<ResourceLocation> candidates = new LinkedHashSet<>(pending.skillIds);
            Skills skills = SkillAPI.getSkillsFrom(player);
            if (pending.repairHistory) {
                collectHistoricalCandidates(skills, candidates);
            }
            preserveTransferredLocks(skills, candidates);
            // The entry is removed even when no candidates remain, so an empty cleanup does not
            // repeat every tick.
            iterator.remove();
            if (!candidates.isEmpty()) {
                STExtrasCompat.removeConsumedSkillLocks(player, candidates);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PENDING.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
    }

    /**
     * Relies on the caller having checked that getServer() is non-null, because the new entry is
     * stamped with the server's current tick count.
     */
    private static PendingCleanup pending(ServerPlayer player) {
        return PENDING.computeIfAbsent(player.getUUID(),
                ignored -> new PendingCleanup(player.getServer().getTickCount()));
    }

    private static void preserveTransferredLocks(Skills skills, Set<ResourceLocation> candidates) {
        // A player holding Ciel keeps the Raphael lock instead of having it removed.
        if (hasPermanentSkill(skills, GalroRoSkills.CIEL.getId())) {
            candidates.remove(GalroRoSkills.RAPHAEL.getId());
        }
    }

    /**
     * Maps each permanently held skill to the ids it is taken to have absorbed. The target is the
     * tick handler's LinkedHashSet, so an id added twice by different branches appears once.
     * Holding Ciel adds Great Sage and Degenerate here, while Raphael itself is dropped later by
     * preserveTransferredLocks.
     */
    private static void collectHistoricalCandidates(Skills skills, Collection<ResourceLocation> candidates) {
        if (hasPermanentSkill(skills, GalroRoSkills.RAPHAEL.getId())
                || hasPermanentSkill(skills, GalroRoSkills.CIEL.getId())) {
            candidates.add(UniqueSkills.GREAT_SAGE.get().getRegistryName());
            candidates.add(UniqueSkills.DEGENERATE.get().getRegistryName());
        }
        if (hasPermanentSkill(skills, GalroRoSkills.BEELZEBUB.getId())
                || hasPermanentSkill(skills, LegacySkillIds.BEELZEBUB)) {
            candidates.add(UniqueSkills.GLUTTONY.get().getRegistryName());
            candidates.add(UniqueSkills.MERCILESS.get().getRegistryName());
        }
        if (hasPermanentSkill(skills, GalroRoSkills.URIEL.getId())) {
            candidates.add(UniqueSkills.INFINITY_PRISON.get().getRegistryName());
        }
        if (hasPermanentSkill(skills, GalroRoSkills.SATANAEL.getId())) {
            candidates.add(UniqueSkills.WRATH.get().getRegistryName());
        }
        if (hasPermanentSkill(skills, GalroRoSkills.FORTUNA.getId())) {
            candidates.add(UniqueSkills.MATHEMATICIAN.get().getRegistryName());
            candidates.add(UniqueSkills.USURPER.get().getRegistryName());
        }
        collectAsmodeusHistoricalCandidate(skills, candidates);
        // Runs only when yogSothothHolder yields a holder and the player permanently holds that
        // skill.
        GalroRoSkills.yogSothothHolder()
                .filter(holder -> hasPermanentSkill(skills, holder.getId()))
                .ifPresent(holder -> candidates.addAll(List.of(
                        YogSothothSkill.INFINITY_PRISON,
                        YogSothothSkill.ABSOLUTE_SEVERANCE,
                        YogSothothSkill.USURPER,
                        YogSothothSkill.TIME_TRAVELER)));
        // Skill ids that Velgrynd recorded as consumed in its tag.
        permanentSkill(skills, GalroRoSkills.VELGRYND.getId())
                .ifPresent(instance -> {
                    CompoundTag tag = instance.getTag();
                    if (tag == null) {
                        return;
                    }
                    // A missing key yields an empty list, and entries that fail to parse as ids
                    // are skipped.
                    ListTag consumed = tag.getList("VelgryndConsumedSkills", Tag.TAG_STRING);
                    for (int index = 0; index < consumed.size(); index++) {
                        ResourceLocation id = ResourceLocation.tryParse(consumed.getString(index));
                        if (id != null) {
                            candidates.add(id);
                        }
                    }
                });
    }

    /**
     * When the tag is missing, or getBoolean finds no key and returns false, the candidates are
     * left unchanged.
     */
    private static void collectAsmodeusHistoricalCandidate(Skills skills, Collection<ResourceLocation> candidates) {
        // Lust only counts when Asmodeus has recorded consuming it.
        permanentSkill(skills, GalroRoSkills.ASMODEUS.getId())
                .filter(instance -> instance.getTag() != null
                        && instance.getTag().getBoolean("AsmodeusConsumedLust"))
                .ifPresent(instance -> candidates.add(UniqueSkills.LUST.get().getRegistryName()));
    }

    private static boolean hasPermanentSkill(Skills skills, ResourceLocation id) {
        return permanentSkill(skills, id).isPresent();
    }

    /**
     * Counts an instance only if it is neither temporary nor a sub-instance and has non-negative
     * mastery. For example, an instance with mastery -1 is treated as absent. The result is empty
     * when the player lacks the skill altogether.
     */
    private static Optional<ManasSkillInstance> permanentSkill(Skills skills, ResourceLocation id) {
        return skills.getSkill(id).filter(instance -> !instance.isTemporarySkill()
                && !instance.isSubInstance()
                && instance.getMastery() >= 0.0D);
    }

    /**
     * Holds the pending work for one player until the tick handler consumes it.
     */
    private static final class PendingCleanup {
        /**
         * The server tick at creation, which the tick handler compares against to defer processing
         * by at least one tick.
         */
        private final int queuedAtTick;
        private final Set<ResourceLocation> skillIds = new LinkedHashSet<>();
        /**
         * False until onLogin sets it. When set, the tick handler also runs
         * collectHistoricalCandidates.
         */
        private boolean repairHistory;

        private PendingCleanup(int queuedAtTick) {
            this.queuedAtTick = queuedAtTick;
        }
    }
}
