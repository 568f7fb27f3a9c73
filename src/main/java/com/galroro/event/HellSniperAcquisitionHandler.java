/*
 * Grants Hell Sniper at a configured tick interval to a server player who has a permanent,
 * mastered Sniper skill, is a true hero or true demon lord, and has enough current and maximum
 * magicule. onPlayerTick applies the interval gate and passes the settings to tryAcquire, which
 * checks each condition in turn and returns at the first that fails. When a game rule is on, the
 * skill is also withheld if the overworld's truly-unique storage records another owner. The cost
 * is paid only after the skill is learned, by lowering base maximum magicule and clamping current
 * magicule to the new maximum.
 */
package com.galroro.event;

import com.galroro.config.HellSniperConfig;
import com.galroro.registry.GalroRoSkills;
import com.galroro.world.FoxAblazeGameRules;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "galroro")
public final class HellSniperAcquisitionHandler {
    private HellSniperAcquisitionHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        final HellSniperConfig config = HellSniperConfig.get();
        if (config == null) {
            return;
        }

        // Clamped to at least 1 so the modulo never divides by zero.
        final int interval = Math.max(1, config.HellSniper.acquisitionCheckIntervalTicks);
        if (player.tickCount % interval != 0) {
            return;
        }

        tryAcquire(player, config.HellSniper);
    }

    private static void tryAcquire(final ServerPlayer player, final HellSniperConfig.HellSniperSettings config) {
        // A player who already has Hell Sniper is skipped, so the grant and its cost happen only
        // once.
        if (SkillUtils.hasSkill(player, GalroRoSkills.HELL_SNIPER.get())) {
            return;
        }

        // Sniper must be permanent, not a sub-instance, and mastered.
        final Optional<ManasSkillInstance> sniper = SkillAPI.getSkillsFrom(player)
                .getSkill(UniqueSkills.SNIPER.get())
                .filter(instance -> !instance.isTemporarySkill())
                .filter(instance -> !instance.isSubInstance())
                .filter(instance -> instance.isMastered(player));
        if (sniper.isEmpty()) {
            return;
        }

        final IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null || (!existence.isTrueDemonLord() && !existence.isTrueHero())) {
            return;
        }

        // The RangedAttribute supplies the attribute's floor, which keeps the capacity cost from
        // pushing the base maximum below it.
        final AttributeInstance maximumMagicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (!(TensuraAttributes.MAX_MAGICULE.value() instanceof RangedAttribute ranged) || maximumMagicule == null) {
            return;
        }

        // Negative base values and config values count as 0.
        final double minimum = ranged.getMinValue();
        final double baseCapacity = Math.max(0.0D, maximumMagicule.getBaseValue());
        final double requiredCapacity = Math.max(0.0D, config.acquisitionRequiredMaximumMagicule);
        final double capacityCost = Math.max(0.0D, config.acquisitionMaximumMagiculeCost);
        final double currentMagicule = Math.max(0.0D, existence.getMagicule());
        // Current magicule and base maximum must both reach the required capacity, and the base
        // must be above the floor by at least the cost. With required 150000, cost 50000, floor
        // 100, base 200000 and current 160000, all three checks pass.
        if (currentMagicule < requiredCapacity) {
            return;
        }
        if (baseCapacity < requiredCapacity || maximumMagicule.getBaseValue() - minimum < capacityCost) {
            return;
        }

        final ResourceLocation skillId = GalroRoSkills.HELL_SNIPER.getId();
        // Ownership is checked only while HELL_SNIPER_TRULY_UNIQUE is on; with it off, any
        // qualifying player can acquire the skill.
        if (player.level().getGameRules().getBoolean(FoxAblazeGameRules.HELL_SNIPER_TRULY_UNIQUE) && isOwnedByOther(player, skillId)) {
            return;
        }

        final TensuraSkillInstance hellSniper = new TensuraSkillInstance(GalroRoSkills.HELL_SNIPER.get());
        hellSniper.setMastery(Math.max(0, config.acquisitionGrantMastery));
        hellSniper.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        hellSniper.getOrCreateTag().putBoolean("GiftedInstance", true);
        hellSniper.markDirty();

        // Learning comes before payment, so a failed learn leaves attributes and magicule
        // untouched.
        if (!SkillHelper.learnSkill(player, hellSniper)) {
            return;
        }

        // Pay the capacity cost from the base maximum magicule and clamp current magicule to the new maximum.
        maximumMagicule.setBaseValue(Math.max(minimum, maximumMagicule.getBaseValue() - capacityCost));
        // Continuing the example, the base drops to 150000, and current magicule 160000 is lowered
        // to EnergyHelper.getMaxMagicule's result if that is smaller.
        existence.setMagicule(Math.min(existence.getMagicule(), EnergyHelper.getMaxMagicule(player)));
        existence.markDirty();

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 0.85F);
    }

    /**
     * True only when the overworld's truly-unique storage names an owner for skillId who is a
     * different player; a null id, server, overworld or owner all give false, which lets
     * acquisition proceed.
     */
    private static boolean isOwnedByOther(final ServerPlayer player, final ResourceLocation skillId) {
        if (skillId == null) {
            return false;
        }

        final MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }

        final ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return false;
        }

        final ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        final UUID owner = unique.getOwner(skillId);
        return owner != null && !owner.equals(player.getUUID());
    }
}
