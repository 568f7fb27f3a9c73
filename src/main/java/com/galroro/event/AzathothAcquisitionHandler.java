/*
 * Grants the Azathoth skill to server players who meet configured conditions, checked on a
 * configurable tick interval after each player tick. A player qualifies by lacking Azathoth,
 * passing the unique-skill guard, owning every configured prerequisite and holding at least the
 * magicule cost. Such a player pays the cost and learns the skill at a configured starting
 * mastery. The cost is refunded if the skill is absent afterwards, and storages are marked dirty
 * and synced either way. A static set of UUIDs stops a nested acquisition for the same player.
 */
package com.galroro.event;

import com.galroro.GalroRoMod;
import com.galroro.ability.skill.azathoth.AzathothSkill;
import com.galroro.config.AzathothConfig;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "galroro")
public final class AzathothAcquisitionHandler {
    /**
     * Holds a UUID only while its tryAcquire call runs, because the finally block removes it.
     */
    private static final Set<UUID> ACQUIRING = new HashSet<>();

    private AzathothAcquisitionHandler() { }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()) return;

        AzathothConfig.Settings config = AzathothConfig.settings();
        if (!config.acquisitionEnabled) return;
        // The interval is floored at 1, so a zero or negative value checks every tick. An interval
        // of 20 checks when tickCount is 0, 20, 40 and so on.
        if (player.tickCount % Math.max(1, config.acquisitionCheckIntervalTicks) != 0) return;
        // Guards against re-entrant acquisition for the same player.
        if (!ACQUIRING.add(player.getUUID())) return;
        try {
            tryAcquire(player, config);
        } finally {
            ACQUIRING.remove(player.getUUID());
        }
    }

    /** Finds an owned, non-temporary, non-sub instance with valid mastery. */
    public static Optional<ManasSkillInstance> prerequisite(ServerPlayer player, ManasSkill skill, boolean requireMastered) {
        // A null skill, such as from an id the registry does not resolve, gives an empty result.
        if (skill == null) return Optional.empty();
        // Mastery must be finite and non-negative, which rejects NaN and infinities.
        return SkillAPI.getSkillsFrom(player).getSkill(skill)
                .filter(instance -> Double.isFinite(instance.getMastery()) && instance.getMastery() >= 0.0D)
                .filter(instance -> !instance.isTemporarySkill() && !instance.isSubInstance())
                .filter(instance -> !requireMastered || instance.isMastered(player));
    }

    /**
     * Looks the id up in the skill registry. Only a Raphael id has a fallback, which is Ciel,
     * checked with the same mastery rule.
     */
    public static Optional<ManasSkillInstance> requiredSkill(ServerPlayer player, ResourceLocation skillId, boolean requireMastered) {
        if (skillId == null) return Optional.empty();
        Optional<ManasSkillInstance> direct = prerequisite(player, SkillAPI.getSkillRegistry().get(skillId), requireMastered);
        if (direct.isPresent()) return direct;
        // A Raphael requirement is also satisfied by Ciel.
        if (skillId.equals(GalroRoSkills.RAPHAEL.getId())) return prerequisite(player, GalroRoSkills.CIEL.get(), requireMastered);
        return Optional.empty();
    }

    private static void tryAcquire(ServerPlayer player, AzathothConfig.Settings config) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        AzathothSkill azathoth = GalroRoSkills.AZATHOTH.get();
        if (storage.getSkill(azathoth).isPresent()) return; // already owned
        if (!UltimateSkillProtector.canAcquireUnique(player, azathoth.getRegistryName())) return;
        double cost = config.acquisitionMagiculeCost;
        // A NaN, infinite or negative cost stops acquisition.
        if (!Double.isFinite(cost) || cost < 0.0D) return;

        // Every configured skill is required.
        if (config.acquisitionRequiredSkills == null || config.acquisitionRequiredSkills.isEmpty()) return;
        // Iterates a copy rather than the config list itself.
        List<String> requiredIds = new ArrayList<>(config.acquisitionRequiredSkills);
        for (String requiredId : requiredIds) {
            ResourceLocation requiredKey = requiredId == null ? null : ResourceLocation.tryParse(requiredId);
            // A null or unparsable id, or one naming Azathoth itself, blocks acquisition outright
            // instead of being skipped. So does any single missing prerequisite.
            if (requiredKey == null || requiredKey.equals(azathoth.getRegistryName())) return;
            if (requiredSkill(player, requiredKey, config.acquisitionRequiresMastery).isEmpty()) return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null || !Double.isFinite(existence.getMagicule()) || existence.getMagicule() < cost) return;

        TensuraSkillInstance granted = new TensuraSkillInstance(azathoth);
        // The configured mastery is clamped into 0 through the maximum, so 150 with a maximum of
        // 100 becomes 100.
        granted.setMastery(Math.clamp(config.acquisitionGrantMastery, 0, granted.getMaxMastery()));
        // The tags are set before learning so the learned instance carries them.
        granted.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        granted.getOrCreateTag().putBoolean("GiftedInstance", true);
        // The cost is taken before learning so the finally block can refund it if learning does
        // not take effect.
        existence.setMagicule(existence.getMagicule() - cost);
        try {
            SkillHelper.learnSkill(player, granted, -1, null);
        } catch (RuntimeException error) {
            // Only runtime exceptions are caught here, and returning still runs the finally block,
            // which refunds and syncs.
            GalroRoMod.LOGGER.warn("Azathoth acquisition failed for {}", player.getGameProfile().getName(), error);
            return;
        } finally {
            // Runs after success, failure or exception, and confirms learning by looking the skill
            // up again rather than trusting learnSkill.
            boolean learned = prerequisite(player, azathoth, false).isPresent();
            // Refund the cost if the skill was not learned, then sync.
            if (!learned) existence.setMagicule(existence.getMagicule() + cost);
            existence.markDirty();
            storage.markDirty();
            TensuraStorages.getAbilityFrom(player).markDirty();
            ((StorageHolder) player).manasCore$sync(player);
        }
    }
}
