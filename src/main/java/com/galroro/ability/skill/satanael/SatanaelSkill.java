/*
 * Implements an ultimate skill with two modes: holding the first spends magicule to push a rampage
 * effect onto nearby non-allied entities and marks them dominated, and pressing the second starts
 * a timed stampede once a stored wrath meter reaches the configured threshold. On each server
 * tick, onTick advances the stampede and forced-weakness timers, recomputes wrath, refreshes a
 * combat status effect, pulses a breeder reactor that adds magicule and may raise the owner's own
 * rampage level, and steps rampage down outside combat. All timers and counters persist in the
 * skill instance's NBT tag under the TAG_ keys, each write followed by markDirty. Attribute
 * bonuses and penalties use fixed ids, so reapplying them replaces rather than stacks. A game rule
 * can restrict the skill to one recorded owner through the overworld's unique-skill storage.
 */
package com.galroro.ability.skill.satanael;

import com.galroro.config.SatanaelConfig;
import com.galroro.effect.SatanaelRampageEffect;
import com.galroro.registry.GalroRoMobEffects;
import com.galroro.world.FoxAblazeGameRules;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Modes are indexed 0 and 1, and every incoming mode number is reduced with Math.floorMod, so
 * negative or out-of-range values map back onto one of these two modes.
 */
public class SatanaelSkill extends Skill {
    private static final int MODE_WRATH_DOMINATION = 0;
    private static final int MODE_STAMPEDE = 1;
    private static final int MODE_COUNT = 2;
    /**
     * Passed as the mode argument to TensuraMobEffect.addEffect for every rampage application in
     * this class, whether self-applied, extended, decayed or pushed onto domination targets.
     */
    private static final int EFFECT_MODE_BREEDER_REACTOR = 0;

    /**
     * NBT keys in the instance tag. Stampede, weakness and domination deadlines and the wrath
     * clock hold world game time (long), while the last-combat and last-decay ticks hold the
     * owner's entity tickCount (int), so those two keys are on a different clock.
     */
    private static final String TAG_REACTOR_TICKS = "SatanaelReactorTicks";
    private static final String TAG_LAST_COMBAT_TICK = "SatanaelLastCombatTick";
    private static final String TAG_LAST_DECAY_TICK = "SatanaelLastDecayTick";
    private static final String TAG_WRATH_VALUE = "SatanaelWrathValue";
    private static final String TAG_LAST_WRATH_UPDATE = "SatanaelLastWrathUpdate";
    private static final String TAG_DOMINATED_COUNT = "SatanaelDominatedCount";
    private static final String TAG_DOMINATION_UNTIL = "SatanaelDominationUntil";
    private static final String TAG_STAMPEDE_START = "SatanaelStampedeStart";
    private static final String TAG_STAMPEDE_END = "SatanaelStampedeEnd";
    private static final String TAG_WEAKNESS_END = "SatanaelWeaknessEnd";

    /**
     * Fixed modifier ids: addOrReplacePermanentModifier replaces by id, so the once-per-second
     * refresh during a stampede updates a single modifier per attribute instead of piling up new
     * ones.
     */
    private static final ResourceLocation STAMPEDE_ATTACK = ResourceLocation.fromNamespaceAndPath("galroro", "satanael_stampede_attack");
    private static final ResourceLocation STAMPEDE_ARMOR = ResourceLocation.fromNamespaceAndPath("galroro", "satanael_stampede_armor");
    private static final ResourceLocation STAMPEDE_SPEED = ResourceLocation.fromNamespaceAndPath("galroro", "satanael_stampede_speed");
    private static final ResourceLocation STAMPEDE_MAGICULE_OUTPUT = ResourceLocation.fromNamespaceAndPath("galroro", "satanael_stampede_magicule_output");
    private static final ResourceLocation STAMPEDE_WEAKNESS = ResourceLocation.fromNamespaceAndPath("galroro", "satanael_stampede_weakness");

    /**
     * The config is read on every call, so changed settings apply at next use; numeric settings
     * are clamped where they are used, not here.
     */
    private static SatanaelConfig.SatanaelSettings config() {
        return SatanaelConfig.get().Satanael;
    }

    public SatanaelSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/satanael.png");
    }

    @Override
    public MutableComponent getColoredName() {
        MutableComponent name = super.getName();
        return name == null ? null : name.withStyle(ChatFormatting.DARK_RED);
    }

    /**
     * A zero cost combined with an acquiring requirement that is always false keeps the skill out
     * of the normal EP-based acquisition path.
     */
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0;
    }

    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return MODE_COUNT;
    }

    /**
     * With only two modes both directions swap 0 and 1. Example: mode 5 reduces to 1 and moves to
     * 0; mode -1 reduces to 1 and also moves to 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int safeMode = Math.floorMod(mode, MODE_COUNT);
        return reverse
                ? safeMode == MODE_WRATH_DOMINATION ? MODE_STAMPEDE : safeMode - 1
                : safeMode == MODE_STAMPEDE ? MODE_WRATH_DOMINATION : safeMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (Math.floorMod(mode, MODE_COUNT)) {
            case MODE_WRATH_DOMINATION -> "satanael.wrath_domination";
            case MODE_STAMPEDE -> "satanael.stampede";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Only wrath domination costs magicule, the configured value floored at 0; stampede costs
     * nothing here and is gated by the wrath meter instead.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return Math.floorMod(mode, MODE_COUNT) == MODE_WRATH_DOMINATION
                ? Math.max(0.0, config().dominationMagiculeCost)
                : 0.0;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return instance.getMastery() >= 0.0;
    }

    /**
     * Ticking continues while untoggled if any deadline key is still stored or the combat window
     * is open, so timers expire and their effects and modifiers are cleaned up. With a null tag
     * only the toggle counts.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        return instance.isToggled()
                || tag != null && (tag.contains(TAG_DOMINATION_UNTIL)
                || tag.contains(TAG_STAMPEDE_END)
                || tag.contains(TAG_WEAKNESS_END)
                || isInCombat(tag, entity));
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All tag state is advanced on the server only, so client instances never move the timers.
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long gameTime = entity.level().getGameTime();

        // Stampede state is resolved first because its result decides how wrath is updated and
        // which pulse rate the reactor uses; if the stampede ends this tick, finishStampede stores
        // the weakness deadline just before tickForcedWeakness reads it.
        boolean stampedeActive = tickStampedeState(instance, entity, tag, gameTime);
        tickForcedWeakness(instance, entity, tag, gameTime);
        updateWrathAbsorption(instance, entity, tag, gameTime, stampedeActive);

        boolean combatActive = isInCombat(tag, entity);
        // The reactor runs during a stampede whether or not the skill is toggled; otherwise it
        // needs both the toggle and an open combat window. When inactive its pulse counter is
        // dropped, so the next activation counts from zero.
        boolean reactorActive = stampedeActive || instance.isToggled() && combatActive;
        syncCombatStatus(entity, tag, combatActive);

        if (reactorActive) {
            tickBreederReactor(instance, entity, tag, stampedeActive, gameTime);
        } else {
            tag.remove(TAG_REACTOR_TICKS);
        }

        // Rampage decay is skipped during a stampede, so a stampede never steps the owner's
        // rampage down.
        if (instance.isToggled() && !stampedeActive) {
            decayRampageOutsideCombat(instance, entity);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // A key press only matters in stampede mode and only on the server.
        if (Math.floorMod(mode, MODE_COUNT) != MODE_STAMPEDE || entity.level().isClientSide()) {
            return;
        }

        activateStampede(instance, entity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returning false ends the hold; other modes do not support holding.
        int safeMode = Math.floorMod(mode, MODE_COUNT);
        if (safeMode != MODE_WRATH_DOMINATION) {
            return false;
        }
        if (entity.level().isClientSide()) {
            // The client keeps the hold going and leaves all checks and effects to the server.
            return true;
        }
        // Energy is checked every 20 held ticks, including tick 0, so a hold with no magicule ends
        // at once.
        if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, safeMode)) {
            return false;
        }

        // Intervals are clamped to at least 1 so the modulo never divides by zero.
        int soundInterval = Math.max(1, config().dominationSoundIntervalTicks);
        if (heldTicks % soundInterval == 0) {
            playSkillSound(entity, SoundEvents.WARDEN_ANGRY, config().dominationSoundVolume, config().dominationSoundPitch);
        }

        int applyInterval = Math.max(1, config().dominationApplyIntervalTicks);
        if (heldTicks % applyInterval == 0) {
            applyWrathDomination(instance, entity, heldTicks);
        }

        awardHoldMastery(instance, entity, heldTicks);
        // Five aura particles every fourth tick of the owner while holding.
        summonWrathParticles(entity, 5, 4);
        return true;
    }

    @Override
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Touching a non-allied target, with the alliance checked both ways, refreshes the combat
        // window and extends the owner's rampage, but only while toggled or stampeding.
        if ((instance.isToggled() || isStampedeActive(instance, entity))
                && !target.isAlliedTo(entity)
                && !entity.isAlliedTo(target)) {
            recordCombat(instance, entity);
            if (hasRampage(entity)) {
                extendRampage(entity, Math.max(0, config().rampageCombatExtensionTicks));
            }
        }
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // Any damage with an attacking entity other than the owner opens the combat window even
        // when untoggled; damage without a source entity does not. Extending rampage still
        // requires the toggle or a stampede.
        if (source.getEntity() != null && source.getEntity() != owner) {
            recordCombat(instance, owner);
            if ((instance.isToggled() || isStampedeActive(instance, owner)) && hasRampage(owner)) {
                extendRampage(owner, Math.max(0, config().rampageCombatExtensionTicks));
            }
        }
        return true;
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Only the reactor counter and combat effect are cleared; stampede, weakness and
        // domination keys remain, and canTick keeps processing them.
        CompoundTag tag = instance.getTag();
        if (tag != null) {
            tag.remove(TAG_REACTOR_TICKS);
            instance.markDirty();
        }
        entity.removeEffect(GalroRoMobEffects.SATANAEL_COMBAT);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Unique ownership is only tracked for server-side players.
        if (entity instanceof ServerPlayer player) {
            claimUniqueOwnership(player);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Removes all three of this skill's effects and every modifier id this class can add, so
        // nothing outlives the skill.
        super.onForgetSkill(instance, entity);
        entity.removeEffect(GalroRoMobEffects.SATANAEL_RAMPAGE);
        entity.removeEffect(GalroRoMobEffects.SATANAEL_WEAKNESS);
        entity.removeEffect(GalroRoMobEffects.SATANAEL_COMBAT);
        removeStampedeModifiers(entity);
        removeWeaknessModifier(entity);
        if (entity instanceof ServerPlayer player) {
            releaseUniqueOwnership(player);
        }
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer owner, boolean conqueredEnd) {
        // Respawn clears stampede and weakness state and modifiers, but leaves wrath, domination
        // and combat keys in the tag.
        owner.removeEffect(GalroRoMobEffects.SATANAEL_WEAKNESS);
        owner.removeEffect(GalroRoMobEffects.SATANAEL_COMBAT);
        removeStampedeModifiers(owner);
        removeWeaknessModifier(owner);
        CompoundTag tag = instance.getTag();
        if (tag != null) {
            tag.remove(TAG_STAMPEDE_START);
            tag.remove(TAG_STAMPEDE_END);
            tag.remove(TAG_WEAKNESS_END);
            instance.markDirty();
        }
        // After a death (not the End exit) the toggle is turned off and onToggleOff is called
        // directly so the reactor counter and combat effect are cleared too.
        if (!conqueredEnd && instance.isToggled()) {
            instance.setToggled(false);
            instance.onToggleOff(owner);
        }
    }

    /**
     * Adds a fraction of maximum magicule scaled by the multiplier, with no cap, so magicule can
     * exceed its maximum. Example: max 1000, fraction 0.05, multiplier 2.0 adds 100. Being above
     * the maximum then selects the separate above-max rampage chance.
     */
    private void activateBreederReactor(ManasSkillInstance instance, LivingEntity entity, double outputMultiplier,
                                         boolean stampedeActive) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double maximumMagicule = EnergyHelper.getMaxMagicule(entity);
        existence.setMagicule(existence.getMagicule()
                + maximumMagicule * Math.max(0.0, config().breederMagiculeFraction) * Math.max(0.0, outputMultiplier));
        existence.markDirty();

        double chance = existence.getMagicule() > maximumMagicule
                ? config().breederAboveMaxRampageChance
                : config().breederRampageChance;

        if (instance.isToggled() || stampedeActive) {
            // A non-positive max health counts as full health. The critical threshold is tested
            // first, so the two multipliers never compound. Example: 4 of 20 health is 0.2; with a
            // 0.25 critical threshold only the critical multiplier applies.
            double healthRatio = entity.getMaxHealth() <= 0.0F ? 1.0 : entity.getHealth() / entity.getMaxHealth();
            if (healthRatio < config().criticalHealthThreshold) {
                chance *= Math.max(0.0, config().criticalHealthChanceMultiplier);
            } else if (healthRatio < config().lowHealthThreshold) {
                chance *= Math.max(0.0, config().lowHealthChanceMultiplier);
            }
        }

        // nextDouble is in [0, 1), so a chance of 1 or more always raises the level and 0 never
        // does.
        if (entity.getRandom().nextDouble() < Math.max(0.0, chance)) {
            increaseRampageLevel(instance, entity);
        }
    }

    /**
     * Rampage level is amplifier + 1. The level rises by one up to the maximum, and duration keeps
     * the longer of the configured value and what remains. Example: amplifier 2 (level 3) with
     * maximum 5 becomes level 4, amplifier 3.
     */
    private void increaseRampageLevel(ManasSkillInstance instance, LivingEntity entity) {
        MobEffectInstance current = entity.getEffect(GalroRoMobEffects.SATANAEL_RAMPAGE);
        int maximumLevel = Math.max(1, config().rampageMaximumLevel);
        int currentLevel = current == null ? 0 : current.getAmplifier() + 1;
        int newLevel = Math.min(maximumLevel, currentLevel + 1);
        int duration = Math.max(1, config().rampageDurationTicks);
        if (current != null) {
            duration = Math.max(duration, current.getDuration());
        }

        applyRampage(entity, duration, newLevel, entity, EFFECT_MODE_BREEDER_REACTOR);
    }

    private void applyWrathDomination(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        int levelInterval = Math.max(1, config().dominationLevelIntervalTicks);
        // The level grows by one per interval held. Example: interval 40 and 100 held ticks give 1
        // + 100 / 40 = 3, then capped at the maximum level.
        int desiredLevel = Math.min(Math.max(1, config().rampageMaximumLevel), 1 + heldTicks / levelInterval);
        int duration = Math.max(1, config().dominationDurationTicks);
        double radius = Math.max(0.0, config().dominationRadius);

        int affected = 0;
        for (LivingEntity target : entity.level().getEntitiesOfClass(
                LivingEntity.class,
                entity.getBoundingBox().inflate(radius),
                candidate -> isValidDominationTarget(entity, candidate)
        )) {
            // Targets with spiritual attack nullification toggled are skipped and not counted as
            // dominated.
            if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                continue;
            }

            MobEffectInstance current = target.getEffect(GalroRoMobEffects.SATANAEL_RAMPAGE);
            // An existing higher rampage on the target is kept, never lowered.
            int level = current == null ? desiredLevel : Math.max(desiredLevel, current.getAmplifier() + 1);
            applyRampage(target, duration, level, entity, EFFECT_MODE_BREEDER_REACTOR);
            // Only targets that actually carry the effect after the call are marked and counted.
            if (target.hasEffect(GalroRoMobEffects.SATANAEL_RAMPAGE)) {
                SatanaelRampageEffect.markDominated(target, entity, duration);
                affected++;
            }

            if (heldTicks % 20 == 0) {
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ANGRY_VILLAGER, 1.5);
            }
        }

        // The wrath clock is reset when domination starts fresh, so the first gain is measured
        // from now rather than from an idle period. The stored count is this pulse's count, and
        // the deadline moves to now plus duration.
        if (affected > 0) {
            CompoundTag tag = instance.getOrCreateTag();
            long gameTime = entity.level().getGameTime();
            boolean dominationWasActive = tag.contains(TAG_DOMINATION_UNTIL) && gameTime < tag.getLong(TAG_DOMINATION_UNTIL);
            if (!dominationWasActive) {
                tag.putLong(TAG_LAST_WRATH_UPDATE, gameTime);
            }
            tag.putInt(TAG_DOMINATED_COUNT, affected);
            tag.putLong(TAG_DOMINATION_UNTIL, gameTime + duration);
            instance.markDirty();
            updateWrathAbsorption(instance, entity, tag, gameTime, false);
        }
    }

    /**
     * Excludes the owner, dead entities, spectators, allies in either direction and creative-mode
     * players.
     */
    private boolean isValidDominationTarget(LivingEntity owner, LivingEntity target) {
        if (target == owner || !target.isAlive() || target.isSpectator()) {
            return false;
        }
        if (target.isAlliedTo(owner) || owner.isAlliedTo(target)) {
            return false;
        }
        return !(target instanceof Player player) || !player.isCreative();
    }

    private void applyRampage(LivingEntity target, int duration, int level, Entity source, int mode) {
        // The level is clamped to [1, maximum] and stored as amplifier level - 1; the effect is
        // ambient, without particles, with its icon shown.
        int safeLevel = Math.max(1, Math.min(Math.max(1, config().rampageMaximumLevel), level));
        MobEffectInstance effect = new MobEffectInstance(
                GalroRoMobEffects.SATANAEL_RAMPAGE,
                Math.max(1, duration),
                safeLevel - 1,
                true,
                false,
                true
        );
        TensuraMobEffect.addEffect(target, effect, source, this, mode);
    }

    private void tickBreederReactor(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag,
                                    boolean stampedeActive, long gameTime) {
        // A stampede uses its own pulse period. The counter gains one per tick and fires when it
        // reaches the period. Example: period 20 stores 1 to 19, then fires on the 20th tick and
        // stores 0.
        int pulseTicks = stampedeActive
                ? Math.max(1, config().stampedeBreederPulseTicks)
                : Math.max(1, config().breederPulseTicks);

        int reactorTicks = tag.getInt(TAG_REACTOR_TICKS) + 1;
        if (reactorTicks >= pulseTicks) {
            reactorTicks = 0;
            int dominatedCount = Math.max(0, tag.getInt(TAG_DOMINATED_COUNT));
            // Each dominated enemy adds to the multiplier, and a stampede multiplies it by a base
            // plus growth per elapsed second. Example: 3 dominated at 0.1 gives 1.3; at 10 s with
            // base 1.5 and growth 0.1 the result is 1.3 × 2.5 = 3.25.
            double multiplier = 1.0 + dominatedCount * Math.max(0.0, config().breederEfficiencyPerDominatedEnemy);
            if (stampedeActive) {
                long start = tag.getLong(TAG_STAMPEDE_START);
                double elapsedSeconds = Math.max(0.0, (gameTime - start) / 20.0);
                multiplier *= Math.max(0.0, config().stampedeBreederBaseMultiplier)
                        + elapsedSeconds * Math.max(0.0, config().stampedeBreederGrowthPerSecond);
            }
            activateBreederReactor(instance, entity, multiplier, stampedeActive);
            instance.markDirty();
        }

        tag.putInt(TAG_REACTOR_TICKS, reactorTicks);

        if (stampedeActive) {
            summonWrathParticles(entity, Math.max(0, config().stampedeParticleCount), Math.max(1, config().stampedeParticleIntervalTicks));
        }
    }

    private void updateWrathAbsorption(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag,
                                       long gameTime, boolean stampedeActive) {
        // The first call only starts the clock. After that the value updates at most once per 20
        // ticks using the real elapsed ticks, so irregular ticking still accrues correctly.
        if (!tag.contains(TAG_LAST_WRATH_UPDATE)) {
            tag.putLong(TAG_LAST_WRATH_UPDATE, gameTime);
            instance.markDirty();
            return;
        }

        long elapsedTicks = gameTime - tag.getLong(TAG_LAST_WRATH_UPDATE);
        if (elapsedTicks < 20L) {
            return;
        }

        tag.putLong(TAG_LAST_WRATH_UPDATE, gameTime);

        // During a stampede wrath is pinned at 100.
        if (stampedeActive) {
            setWrathValue(tag, 100.0);
            instance.markDirty();
            return;
        }

        // The dominated count is taken from live marked entities in range, and both it and the
        // domination deadline are cleared once that deadline passes.
        int dominatedCount = countDominatedEnemies(entity);
        tag.putInt(TAG_DOMINATED_COUNT, dominatedCount);
        if (tag.contains(TAG_DOMINATION_UNTIL) && gameTime >= tag.getLong(TAG_DOMINATION_UNTIL)) {
            tag.remove(TAG_DOMINATION_UNTIL);
            tag.putInt(TAG_DOMINATED_COUNT, 0);
            dominatedCount = 0;
        }

        // While the stampede is cooling down wrath is held at 0 and cannot rebuild.
        if (instance.onCoolDown(MODE_STAMPEDE)) {
            setWrathValue(tag, 0.0);
            instance.markDirty();
            return;
        }

        double wrath = getWrathValue(tag);
        double elapsedSeconds = elapsedTicks / 20.0;
        // Wrath grows only with dominated enemies and decays only with none and no open combat
        // window; in combat with none it stays put. Example: 2 enemies at 1.5 per second over 20
        // ticks add 3.
        if (dominatedCount > 0) {
            wrath += dominatedCount * Math.max(0.0, config().wrathGainPerDominatedEnemyPerSecond) * elapsedSeconds;
        } else if (!isInCombat(tag, entity)) {
            wrath -= Math.max(0.0, config().wrathDecayPerSecond) * elapsedSeconds;
        }
        setWrathValue(tag, wrath);
        instance.markDirty();
    }

    /**
     * Counts living entities in the domination radius that SatanaelRampageEffect reports as
     * dominated by this owner.
     */
    private int countDominatedEnemies(LivingEntity owner) {
        double radius = Math.max(0.0, config().dominationRadius);
        return owner.level().getEntitiesOfClass(
                LivingEntity.class,
                owner.getBoundingBox().inflate(radius),
                target -> target.isAlive() && SatanaelRampageEffect.isDominatedBy(target, owner)
        ).size();
    }

    private void activateStampede(ManasSkillInstance instance, LivingEntity entity) {
        // Presses are ignored on cooldown or while a stampede end key is stored.
        if (instance.onCoolDown(MODE_STAMPEDE)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains(TAG_STAMPEDE_END)) {
            return;
        }

        double wrath = getWrathValue(tag);
        // The requirement is clamped to [0, 100], and the 0.0001 tolerance keeps rounding just
        // below the threshold from failing. The failure message shows wrath to one decimal with a
        // fixed locale.
        double required = Math.max(0.0, Math.min(100.0, config().stampedeRequiredWrath));
        if (wrath + 0.0001 < required) {
            entity.sendSystemMessage(Component.translatable(
                    "galroro.skill.satanael.stampede.failed",
                    String.format(Locale.ROOT, "%.1f", wrath)
            ).withStyle(ChatFormatting.RED));
            return;
        }

        // Starting stores both deadlines, resets the wrath clock and reactor counter, sets wrath
        // to 100 and opens the combat window so the reactor starts at once.
        long gameTime = entity.level().getGameTime();
        tag.putLong(TAG_STAMPEDE_START, gameTime);
        tag.putLong(TAG_STAMPEDE_END, gameTime + Math.max(1, config().stampedeDurationTicks));
        tag.putLong(TAG_LAST_WRATH_UPDATE, gameTime);
        tag.putDouble(TAG_WRATH_VALUE, 100.0);
        tag.putInt(TAG_REACTOR_TICKS, 0);
        instance.markDirty();

        recordCombat(instance, entity);
        // The initial scale of 1.0 matches what tickStampedeState computes at the start tick.
        applyStampedeModifiers(entity, 1.0);
        playSkillSound(entity, SoundEvents.WARDEN_ROAR, config().stampedeSoundVolume, config().stampedeSoundPitch);
    }

    private boolean tickStampedeState(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag, long gameTime) {
        if (!tag.contains(TAG_STAMPEDE_END)) {
            return false;
        }

        long end = tag.getLong(TAG_STAMPEDE_END);
        if (gameTime >= end) {
            finishStampede(instance, entity, tag, gameTime);
            return false;
        }

        long start = tag.getLong(TAG_STAMPEDE_START);
        // The bonus scale is elapsed seconds plus one, at least 1. Example: 50 ticks in gives 2.5
        // + 1 = 3.5. It is refreshed only when the owner's tickCount is a multiple of 20, so it
        // rises in steps.
        double elapsedSeconds = Math.max(1.0, (gameTime - start) / 20.0 + 1.0);
        if (entity.tickCount % 20 == 0) {
            applyStampedeModifiers(entity, elapsedSeconds);
        }
        return true;
    }

    /**
     * Ending clears stampede keys and the reactor counter, zeroes wrath, stores the weakness
     * deadline, starts the stampede-mode cooldown in seconds, removes the bonuses and applies
     * weakness immediately.
     */
    private void finishStampede(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag, long gameTime) {
        tag.remove(TAG_STAMPEDE_START);
        tag.remove(TAG_STAMPEDE_END);
        tag.remove(TAG_REACTOR_TICKS);
        tag.putDouble(TAG_WRATH_VALUE, 0.0);

        long weaknessEnd = gameTime + Math.max(1, config().stampedeWeaknessDurationTicks);
        tag.putLong(TAG_WEAKNESS_END, weaknessEnd);

        instance.setCoolDown(Math.max(0, config().stampedeCooldownSeconds), MODE_STAMPEDE);
        instance.markDirty();

        removeStampedeModifiers(entity);
        enforceWeakness(entity, weaknessEnd - gameTime);
    }

    private void tickForcedWeakness(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag, long gameTime) {
        if (!tag.contains(TAG_WEAKNESS_END)) {
            return;
        }

        // At or past the deadline the key, the penalty modifier and the effect are removed
        // together.
        long remainingTicks = tag.getLong(TAG_WEAKNESS_END) - gameTime;
        if (remainingTicks <= 0L) {
            tag.remove(TAG_WEAKNESS_END);
            instance.markDirty();
            removeWeaknessModifier(entity);
            entity.removeEffect(GalroRoMobEffects.SATANAEL_WEAKNESS);
            return;
        }

        // Otherwise the effect is reapplied every 10 ticks, or at once if it went missing, so its
        // shown duration and the penalty follow the stored deadline.
        if (entity.tickCount % 10 == 0 || !entity.hasEffect(GalroRoMobEffects.SATANAEL_WEAKNESS)) {
            enforceWeakness(entity, remainingTicks);
        }
    }

    private void enforceWeakness(LivingEntity entity, long remainingTicks) {
        // The effect shows particles, unlike the ambient combat and rampage effects.
        entity.addEffect(new MobEffectInstance(
                GalroRoMobEffects.SATANAEL_WEAKNESS,
                getEffectDisplayDuration(remainingTicks),
                Math.max(0, config().stampedeWeaknessAmplifier),
                false,
                true,
                true
        ));
        applyAttributeModifier(
                entity,
                Attributes.ATTACK_DAMAGE,
                STAMPEDE_WEAKNESS,
                Math.min(0.0, config().stampedeWeaknessAttackPenalty),
                AttributeModifier.Operation.ADD_VALUE
        );
    }

    private void applyStampedeModifiers(LivingEntity entity, double elapsedSeconds) {
        applyAttributeModifier(entity, Attributes.ATTACK_DAMAGE, STAMPEDE_ATTACK,
                Math.max(0.0, config().stampedeAttackPerSecond) * elapsedSeconds,
                AttributeModifier.Operation.ADD_VALUE);
        applyAttributeModifier(entity, Attributes.ARMOR, STAMPEDE_ARMOR,
                Math.max(0.0, config().stampedeArmorPerSecond) * elapsedSeconds,
                AttributeModifier.Operation.ADD_VALUE);
        // Speed scales the total value. Example: 0.05 per second at scale 3 gives 0.15, a 15%
        // increase; the other three add flat amounts.
        applyAttributeModifier(entity, Attributes.MOVEMENT_SPEED, STAMPEDE_SPEED,
                Math.max(0.0, config().stampedeSpeedPerSecond) * elapsedSeconds,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyAttributeModifier(entity, TensuraAttributes.MAGICULE_GAIN, STAMPEDE_MAGICULE_OUTPUT,
                Math.max(0.0, config().stampedeMagiculeOutputPerSecond) * elapsedSeconds,
                AttributeModifier.Operation.ADD_VALUE);
    }

    private void removeStampedeModifiers(LivingEntity entity) {
        removeAttributeModifier(entity, Attributes.ATTACK_DAMAGE, STAMPEDE_ATTACK);
        removeAttributeModifier(entity, Attributes.ARMOR, STAMPEDE_ARMOR);
        removeAttributeModifier(entity, Attributes.MOVEMENT_SPEED, STAMPEDE_SPEED);
        removeAttributeModifier(entity, TensuraAttributes.MAGICULE_GAIN, STAMPEDE_MAGICULE_OUTPUT);
    }

    private void removeWeaknessModifier(LivingEntity entity) {
        removeAttributeModifier(entity, Attributes.ATTACK_DAMAGE, STAMPEDE_WEAKNESS);
    }

    private void syncCombatStatus(LivingEntity entity, CompoundTag tag, boolean active) {
        if (!active) {
            entity.removeEffect(GalroRoMobEffects.SATANAEL_COMBAT);
            return;
        }

        // The combat effect's duration follows the remaining window and is refreshed every tick
        // while the window is open.
        int remainingTicks = getRemainingCombatTicks(tag, entity);
        entity.addEffect(new MobEffectInstance(
                GalroRoMobEffects.SATANAEL_COMBAT,
                getEffectDisplayDuration(remainingTicks),
                0,
                true,
                false,
                true
        ));
    }

    private int getEffectDisplayDuration(long remainingTicks) {
        // Pads by 19 ticks, floors at 1 and caps at Integer.MAX_VALUE before the cast so a large
        // long cannot overflow. Example: 41 remaining gives 60.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, remainingTicks + 19L));
    }

    private void applyAttributeModifier(LivingEntity entity, Holder<Attribute> attribute,
                                        ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        // Entities without the attribute are silently skipped.
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
        }
    }

    private void removeAttributeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    private double getWrathValue(CompoundTag tag) {
        // Wrath is clamped to [0, 100] on read and write; a missing key reads as 0.
        return Math.max(0.0, Math.min(100.0, tag.getDouble(TAG_WRATH_VALUE)));
    }

    private void setWrathValue(CompoundTag tag, double value) {
        tag.putDouble(TAG_WRATH_VALUE, Math.max(0.0, Math.min(100.0, value)));
    }

    private boolean isStampedeActive(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        // A stored end at or before the current game time counts as inactive even before the tick
        // loop removes the key.
        return tag != null && tag.contains(TAG_STAMPEDE_END) && entity.level().getGameTime() < tag.getLong(TAG_STAMPEDE_END);
    }

    private boolean isInCombat(CompoundTag tag, LivingEntity entity) {
        return getRemainingCombatTicks(tag, entity) > 0;
    }

    private int getRemainingCombatTicks(CompoundTag tag, LivingEntity entity) {
        if (!tag.contains(TAG_LAST_COMBAT_TICK)) {
            return 0;
        }

        // Measured on the entity's tickCount. A stored tick ahead of the counter gives negative
        // elapsed time and counts as no combat. Example: timeout 200, last 1000, now 1050 leaves
        // 150.
        int lastCombatTick = tag.getInt(TAG_LAST_COMBAT_TICK);
        int elapsedTicks = entity.tickCount - lastCombatTick;
        int timeoutTicks = Math.max(0, config().combatTimeoutTicks);
        if (elapsedTicks >= 0 && elapsedTicks < timeoutTicks) {
            return timeoutTicks - elapsedTicks;
        }
        return 0;
    }

    private void extendRampage(LivingEntity entity, int extensionTicks) {
        MobEffectInstance current = entity.getEffect(GalroRoMobEffects.SATANAEL_RAMPAGE);
        if (current == null || extensionTicks <= 0) {
            return;
        }

        // The cap is never below the current duration, so extending never shortens. Example: 100
        // remaining, extension 60, maximum 140 gives 140. The level is kept.
        int maximum = Math.max(current.getDuration(), config().rampageMaximumDurationTicks);
        int duration = Math.min(maximum, current.getDuration() + extensionTicks);
        applyRampage(entity, duration, current.getAmplifier() + 1, entity, EFFECT_MODE_BREEDER_REACTOR);
    }

    private void decayRampageOutsideCombat(ManasSkillInstance instance, LivingEntity entity) {
        MobEffectInstance current = entity.getEffect(GalroRoMobEffects.SATANAEL_RAMPAGE);
        if (current == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        int currentTick = entity.tickCount;
        // With no combat record, or one ahead of the current tick counter, now is stored, so decay
        // waits a full timeout from here.
        int lastCombatTick = tag.contains(TAG_LAST_COMBAT_TICK) ? tag.getInt(TAG_LAST_COMBAT_TICK) : currentTick;
        if (!tag.contains(TAG_LAST_COMBAT_TICK) || lastCombatTick > currentTick) {
            lastCombatTick = currentTick;
            tag.putInt(TAG_LAST_COMBAT_TICK, currentTick);
            tag.putInt(TAG_LAST_DECAY_TICK, currentTick);
            instance.markDirty();
        }

        // No decay until a full combat timeout has passed since the last combat tick.
        if (currentTick - lastCombatTick < Math.max(0, config().combatTimeoutTicks)) {
            return;
        }

        // The decay interval counts from the later of the last decay and, through recordCombat,
        // the last combat.
        int lastDecayTick = tag.contains(TAG_LAST_DECAY_TICK) ? tag.getInt(TAG_LAST_DECAY_TICK) : lastCombatTick;
        if (currentTick - lastDecayTick < Math.max(1, config().rampageDecayIntervalTicks)) {
            return;
        }

        tag.putInt(TAG_LAST_DECAY_TICK, currentTick);
        instance.markDirty();

        // One level is dropped per interval with the remaining duration kept; level 1 is simply
        // removed.
        int level = current.getAmplifier() + 1;
        entity.removeEffect(GalroRoMobEffects.SATANAEL_RAMPAGE);
        if (level > 1) {
            applyRampage(entity, current.getDuration(), level - 1, entity, EFFECT_MODE_BREEDER_REACTOR);
        }
    }

    private void recordCombat(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Both ticks are reset together so decay restarts a full interval after each fight.
        tag.putInt(TAG_LAST_COMBAT_TICK, entity.tickCount);
        tag.putInt(TAG_LAST_DECAY_TICK, entity.tickCount);
        instance.markDirty();
    }

    private void awardHoldMastery(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        int interval = Math.max(1, config().masteryPointIntervalTicks);
        // No point at tick 0, and none once mastered.
        if (heldTicks > 0 && heldTicks % interval == 0 && !instance.isMastered(entity)) {
            instance.addMasteryPoint(entity);
        }
    }

    private void summonWrathParticles(LivingEntity entity, int count, int intervalTicks) {
        if (count <= 0 || entity.tickCount % Math.max(1, intervalTicks) != 0) {
            return;
        }

        // Particle size follows the owner's scale attribute times 4.
        double size = entity.getAttributeValue(Attributes.SCALE) * 4.0;
        TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getRedAura(0.65f, (float) size, -0.3f), count, 0.02);
    }

    private void playSkillSound(LivingEntity entity, SoundEvent sound, double volume, double pitch) {
        // A null player argument makes the sound play for everyone nearby; volume is floored at 0
        // and pitch at 0.01.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), sound, SoundSource.PLAYERS,
                (float) Math.max(0.0, volume), (float) Math.max(0.01, pitch));
    }

    private boolean hasRampage(LivingEntity entity) {
        return entity.hasEffect(GalroRoMobEffects.SATANAEL_RAMPAGE);
    }

    private void claimUniqueOwnership(ServerPlayer player) {
        // Claiming only happens with the game rule on, and only when the skill has no owner or
        // this player already owns it; otherwise nothing is recorded.
        if (!isTrulyUniqueEnabled(player)) {
            return;
        }

        ResourceLocation skillId = getRegistryName();
        ServerLevel overworld = overworldOf(player);
        if (skillId == null || overworld == null) {
            return;
        }

        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        UUID owner = unique.getOwner(skillId);
        if (owner == null || owner.equals(player.getUUID())) {
            unique.addSkill(skillId, player.getUUID());
            unique.markDirty();
        }
    }

    private void releaseUniqueOwnership(ServerPlayer player) {
        // Release ignores the game rule and only clears the record when this player is the stored
        // owner.
        ResourceLocation skillId = getRegistryName();
        ServerLevel overworld = overworldOf(player);
        if (skillId == null || overworld == null) {
            return;
        }

        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        if (player.getUUID().equals(unique.getOwner(skillId))) {
            unique.removeSkill(skillId);
            unique.markDirty();
        }
    }

    private boolean isTrulyUniqueEnabled(ServerPlayer player) {
        return player.level().getGameRules().getBoolean(FoxAblazeGameRules.SATANAEL_TRULY_UNIQUE);
    }

    private ServerLevel overworldOf(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // Without a server the result is null, which both ownership methods treat as a reason to
        // stop.
        return server == null ? null : server.overworld();
    }
}
