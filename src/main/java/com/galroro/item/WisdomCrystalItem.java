/*
 * This is a rare food item with zero nutrition that can always be eaten. When a player eats it on
 * the server, it raises skill mastery, may add a buff, and counts toward per-skill crystal locks.
 * finishUsingItem resolves the target skill (Raphael is swapped for Ciel once Ciel is awakened)
 * and adds ratio-based mastery to it, to Fortuna for the plain wisdom crystal, and to each fixed
 * boost. It then records lock progress in CrystalLockState and syncs the player when a lock was
 * added. Subclasses call super first and then add their own effects.
 */
package com.galroro.item;

import com.galroro.ability.skill.ciel.CielState;
import com.galroro.config.GalroRoConfig;
import com.galroro.event.WisdomCrystalSyncHandler;
import com.galroro.network.ShowWisdomCrystalEasterEggPayload;
import com.galroro.registry.GalroRoItems;
import com.galroro.registry.GalroRoMobEffects;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/**
 * 智慧结晶：食用后按技能规则给予大师度，并对玩家施加智识buff。
 */
public class WisdomCrystalItem extends Item {
    /**
     * 12000 ticks is ten minutes at 20 ticks per second.
     */
    public static final int WISDOM_BUFF_DURATION_TICKS = 12000;
    public static final double WISDOM_TARGET_MASTERY_GAIN_RATIO = 0.10D;
    public static final double WISDOM_FORTUNA_MASTERY_GAIN_RATIO = 0.05D;
    /**
     * Resolved on each eat, so it can return null; every use below then skips the target.
     */
    private final Supplier<ManasSkill> targetSkill;
    private final List<MasteryBoost> masteryBoosts;
    private final double targetMasteryBoostRatio;
    private final int buffDurationTicks;

    /**
     * Neither short constructor sets a target ratio or a buff, so the target gets no direct
     * mastery and no effect is applied.
     */
    public WisdomCrystalItem(Properties properties, Supplier<ManasSkill> targetSkill) {
        this(properties, targetSkill, List.of(), 0.0D, 0);
    }

    public WisdomCrystalItem(Properties properties, Supplier<ManasSkill> targetSkill, List<MasteryBoost> masteryBoosts) {
        this(properties, targetSkill, masteryBoosts, 0.0D, 0);
    }

    public WisdomCrystalItem(Properties properties,
                             Supplier<ManasSkill> targetSkill,
                             List<MasteryBoost> masteryBoosts,
                             double targetMasteryBoostRatio,
                             int buffDurationTicks) {
        super(properties
                .rarity(Rarity.RARE)
                .food(new FoodProperties.Builder()
                        .nutrition(0)
                        .saturationModifier(0.0F)
                        .alwaysEdible()
                        .build()));
        this.targetSkill = targetSkill;
        this.masteryBoosts = List.copyOf(masteryBoosts);
        // Negative inputs clamp to zero, which turns the matching step off in finishUsingItem.
        this.targetMasteryBoostRatio = Math.max(0.0D, targetMasteryBoostRatio);
        this.buffDurationTicks = Math.max(0, buffDurationTicks);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity living) {
        ItemStack result = super.finishUsingItem(stack, level, living);
        if (level.isClientSide) {
            return result;
        }

        if (living instanceof ServerPlayer player) {
            // Only the registered plain wisdom crystal feeds the easter-egg counter, and the
            // payload is sent only when the record call returns true.
            if (this == GalroRoItems.WISDOM_CRYSTAL.get()
                    && CrystalLockState.recordWisdomCrystalForEasterEgg(player)) {
                NetworkManager.sendToPlayer(player, new ShowWisdomCrystalEasterEggPayload());
            }
            SkillStorage skills = SkillAPI.getSkillsFrom(player);
            ManasSkill effectiveTarget = resolveTargetSkill(player);
            boolean wisdomCrystal = this == GalroRoItems.WISDOM_CRYSTAL.get();

            if (targetMasteryBoostRatio > 0.0D) {
                addMasteryByRatio(player, skills, effectiveTarget, targetMasteryBoostRatio);
            }

            ManasSkill fortuna = GalroRoSkills.FORTUNA.get();
            // Fortuna is boosted, and later counted toward a lock, only for the plain crystal and
            // only when the player holds Fortuna permanently.
            boolean hasFortuna = wisdomCrystal && hasPermanentSkill(skills, fortuna);
            if (hasFortuna) {
                addMasteryByRatio(player, skills, fortuna, WISDOM_FORTUNA_MASTERY_GAIN_RATIO);
            }

            for (MasteryBoost boost : masteryBoosts) {
                // Boost ids are looked up on every eat; a null skill is skipped by
                // addMasteryByRatio.
                ManasSkill skill = SkillAPI.getSkillRegistry().get(boost.skillId());
                addMasteryByRatio(player, skills, skill, boost.ratio());
            }

            if (buffDurationTicks > 0) {
                // Amplifier 0, not ambient, with particles and icon shown.
                player.addEffect(new MobEffectInstance(
                        GalroRoMobEffects.WISDOM_BUFF,
                        buffDurationTicks,
                        0,
                        false,
                        true,
                        true));
            }

            // The |= keeps both recordings running and reports whether either one added a lock.
            boolean lockStateChanged = false;
            ResourceLocation primaryLockId = resolveSkillId(effectiveTarget);
            if (primaryLockId != null && !GalroRoConfig.disableCrystalSkillLocking(primaryLockId)) {
                // Migration runs before counting, so the increment lands on the migrated state.
                migrateWisdomFamilyProgress(player, primaryLockId);
                lockStateChanged |= recordCrystalLockProgress(player, primaryLockId);
            }

            ResourceLocation fortunaId = hasFortuna ? resolveSkillId(fortuna) : null;
            // 不要重复记录同一个技能。
            if (fortunaId != null && !fortunaId.equals(primaryLockId)) {
                lockStateChanged |= recordCrystalLockProgress(player, fortunaId);
            }

            if (lockStateChanged) {
                // The client is synced only when a lock was added, not on every eat.
                WisdomCrystalSyncHandler.syncTo(player);
            }
        }
        return result;
    }

    /**
     * A skill counts as permanent when it is held with non-negative mastery and is neither
     * temporary nor a sub-instance.
     */
    private static boolean hasPermanentSkill(SkillStorage skills, ManasSkill skill) {
        if (skill == null) {
            return false;
        }

        return skills.getSkill(skill)
                .filter(instance -> instance.getMastery() >= 0.0D)
                .filter(instance -> !instance.isTemporarySkill() && !instance.isSubInstance())
                .isPresent();
    }

    private static boolean recordCrystalLockProgress(ServerPlayer player, ResourceLocation skillId) {
        if (skillId == null || GalroRoConfig.disableCrystalSkillLocking(skillId)) {
            return false;
        }

        int eaten = CrystalLockState.incrementEaten(player, skillId);
        // Returns true only from the tenth eat onward, and only if addCrystalLock reports a
        // change; e.g. the ninth eat counts 9 and returns false.
        return eaten >= 10 && CrystalLockState.addCrystalLock(player, skillId);
    }

    /**
     * Adds ratio times the current max mastery, skipping missing, negative-mastery, mastered or
     * zero-max skills. For example, max 1000, mastery 950 and ratio 0.10 give 950+100=1050, capped
     * to 1000. Both the instance and the storage are marked dirty so the change is kept.
     */
    private static void addMasteryByRatio(ServerPlayer player, SkillStorage skills, ManasSkill skill, double ratio) {
        if (skill == null) {
            return;
        }

        Optional<ManasSkillInstance> opt = skills.getSkill(skill);
        if (opt.isEmpty()) {
            return;
        }
        ManasSkillInstance instance = opt.get();
        // 大师度为负的技能不写入大师度。
        if (instance.getMastery() < 0.0) {
            return;
        }
        // 已毕业技能不再要求智慧结晶补大师度。
        if (instance.isMastered(player)) {
            return;
        }
        double max = instance.getMaxMastery();
        if (max <= 0.0) {
            return;
        }
        // 按当前上限乘比例增加大师度，且不超过上限。
        double next = Math.min(max, instance.getMastery() + max * ratio);
        instance.setMastery(next);
        instance.markDirty();
        skills.markDirty();
    }

    private ManasSkill resolveTargetSkill(ServerPlayer player) {
        ManasSkill skill = targetSkill.get();
        // 目标为 RAPHAEL 且已觉醒时，改用 CIEL 作为结晶目标。
        ResourceLocation id = resolveSkillId(skill);
        if (id != null && id.equals(GalroRoSkills.RAPHAEL.getId()) && CielState.isAwakened(player)) {
            return GalroRoSkills.CIEL.get();
        }
        return skill;
    }

    /**
     * Prefers the skill's own registry name, falls back to a reverse registry lookup, and yields
     * null for a null skill or when neither gives an id.
     */
    private static ResourceLocation resolveSkillId(ManasSkill skill) {
        if (skill == null) {
            return null;
        }
        ResourceLocation id = skill.getRegistryName();
        return id != null ? id : Optional.ofNullable(SkillAPI.getSkillRegistry().getId(skill)).orElse(null);
    }

    private void migrateWisdomFamilyProgress(ServerPlayer player, ResourceLocation lockId) {
        if (lockId.equals(GalroRoSkills.CIEL.getId())) {
            // 锁定目标为 CIEL 时，把 RAPHAEL 的结晶状态迁移到 CIEL。
            CrystalLockState.migrateSkillState(player,
                    GalroRoSkills.RAPHAEL.getId(),
                    GalroRoSkills.CIEL.getId());
        }
    }

    /**
     * ratio is the fraction of max mastery added per eat; e.g. 0.25 adds a quarter.
     */
    public record MasteryBoost(ResourceLocation skillId, double ratio) {
    }
}
