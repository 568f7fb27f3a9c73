/*
 * Runs a four-mode ultimate skill: a held thunder breath, a targeted black lightning strike, a
 * timed domain, and a sword slash that locks the caster's aim during a raise-and-swing animation
 * and then holds a damaging black mist. All running state lives in the skill instance's
 * CompoundTag under the key constants below. onPressed starts each mode, onHeld and onRelease
 * drive the breath and the slash, and the domain is advanced by tickDomain, which onTick calls
 * only for non-player entities. Learning the skill or toggling it on applies passive wind and
 * lightning boost multipliers, and forgetting it removes them. Learning and forgetting also claim
 * or release a truly-unique ownership record in the overworld storage, gated by a game rule.
 */
package com.galroro.ability.skill.veldora;

import com.galroro.config.VeldoraConfig;
import com.galroro.entity.VeldoraBlackMistProjectile;
import com.galroro.entity.VeldoraDomainLightningBolt;
import com.galroro.registry.GalroRoEntityTypes;
import com.galroro.world.FoxAblazeGameRules;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.magic.breath.BreathEntity;
import io.github.manasmods.tensura.entity.magic.lightning.BlackLightningBolt;
import io.github.manasmods.tensura.entity.projectile.magic.WindBladeProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

public class VeldoraSkill extends Skill {
    /**
     * Domain keys. TICKS holds the remaining tick count, refreshed once per whole second. START,
     * END and UPKEEP hold game times on the domain clock. The WEATHER keys remember which
     * dimension was changed and whether it was raining or thundering before, so
     * restoreDomainWeather can put it back.
     */
    private static final String DOMAIN_TICKS_TAG = "VeldoraDomainTicks";
    private static final String DOMAIN_CLOCK_TAG = "VeldoraDomainClock";
    private static final String DOMAIN_START_TIME_TAG = "VeldoraDomainStartTime";
    private static final String DOMAIN_END_TIME_TAG = "VeldoraDomainEndTime";
    private static final String DOMAIN_UPKEEP_TIME_TAG = "VeldoraDomainUpkeepTime";
    private static final String DOMAIN_WEATHER_LEVEL_TAG = "VeldoraDomainWeatherLevel";
    private static final String DOMAIN_WEATHER_CHANGED_TAG = "VeldoraDomainWeatherChanged";
    private static final String DOMAIN_WEATHER_WAS_RAINING_TAG = "VeldoraDomainWeatherWasRaining";
    private static final String DOMAIN_WEATHER_WAS_THUNDERING_TAG = "VeldoraDomainWeatherWasThundering";
    /**
     * Slash keys. CASTING marks a cast in progress and MIST stores the mist's entity id, where 0
     * means none. TARGET and AXIS keep the aim point and look direction captured on press,
     * AIM_CONE the clamped cone in degrees, and DAMAGE_WINDOW the damage samples handed to
     * VeldoraSlashDamageWindow.
     */
    private static final String SLASH_CASTING_TAG = "VeldoraSlashCasting";
    private static final String SLASH_MIST_TAG = "VeldoraSlashMist";
    private static final String SLASH_TARGET_X_TAG = "VeldoraSlashTargetX";
    private static final String SLASH_TARGET_Y_TAG = "VeldoraSlashTargetY";
    private static final String SLASH_TARGET_Z_TAG = "VeldoraSlashTargetZ";
    private static final String SLASH_TRIGGERED_TAG = "VeldoraSlashTriggered";
    private static final String SLASH_ANIMATION_START_TAG = "VeldoraSlashAnimationStart";
    private static final String SLASH_RAISE_TICKS_TAG = "VeldoraSlashRaiseTicks";
    private static final String SLASH_SWING_TICKS_TAG = "VeldoraSlashSwingTicks";
    private static final String SLASH_AXIS_X_TAG = "VeldoraSlashAxisX";
    private static final String SLASH_AXIS_Y_TAG = "VeldoraSlashAxisY";
    private static final String SLASH_AXIS_Z_TAG = "VeldoraSlashAxisZ";
    private static final String SLASH_AIM_CONE_TAG = "VeldoraSlashAimCone";
    private static final String SLASH_DAMAGE_WINDOW_TAG = "VeldoraSlashDamageWindow";
    /**
     * Mode indices. sanitizeMode folds any int into 0..3, so the switches below only ever see
     * these four values.
     */
    private static final int MODE_COUNT = 4;
    private static final int MODE_BREATH = 0;
    private static final int MODE_LIGHTNING = 1;
    private static final int MODE_DOMAIN = 2;
    private static final int MODE_SLASH = 3;

    /**
     * Settings are read through this accessor. Most methods fetch the settings once and pass them
     * down as c, so one call works from a single snapshot.
     */
    private static VeldoraConfig.VeldoraSettings cfg() {
        return VeldoraConfig.settings();
    }

    public VeldoraSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/veldora.png");
    }

    @Override
    public MutableComponent getColoredName() {
        MutableComponent name = super.getName();
        return name == null ? null : name.withStyle(ChatFormatting.AQUA);
    }

    public double getDefaultAcquiringMagiculeCost() {
        return 400000.0;
    }

    /**
     * Always returns false, so this check never lets an entity acquire the skill.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return false;
    }

    /**
     * A negative mastery value blocks toggling. onLearnSkill likewise skips the passives for
     * negative mastery.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return instance.getMastery() >= 0.0;
    }

    public int getModes(ManasSkillInstance instance) {
        return MODE_COUNT;
    }

    /**
     * floorMod keeps the result in 0..3 even for negative input. For example, -1 becomes 3 (slash)
     * and 5 becomes 1 (lightning).
     */
    private static int sanitizeMode(int mode) {
        return Math.floorMod(mode, MODE_COUNT);
    }

    /**
     * Cycles with wraparound in both directions: reverse from breath lands on slash, and forward
     * from slash lands on breath.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int safe = sanitizeMode(mode);
        if (reverse) {
            return safe == MODE_BREATH ? MODE_SLASH : safe - 1;
        }
        return safe == MODE_SLASH ? MODE_BREATH : safe + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The default branch is never reached, because sanitizeMode only returns 0..3.
        return switch (sanitizeMode(mode)) {
            case MODE_BREATH -> "veldora.breath";
            case MODE_LIGHTNING -> "veldora.lightning";
            case MODE_DOMAIN -> "veldora.domain";
            case MODE_SLASH -> "veldora.slash";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        VeldoraConfig.VeldoraSettings c = cfg();
        boolean mastered = instance.isMastered(entity);
        return switch (sanitizeMode(mode)) {
            case MODE_BREATH -> mastered ? c.magiculeCostBreathMastered : c.magiculeCostBreath;
            case MODE_LIGHTNING -> mastered ? c.magiculeCostLightningMastered : c.magiculeCostLightning;
            // The domain costs the larger of the flat configured cost and a fraction of the
            // caster's maximum magicule. With a maximum of 1,000,000, a fraction of 0.1 and a flat
            // cost of 50,000, the cost is 100,000. A non-finite fraction or maximum makes the cost
            // infinite.
            case MODE_DOMAIN -> Math.max(mastered ? c.magiculeCostDomainMastered : c.magiculeCostDomain,
                    maximumMagiculeFraction(entity, c.domainActivationMaxMagiculeFraction));
            case MODE_SLASH -> mastered ? c.magiculeCostSlashMastered : c.magiculeCostSlash;
            default -> 0.0;
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary copies and negative-mastery instances get no passive boosts and no
        // truly-unique registration.
        if (instance.getMastery() < 0.0 || instance.isTemporarySkill()) {
            return;
        }
        applyPassiveAttributes(entity, instance);
        if (entity instanceof ServerPlayer player) {
            registerTrulyUnique(player);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
        // Temporary skills do not re-apply the boosts here, yet onToggleOff removes them whatever
        // the skill type.
        if (instance.isTemporarySkill()) {
            return;
        }
        applyPassiveAttributes(entity, instance);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
        // Any slash in progress ends with its cooldown before the boosts are taken off.
        finishSlash(instance, entity, MODE_SLASH, true);
        removePassiveAttributes(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Forgetting clears slash and domain state without starting a cooldown. Clearing the
        // domain also restores any weather it changed.
        stopSlashState(instance, entity);
        stopDomainState(instance, entity);
        removePassiveAttributes(entity);
        if (entity instanceof ServerPlayer player) {
            unregisterTrulyUnique(player);
        }
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        // Death ends both the slash and the domain, which returns the weather, and still reports
        // true.
        stopSlashState(instance, owner);
        stopDomainState(instance, owner);
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource damageSource, Changeable<Float> amount) {
        // The whole reaction, including the counter push below, only runs while the skill sits in
        // one of the owner's slots.
        if (!isInSlot(owner, instance)) {
            return true;
        }

        VeldoraConfig.VeldoraSettings c = cfg();
        if (TensuraDamageHelper.isWindDamage(damageSource)) {
            // For example, 10 wind damage with windDamageReduction 0.25 becomes 7.5. reduceDamage
            // clamps the fraction to 0..1.
            amount.set(reduceDamage(amount.get(), c.windDamageReduction));
        } else if (TensuraDamageHelper.isLightningDamage(damageSource)) {
            amount.set(reduceDamage(amount.get(), c.thunderDamageReduction));
        }

        // While the slash animation runs, damage that does not bypass invulnerability is cut by
        // the guard fraction. That fraction is clamped to 0..0.8, and a non-finite setting becomes
        // 0.30. Bypassing damage is not reduced, but it still counts toward interruption.
        if (amount.get() > 0.0F && isSlashAnimationActive(instance)) {
            if (!damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                double reduction = Double.isFinite(c.slashGuardDamageReduction)
                        ? Math.max(0.0, Math.min(0.8, c.slashGuardDamageReduction))
                        : 0.30;
                amount.set(reduceDamage(amount.get(), reduction));
            }
            // The amount recorded is the one left after every reduction above. If the rolling
            // window reports that too much damage has landed, the slash ends with its cooldown.
            if (recordSlashDamage(instance, owner, amount.get(), c.slashInterruptDamageFraction)) {
                finishSlash(instance, owner, MODE_SLASH, true);
            }
        }

        // The counter push needs a random roll under counterAttackChance and a living attacker
        // within 3 blocks. It shoves the attacker horizontally away from the owner with a fixed
        // 0.30 upward push, and leaves the damage amount unchanged.
        if (owner.getRandom().nextFloat() < c.counterAttackChance && damageSource.getEntity() instanceof LivingEntity attacker && attacker.distanceTo(owner) <= 3.0) {
            Vec3 knockback = attacker.position().subtract(owner.position()).normalize().scale(c.counterKnockback);
            attacker.push(knockback.x, 0.30, knockback.z);
        }
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        // Ticking is only requested while a domain or a pending weather change is recorded, so an
        // idle skill does no work.
        return tag != null && hasDomainState(tag);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Server players are skipped here. tickDomain stays public and is left to other callers
        // for them.
        if (entity instanceof ServerPlayer) {
            return;
        }
        tickDomain(instance, entity);
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        if (tag != null && tag.getBoolean(SLASH_CASTING_TAG)) {
            // Held time must outlast the raise, the swing and one more tick, and must reach at
            // least slashMaxHoldTicks. With raise 10 and swing 6 the floor is 17. With
            // slashMaxHoldTicks 100 the limit is 100.
            int animationTicks = getSlashRaiseTicks(tag) + getSlashSwingTicks(tag) + 1;
            return Math.max(animationTicks, Math.max(1, cfg().slashMaxHoldTicks));
        }
        return super.getMaxHeldTime(instance, entity);
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // An interrupted hold in slash mode is treated as a release, so onRelease runs finishSlash
        // and the cooldown applies.
        if (sanitizeMode(mode) == MODE_SLASH) {
            return true;
        }
        return super.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode);
    }

    public void tickDomain(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getTag();
        if (tag == null) {
            return;
        }
        // markDirty is only called when tickDomainInternal reports that it changed the tag.
        if (tickDomainInternal(instance, entity, tag, cfg())) {
            instance.markDirty();
        }
    }

    /**
     * Advances the domain one tick in a fixed order: settle end time or expiry, charge upkeep,
     * repair the start time, keep the storm going, then fire visuals, pulses and lightning on
     * their intervals. It returns whether the tag changed.
     */
    private boolean tickDomainInternal(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag, VeldoraConfig.VeldoraSettings c) {
        boolean dirty = false;
        long now = getDomainClock(entity, tag);
        long endTime = tag.getLong(DOMAIN_END_TIME_TAG);
        // A tag that holds only a remaining tick count, with no end time, gets start and end times
        // anchored at the current clock. From then on, expiry is computed from times instead of
        // counting down.
        if (endTime <= 0L && tag.getInt(DOMAIN_TICKS_TAG) > 0) {
            endTime = now + tag.getInt(DOMAIN_TICKS_TAG);
            tag.putLong(DOMAIN_START_TIME_TAG, now);
            tag.putLong(DOMAIN_END_TIME_TAG, endTime);
            dirty = true;
        }
        if (endTime <= 0L) {
            // With no domain running, a weather change that was left behind is still restored and
            // its keys cleared.
            if (tag.getBoolean(DOMAIN_WEATHER_CHANGED_TAG)) {
                restoreDomainWeather(entity, tag);
                removeDomainTags(tag);
                return true;
            }
            return dirty;
        }
        long remaining = endTime - now;
        // The domain ends when its time runs out or the caster is dead. Weather is restored before
        // the keys are removed, because restoring needs the stored level id.
        if (remaining <= 0L || !entity.isAlive()) {
            restoreDomainWeather(entity, tag);
            removeDomainTags(tag);
            return true;
        }

        long lastUpkeep = tag.contains(DOMAIN_UPKEEP_TIME_TAG)
                ? tag.getLong(DOMAIN_UPKEEP_TIME_TAG)
                : now;
        // Upkeep is charged per whole second elapsed, using integer division. If 45 ticks have
        // passed, two seconds are charged and the stamp moves to now, so the leftover 5 ticks are
        // not carried over. A non-finite cost, or EnergyHelper reporting the caster out of energy,
        // stops the domain.
        if (now - lastUpkeep >= 20L) {
            double cost = maximumMagiculeFraction(entity, c.domainUpkeepMaxMagiculeFractionPerSecond)
                    * ((now - lastUpkeep) / 20L);
            if (!Double.isFinite(cost) || EnergyHelper.isOutOfEnergy(entity, 0.0, cost)) {
                stopDomainState(instance, entity);
                return true;
            }
            tag.putLong(DOMAIN_UPKEEP_TIME_TAG, now);
            dirty = true;
        } else if (!tag.contains(DOMAIN_UPKEEP_TIME_TAG)) {
            tag.putLong(DOMAIN_UPKEEP_TIME_TAG, now);
            dirty = true;
        }

        long startTime = tag.getLong(DOMAIN_START_TIME_TAG);
        // A missing or future start time is rebuilt as end time minus the configured duration,
        // floored at 0. Without a valid start, the clock-based intervals below would be wrong.
        if (startTime <= 0L || startTime > now) {
            startTime = Math.max(0L, endTime - getDomainDurationTicks(c, instance, entity));
            tag.putLong(DOMAIN_START_TIME_TAG, startTime);
            dirty = true;
        }
        dirty |= maintainDomainThunderstorm(entity, tag, c);

        // clock counts ticks since the start. Each effect requires clock > 0 because onDomain
        // already fired the opening visual and pulse at clock 0. For example, with a visual
        // interval of 10 the barrier redraws at 10, 20, 30 and so on.
        long clock = Math.max(0L, now - startTime);
        double domainRadius = getDomainRadius(c, instance, entity);
        int visualInterval = Math.max(1, c.domainBarrierVisualInterval);
        if (clock > 0L && clock % visualInterval == 0L) {
            spawnDomainBarrierVisual(entity, domainRadius, c.domainBarrierShellPoints, (int) Math.min(Integer.MAX_VALUE, clock));
        }
        int interval = Math.max(1, c.domainTickInterval);
        if (clock > 0L && clock % interval == 0L) {
            // Every pulse adds a mastery point. Wind blades are fired only when the clock is also
            // a multiple of the wind blade interval.
            doDomainPulse(instance, entity, MODE_DOMAIN, shouldShootDomainWindBlade(c, clock));
            instance.addMasteryPoint(entity);
            dirty = true;
        }
        // The lightning interval is floored at 10 ticks, whatever the config says.
        int lightningInterval = Math.max(10, c.domainLightningIntervalTicks);
        if (clock > 0L && clock % lightningInterval == 0L) {
            doDomainLightningPulse(instance, entity, c);
        }
        int remainingTicks = (int) Math.min(Integer.MAX_VALUE, remaining);
        // The stored tick count and clock are only rewritten on whole-second clock values, which
        // limits how often the tag is marked dirty.
        if (tag.getInt(DOMAIN_TICKS_TAG) != remainingTicks && clock % 20L == 0L) {
            tag.putInt(DOMAIN_TICKS_TAG, remainingTicks);
            tag.putInt(DOMAIN_CLOCK_TAG, (int) Math.min(Integer.MAX_VALUE, clock));
            dirty = true;
        }
        return dirty;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        switch (sanitizeMode(mode)) {
            case MODE_BREATH -> onBreathPressed(instance, entity, mode);
            case MODE_LIGHTNING -> onLightning(instance, entity, mode);
            case MODE_DOMAIN -> onDomain(instance, entity, mode);
            case MODE_SLASH -> onSlashPressed(instance, entity, mode);
            default -> {
            }
        }
    }

    /**
     * Pressing breath does not fire anything. It only resets the BreathEntity counter, and the
     * breath itself is spawned each tick in onHeld.
     */
    private void onBreathPressed(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (instance.onCoolDown(mode)) {
            return;
        }
        instance.getOrCreateTag().putInt("BreathEntity", 0);
        instance.markDirty();
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        int safeMode = sanitizeMode(mode);
        if (safeMode == MODE_SLASH) {
            return onSlashHeld(instance, entity, heldTicks, safeMode);
        }
        if (safeMode != MODE_BREATH) {
            return false;
        }
        // Cooldown is checked with the raw mode, which matches the sanitized mode for the in-range
        // values the skill produces.
        if (instance.onCoolDown(mode)) {
            return false;
        }
        // Energy is checked every 20 held ticks, and that includes tick 0.
        if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return false;
        }
        // A mastery point is added every masteryHoldTick held ticks, never at tick 0.
        if (heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0 && heldTicks > 0) {
            instance.addMasteryPoint(entity);
        }

        VeldoraConfig.VeldoraSettings c = cfg();
        float damage = instance.isMastered(entity) ? (float) c.breathDamageMastered : (float) c.breathDamage;
        // A breath is requested on every held tick. spawnBreathEntity can return null, so its
        // length is only set when an entity came back.
        BreathEntity breath = BreathEntity.spawnBreathEntity(MiscEntityTypes.THUNDER_BREATH.get(), entity, instance, damage, this, mode);
        if (breath != null) {
            breath.setLength(c.breathRange);
        }
        // Wind pressure runs every 5 ticks. Particles and the sound each run every 2 ticks, and
        // the particle method checks that itself.
        if (heldTicks % 5 == 0) {
            applyBreathWindPressure(entity, c.breathRange);
        }
        spawnBreathStormParticles(entity, c.breathRange, heldTicks);

        if (heldTicks % 2 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BREATH_THUNDER.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        int safeMode = sanitizeMode(mode);
        if (safeMode == MODE_SLASH) {
            finishSlash(instance, entity, safeMode, true);
            return;
        }
        if (safeMode != MODE_BREATH) {
            return;
        }
        CompoundTag tag = instance.getTag();
        // Releasing breath clears the counter. The cooldown starts if the key was held for any
        // ticks or a non-zero BreathEntity value was recorded, and only when no cooldown is
        // already running.
        boolean hadBreath = tag != null && tag.getInt("BreathEntity") != 0;
        if (tag != null) {
            tag.putInt("BreathEntity", 0);
        }
        if ((heldTicks > 0 || hadBreath) && !instance.onCoolDown(safeMode)) {
            instance.setCoolDown(Math.max(1, cfg().breathCooldown), safeMode);
        }
    }

    /**
     * Pushes enemies caught in a cone along the caster's look direction, server side only. The
     * cone's radius widens with forward distance, at 1 + 0.22 per block.
     */
    private void applyBreathWindPressure(LivingEntity entity, double range) {
        if (entity.level().isClientSide()) {
            return;
        }
        Vec3 origin = entity.getEyePosition();
        Vec3 look = entity.getLookAngle().normalize();
        double safeRange = Math.max(1.0, range);
        // The box inflated by the range is only a coarse prefilter. Enemy status and line of sight
        // are checked here, and the exact cone test follows.
        List<LivingEntity> targets = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(safeRange),
                target -> VeldoraTargeting.isEnemy(entity, target) && entity.hasLineOfSight(target));
        for (LivingEntity target : targets) {
            Vec3 toTarget = target.getEyePosition().subtract(origin);
            double forward = toTarget.dot(look);
            // Targets behind the caster, or past the range, are skipped.
            if (forward <= 0.0 || forward > safeRange) {
                continue;
            }
            // For example, a target 5 blocks ahead has a cone radius of 2.1. Its eye must lie
            // within 2.1 of the point 5 blocks down the look axis to be pushed 0.15 horizontally
            // along the look direction.
            double coneRadius = 1.0 + forward * 0.22;
            Vec3 closest = origin.add(look.scale(forward));
            if (target.getEyePosition().distanceTo(closest) > coneRadius) {
                continue;
            }
            target.push(look.x * 0.15, 0.02, look.z * 0.15);
        }
    }

    private void spawnBreathStormParticles(LivingEntity entity, double range, int heldTicks) {
        if (entity.level().isClientSide() || heldTicks % 2 != 0) {
            return;
        }

        Vec3 look = entity.getLookAngle().normalize();
        // side and up form a basis perpendicular to the look direction. safeSide covers a look
        // straight up or down, where the cross product with the vertical is zero.
        Vec3 side = safeSide(look);
        Vec3 up = safeNormalize(side.cross(look), new Vec3(0.0, 1.0, 0.0));
        Vec3 start = entity.getEyePosition().add(look.scale(1.2));
        double safeRange = Math.max(1.0, range);
        // The number of points is half the range, rounded up and kept within 4..10. A range of 10
        // gives 5 points, 30 gives 10, and 4 gives 4.
        int points = Math.max(4, Math.min(10, (int) Math.ceil(safeRange / 2.0)));

        for (int i = 0; i < points; i++) {
            double distance = 0.75 + i * (safeRange / points);
            // Scatter grows with distance, so the particle column fans out: at 10 blocks, spread
            // is 0.62.
            double spread = 0.12 + distance * 0.05;
            double sideOffset = (entity.getRandom().nextDouble() - 0.5) * spread;
            double upOffset = (entity.getRandom().nextDouble() - 0.5) * spread;
            Vec3 pos = start.add(look.scale(distance)).add(side.scale(sideOffset)).add(up.scale(upOffset));
            TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(),
                    pos.x, pos.y, pos.z, 2, 0.08, 0.08, 0.08, 0.05, true);
            TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleTypes.LIGHTNING_EFFECT.get(),
                    pos.x, pos.y, pos.z, 1, 0.04, 0.04, 0.04, 0.03, true);
            if (i % 2 == 0) {
                TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getGreenGust(),
                        pos.x, pos.y, pos.z, 1, 0.05, 0.05, 0.05, 0.02, true);
            }
        }
    }

    private void onLightning(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (instance.onCoolDown(mode)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        VeldoraConfig.VeldoraSettings c = cfg();
        // Strikes the entity in the crosshair if one is found within range. Otherwise it strikes
        // the point where the view ray hits, at most lightningRange away.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, c.lightningRange, false);
        Vec3 pos = target != null
                ? target.position()
                : ObjectSelectionHelper.getPlayerPOVHitResult(entity.level(), entity, ClipContext.Fluid.NONE, c.lightningRange).getLocation();
        float damage = (float) (instance.isMastered(entity) ? c.lightningDamageMastered : c.lightningDamage);
        // Secondary damage is the main damage times a multiplier clamped to 0..1. With 100 damage
        // and a multiplier of 0.4, it is 40.
        spawnBlackLightning(instance, entity, mode, pos, damage,
                damage * (float) Math.clamp(c.lightningSecondaryDamageMultiplier, 0.0, 1.0),
                c.lightningRadius, c.lightningAdditionalVisual);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_LIGHTNING.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(getLightningCooldown(c, instance, entity), mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    private void onDomain(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (instance.onCoolDown(mode)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        VeldoraConfig.VeldoraSettings c = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        // The start, end and upkeep stamps all use the same domain clock that tickDomainInternal
        // later reads. The upkeep stamp set to now means the first charge comes 20 ticks later.
        int domainDurationTicks = getDomainDurationTicks(c, instance, entity);
        long now = getDomainClock(entity, tag);
        tag.putInt(DOMAIN_TICKS_TAG, domainDurationTicks);
        tag.putInt(DOMAIN_CLOCK_TAG, 0);
        tag.putLong(DOMAIN_START_TIME_TAG, now);
        tag.putLong(DOMAIN_END_TIME_TAG, now + domainDurationTicks);
        tag.putLong(DOMAIN_UPKEEP_TIME_TAG, now);
        instance.markDirty();
        double domainRadius = getDomainRadius(c, instance, entity);
        // Order matters here: the storm is started first, which saves the prior weather. The
        // clock-0 visuals, opening lightning and first pulse follow, and that first pulse fires no
        // wind blades.
        startDomainThunderstorm(entity, tag, c, domainDurationTicks);
        spawnDomainOpeningVisual(entity, domainRadius);
        spawnDomainBarrierVisual(entity, domainRadius, c.domainBarrierShellPoints, 0);
        doDomainOpeningBlackLightning(instance, entity, mode, c);
        doDomainPulse(instance, entity, mode, false);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_WIND.get(), SoundSource.PLAYERS, 1.5F, 0.6F);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(getDomainCooldown(c, instance, entity), mode);
    }

    private void onSlashPressed(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (instance.onCoolDown(mode)) {
            return;
        }
        // Without a sword nothing starts. The message is sent only on the server, and only to
        // players.
        if (!isHoldingSword(entity)) {
            if (!entity.level().isClientSide() && entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("galroro.skill.veldora.slash.requires_sword"), true);
            }
            return;
        }

        VeldoraConfig.VeldoraSettings c = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        // Any leftover mist is detached and every old slash key is cleared, including the damage
        // window, so each cast starts with a clean state.
        stopSlashMist(entity, tag);
        clearSlashTags(tag);
        tag.putBoolean(SLASH_CASTING_TAG, true);
        tag.putBoolean(SLASH_TRIGGERED_TAG, false);
        tag.putInt(SLASH_MIST_TAG, 0);
        tag.putLong(SLASH_ANIMATION_START_TAG, entity.level().getGameTime());
        // Raise and swing tick counts are floored at 1, so the strike tick is always at least 2.
        tag.putInt(SLASH_RAISE_TICKS_TAG, Math.max(1, c.slashRaiseTicks));
        tag.putInt(SLASH_SWING_TICKS_TAG, Math.max(1, c.slashSwingTicks));
        // The target point and look axis are locked at press time. Later view-lock and rendering
        // read these stored values, not the caster's current look.
        Vec3 target = getSlashTarget(entity, c);
        tag.putDouble(SLASH_TARGET_X_TAG, target.x);
        tag.putDouble(SLASH_TARGET_Y_TAG, target.y);
        tag.putDouble(SLASH_TARGET_Z_TAG, target.z);
        Vec3 axis = entity.getLookAngle().normalize();
        tag.putDouble(SLASH_AXIS_X_TAG, axis.x);
        tag.putDouble(SLASH_AXIS_Y_TAG, axis.y);
        tag.putDouble(SLASH_AXIS_Z_TAG, axis.z);
        // The aim cone is clamped to 0..80 degrees. A non-finite setting falls back to 35.
        tag.putDouble(SLASH_AIM_CONE_TAG,
                Double.isFinite(c.slashAimConeDegrees)
                        ? Math.max(0.0, Math.min(80.0, c.slashAimConeDegrees))
                        : 35.0);
        instance.markDirty();
        lockSlashCaster(entity, tag);
    }

    private boolean onSlashHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (instance.onCoolDown(mode)) {
            // If the slash mode goes on cooldown mid-hold, the cast ends without adding another
            // cooldown.
            finishSlash(instance, entity, mode, false);
            return false;
        }

        CompoundTag tag = instance.getTag();
        if (tag == null || !tag.getBoolean(SLASH_CASTING_TAG)) {
            return false;
        }
        // Clients only keep the hold alive while casting. Checks, energy and the mist are handled
        // on the server.
        if (entity.level().isClientSide()) {
            return true;
        }

        if (!isHoldingSword(entity)) {
            finishSlash(instance, entity, mode, true);
            return false;
        }
        if (hasSlashHardControl(entity)) {
            finishSlash(instance, entity, mode, true);
            return false;
        }

        lockSlashCaster(entity, tag);

        // The strike comes once heldTicks reaches raise plus swing. With raise 10 and swing 6 it
        // fires at held tick 16. Energy is checked once at that moment, and failing it ends the
        // cast with cooldown.
        int strikeTick = getSlashRaiseTicks(tag) + getSlashSwingTicks(tag);
        boolean triggered = tag.getBoolean(SLASH_TRIGGERED_TAG);
        if (!triggered) {
            if (heldTicks < strikeTick) {
                return true;
            }
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                finishSlash(instance, entity, mode, true);
                return false;
            }
            tag.putBoolean(SLASH_TRIGGERED_TAG, true);
            instance.markDirty();
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.CAST_LIGHTNING.get(), SoundSource.PLAYERS, 1.0F, 0.75F);
            instance.addMasteryPoint(entity);
        }

        // activeTicks counts ticks after the strike. Energy is rechecked every 20 of them, and a
        // mastery point is added every masteryHoldTick.
        int activeTicks = Math.max(0, heldTicks - strikeTick);
        if (activeTicks > 0 && activeTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            finishSlash(instance, entity, mode, true);
            return false;
        }

        VeldoraConfig.VeldoraSettings c = cfg();
        // The mist is spawned or refreshed on every held tick from the strike onward.
        spawnOrUpdateSlashMist(instance, entity, mode, c);
        if (activeTicks > 0 && activeTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(entity);
        }
        if (activeTicks > 0 && activeTicks % 6 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.PREDATION.get(), SoundSource.PLAYERS, 0.75F, 0.65F);
        }
        return true;
    }

    private void spawnOrUpdateSlashMist(ManasSkillInstance instance, LivingEntity entity, int mode, VeldoraConfig.VeldoraSettings c) {
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        VeldoraBlackMistProjectile mist = null;
        // The mist is found by its stored entity id, where 0 means none. If the id no longer
        // resolves to a live mist, a new one is created.
        Entity old = tag.getInt(SLASH_MIST_TAG) == 0 ? null : entity.level().getEntity(tag.getInt(SLASH_MIST_TAG));
        if (old instanceof VeldoraBlackMistProjectile existing && existing.isAlive()) {
            mist = existing;
        }

        boolean mastered = instance.isMastered(entity);
        float damage = (float) (mastered ? c.slashDamageMastered : c.slashDamage);
        // The attack range is the larger of slashRange and slashMistRange. The mist's own starting
        // range is capped at 3 while its attacking range uses the full value.
        float range = Math.max(c.slashRange, c.slashMistRange);
        if (mist == null) {
            mist = GalroRoEntityTypes.VELDORA_BLACK_MIST.get().create(entity.level());
            if (mist == null) {
                return;
            }
            mist.setOwner(entity);
            mist.setFollowingOwner(true);
            // Mist life is floored at 35 ticks.
            mist.setLife(Math.max(35, c.slashMistLifeTicks));
            mist.setRange(Math.min(3.0F, range));
            mist.setSize(1.5F);
            mist.setPos(entity.getEyePosition().add(entity.getLookAngle().normalize().scale(0.5)));
            mist.setSkill(instance);
            mist.setMode(mode);
            mist.setApCost(0.0);
            mist.setMpCost(0.0);
            entity.level().addFreshEntity(mist);
            mist.triggerAnim("controller", "start");
            tag.putInt(SLASH_MIST_TAG, mist.getId());
            instance.markDirty();
        } else {
            // An existing live mist is reused and its age reset to 0, instead of another mist
            // being spawned.
            mist.setAge(0);
        }

        // Damage, knockback and interval are reapplied every tick, so mastery or config changes
        // take effect during a hold.
        mist.setFollowingOwner(true);
        mist.setAttackingRange(range);
        mist.setDamage(damage);
        mist.setSecondaryDamage(damage * Math.max(0.0F, c.slashMistSecondaryDamageMultiplier));
        mist.setKnockForce(c.slashMistKnockback);
        mist.setDamageIntervalTicks(c.slashMistDamageIntervalTicks);
    }

    /**
     * Ends a slash. The caster's motion is zeroed even when no slash was active. A cooldown is
     * only set if slash state existed, applyCooldown is true and no cooldown is already running.
     * The value comes from getCooldown: 8 with a mastered multiplier of 0.5 gives 4.
     */
    private void finishSlash(ManasSkillInstance instance, LivingEntity entity, int mode, boolean applyCooldown) {
        CompoundTag tag = instance.getTag();
        if (tag == null) {
            return;
        }
        boolean hadSlash = hasSlashState(tag);
        stopSlashMist(entity, tag);
        clearSlashTags(tag);
        entity.setDeltaMovement(Vec3.ZERO);
        if (hadSlash && applyCooldown && !instance.onCoolDown(mode)) {
            instance.setCoolDown(getCooldown(cfg().slashCooldown, instance, entity), mode);
        }
        if (hadSlash) {
            instance.markDirty();
        }
    }

    /**
     * Clears slash state and releases the mist without a cooldown or motion reset. It does nothing
     * when no slash state is present.
     */
    public void stopSlashState(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        if (tag == null || !hasSlashState(tag)) {
            return;
        }
        stopSlashMist(entity, tag);
        clearSlashTags(tag);
        instance.markDirty();
    }

    /**
     * Ends an active slash, with cooldown, once the caller reports the key released, or the caster
     * has died, lost the sword or is paralyzed, petrified or asleep.
     */
    public void validateSlashState(ManasSkillInstance instance, LivingEntity entity, boolean slashHeld) {
        if (!isSlashAnimationActive(instance)) {
            return;
        }
        if (!slashHeld || !entity.isAlive() || !isHoldingSword(entity) || hasSlashHardControl(entity)) {
            finishSlash(instance, entity, MODE_SLASH, true);
        }
    }

    public static boolean isSlashMode(int mode) {
        return sanitizeMode(mode) == MODE_SLASH;
    }

    public static boolean isSlashAnimationActive(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        return tag != null && tag.getBoolean(SLASH_CASTING_TAG);
    }

    /**
     * Without a tag, the start time reads 0 and the raise and swing counts read 1, since
     * getSlashRaiseTicks and getSlashSwingTicks floor missing values to 1.
     */
    public static long getSlashAnimationStartTime(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        return tag == null ? 0L : tag.getLong(SLASH_ANIMATION_START_TAG);
    }

    public static int getSlashAnimationRaiseTicks(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        return tag == null ? 1 : getSlashRaiseTicks(tag);
    }

    public static int getSlashAnimationSwingTicks(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        return tag == null ? 1 : getSlashSwingTicks(tag);
    }

    /**
     * Returns null unless a cast is active and all three target coordinates are stored.
     */
    public static Vec3 getSlashLockedTarget(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        if (tag == null || !tag.getBoolean(SLASH_CASTING_TAG) || !hasSlashTarget(tag)) {
            return null;
        }
        return new Vec3(tag.getDouble(SLASH_TARGET_X_TAG), tag.getDouble(SLASH_TARGET_Y_TAG), tag.getDouble(SLASH_TARGET_Z_TAG));
    }

    public static Vec3 getSlashAimAxis(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        if (tag == null || !tag.getBoolean(SLASH_CASTING_TAG) || !tag.contains(SLASH_AXIS_X_TAG)) {
            return null;
        }
        return new Vec3(tag.getDouble(SLASH_AXIS_X_TAG), tag.getDouble(SLASH_AXIS_Y_TAG), tag.getDouble(SLASH_AXIS_Z_TAG));
    }

    /**
     * Returns 35 only when there is no tag at all. A tag without the cone key reads 0.0, because
     * CompoundTag.getDouble returns 0 for a missing key.
     */
    public static double getSlashAimCone(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        return tag == null ? 35.0 : tag.getDouble(SLASH_AIM_CONE_TAG);
    }

    private static boolean hasSlashHardControl(LivingEntity entity) {
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS))
                || entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION))
                || entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP));
    }

    /**
     * Loads the sample list, which is empty if none is stored, and lets VeldoraSlashDamageWindow
     * add this hit and decide against max health and the configured fraction. The updated list is
     * then written back to the tag.
     */
    private static boolean recordSlashDamage(ManasSkillInstance instance, LivingEntity owner, float damage, double configuredFraction) {
        long now = owner.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        ListTag samples = tag.getList(SLASH_DAMAGE_WINDOW_TAG, Tag.TAG_COMPOUND);
        boolean interrupted = VeldoraSlashDamageWindow.record(samples, now, damage, owner.getMaxHealth(), configuredFraction);
        tag.put(SLASH_DAMAGE_WINDOW_TAG, samples);
        instance.markDirty();
        return interrupted;
    }

    /**
     * Detaches a live mist from its owner and schedules its removal in 25. The stored id itself is
     * removed later by clearSlashTags. Nothing happens on the client.
     */
    private void stopSlashMist(LivingEntity entity, CompoundTag tag) {
        if (entity.level().isClientSide()) {
            return;
        }
        int mistId = tag.getInt(SLASH_MIST_TAG);
        if (mistId == 0) {
            return;
        }
        Entity old = entity.level().getEntity(mistId);
        if (old instanceof VeldoraBlackMistProjectile mist && mist.isAlive()) {
            mist.setFollowingOwner(false);
            mist.setRemoveIn(25);
        }
    }

    /**
     * Players have their view held to the stored axis within the aim cone. Other entities are
     * simply stopped in place.
     */
    private void lockSlashCaster(LivingEntity entity, CompoundTag tag) {
        if (entity instanceof Player player) {
            Vec3 axis = new Vec3(
                    tag.getDouble(SLASH_AXIS_X_TAG),
                    tag.getDouble(SLASH_AXIS_Y_TAG),
                    tag.getDouble(SLASH_AXIS_Z_TAG));
            VeldoraSlashViewLock.apply(player, axis, tag.getDouble(SLASH_AIM_CONE_TAG));
        } else {
            entity.setDeltaMovement(Vec3.ZERO);
        }
    }

    private static Vec3 getSlashTarget(LivingEntity entity, VeldoraConfig.VeldoraSettings c) {
        // The target distance is the larger range, at least 1. With slashRange 6 and
        // slashMistRange 8, the point lies 8 blocks from the eye.
        double distance = Math.max(1.0, Math.max(c.slashRange, c.slashMistRange));
        return entity.getEyePosition().add(entity.getLookAngle().normalize().scale(distance));
    }

    private static boolean hasSlashState(CompoundTag tag) {
        // A stored mist id alone counts as slash state, so finishSlash still cleans up the mist
        // after CASTING is gone.
        return tag.getBoolean(SLASH_CASTING_TAG) || tag.getInt(SLASH_MIST_TAG) != 0;
    }

    private static boolean hasSlashTarget(CompoundTag tag) {
        return tag.contains(SLASH_TARGET_X_TAG) && tag.contains(SLASH_TARGET_Y_TAG) && tag.contains(SLASH_TARGET_Z_TAG);
    }

    private static boolean isHoldingSword(LivingEntity entity) {
        ItemStack stack = entity.getMainHandItem();
        // A sword is recognised either by the item tag or by being a SwordItem.
        return stack.is(ItemTags.SWORDS) || stack.getItem() instanceof SwordItem;
    }

    private static int getSlashRaiseTicks(CompoundTag tag) {
        return Math.max(1, tag.getInt(SLASH_RAISE_TICKS_TAG));
    }

    private static int getSlashSwingTicks(CompoundTag tag) {
        return Math.max(1, tag.getInt(SLASH_SWING_TICKS_TAG));
    }

    /**
     * Removes every slash key, including the damage window, so the next cast records damage from
     * zero.
     */
    private static void clearSlashTags(CompoundTag tag) {
        tag.remove(SLASH_CASTING_TAG);
        tag.remove(SLASH_TRIGGERED_TAG);
        tag.remove(SLASH_MIST_TAG);
        tag.remove(SLASH_ANIMATION_START_TAG);
        tag.remove(SLASH_RAISE_TICKS_TAG);
        tag.remove(SLASH_SWING_TICKS_TAG);
        tag.remove(SLASH_TARGET_X_TAG);
        tag.remove(SLASH_TARGET_Y_TAG);
        tag.remove(SLASH_TARGET_Z_TAG);
        tag.remove(SLASH_AXIS_X_TAG);
        tag.remove(SLASH_AXIS_Y_TAG);
        tag.remove(SLASH_AXIS_Z_TAG);
        tag.remove(SLASH_AIM_CONE_TAG);
        tag.remove(SLASH_DAMAGE_WINDOW_TAG);
    }

    private void shootWindBlade(ManasSkillInstance instance, LivingEntity entity, int mode, float damage, Vec3 offset) {
        WindBladeProjectile blade = new WindBladeProjectile(entity.level(), entity);
        blade.setSpeed(2.0F);
        blade.setDamage(damage);
        blade.setSecondaryDamage(damage * 0.3F);
        blade.setKnockForce(3.0F);
        blade.setSkill(entity, instance, this, mode);
        blade.setNoGravity(true);
        blade.setPos(entity.getEyePosition().add(offset).add(entity.getLookAngle().normalize()));
        blade.shootFromRot(entity.getLookAngle());
        entity.level().addFreshEntity(blade);
    }

    /**
     * Runs one domain pulse on the server. It draws a gust cloud, then pushes the nearest enemies
     * away and slows them with movement interference. Wind blades are optional.
     */
    private void doDomainPulse(ManasSkillInstance instance, LivingEntity entity, int mode, boolean shootWindBlades) {
        if (entity.level().isClientSide()) {
            return;
        }
        VeldoraConfig.VeldoraSettings c = cfg();
        double radius = getDomainRadius(c, instance, entity);
        TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getGreenGust(),
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.5F, entity.getZ(),
                24, radius * 0.45, 0.4, radius * 0.45, 0.15, true);

        List<LivingEntity> targets = VeldoraTargeting.nearestEnemies(entity, radius, c.domainMaxTargets);
        // The effect lasts 10 ticks longer than the pulse interval, so it carries over to the next
        // pulse: an interval of 20 gives 30. The level is floored at 0.
        int effectDuration = Math.max(10, c.domainTickInterval + 10);
        int effectLevel = Math.max(0, c.domainMovementInterferenceLevel);
        for (LivingEntity target : targets) {
            pushAway(entity, target, c.domainKnockback);
            TensuraMobEffect.addEffect(target, new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    effectDuration, effectLevel, false, false, true), entity, this, mode);
            if (shootWindBlades) {
                shootDomainWindBlade(instance, entity, target, mode, (float) c.domainDamage);
            }
        }
    }

    /**
     * Strikes each of the nearest enemies when the domain opens. The radius is the smaller of the
     * domain radius and the lightning target radius, and a result of 0 strikes nothing.
     */
    private void doDomainOpeningBlackLightning(ManasSkillInstance instance, LivingEntity entity, int mode, VeldoraConfig.VeldoraSettings c) {
        if (entity.level().isClientSide()) {
            return;
        }

        double radius = Math.min(getDomainRadius(c, instance, entity), getDomainLightningTargetRadius(c));
        if (radius <= 0.0) {
            return;
        }
        float damage = (float) c.domainOpeningBlackLightningDamage;
        float secondaryDamage = (float) c.domainOpeningBlackLightningSecondaryDamage;
        List<LivingEntity> targets = VeldoraTargeting.nearestEnemies(entity, radius, c.domainMaxTargets);
        for (LivingEntity target : targets) {
            spawnDomainLightning(instance, entity, target, mode, damage, secondaryDamage, c);
        }
    }

    /**
     * Only changes weather when the setting is on and the caster is on a server level. The
     * dimension and the prior rain and thunder flags are saved first.
     */
    private void startDomainThunderstorm(LivingEntity entity, CompoundTag tag, VeldoraConfig.VeldoraSettings c, int durationTicks) {
        if (!c.domainThunderstormWeather || !(entity.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        boolean wasRaining = serverLevel.isRaining();
        boolean wasThundering = serverLevel.isThundering();
        tag.putString(DOMAIN_WEATHER_LEVEL_TAG, serverLevel.dimension().location().toString());
        tag.putBoolean(DOMAIN_WEATHER_WAS_RAINING_TAG, wasRaining);
        tag.putBoolean(DOMAIN_WEATHER_WAS_THUNDERING_TAG, wasThundering);

        // If it is already thundering, nothing is changed and CHANGED stays false, so the end of
        // the domain leaves that weather alone.
        boolean changed = !wasThundering;
        tag.putBoolean(DOMAIN_WEATHER_CHANGED_TAG, changed);
        if (changed) {
            // No clear time, then rain with thunder for the domain's duration, at least 20 ticks.
            serverLevel.setWeatherParameters(0, Math.max(20, durationTicks), true, true);
        }
    }

    private boolean maintainDomainThunderstorm(LivingEntity entity, CompoundTag tag, VeldoraConfig.VeldoraSettings c) {
        // If the weather setting is switched off mid-domain, a storm this domain forced is
        // restored right away.
        if (!c.domainThunderstormWeather) {
            if (tag.getBoolean(DOMAIN_WEATHER_CHANGED_TAG)) {
                restoreDomainWeather(entity, tag);
                return true;
            }
            return false;
        }

        ServerLevel serverLevel = resolveDomainWeatherLevel(entity, tag);
        if (serverLevel == null) {
            return false;
        }
        // If the storm ended early, it is forced again for the remaining domain ticks, at least
        // 20. The change is marked so the prior weather is restored at the end.
        if (!serverLevel.isThundering()) {
            tag.putBoolean(DOMAIN_WEATHER_CHANGED_TAG, true);
            int remaining = (int) Math.min(Integer.MAX_VALUE,
                    Math.max(20L, tag.getLong(DOMAIN_END_TIME_TAG) - getDomainClock(entity, tag)));
            serverLevel.setWeatherParameters(0, remaining, true, true);
            return true;
        }
        return false;
    }

    private void restoreDomainWeather(LivingEntity entity, CompoundTag tag) {
        ServerLevel serverLevel = resolveDomainWeatherLevel(entity, tag);
        if (tag.getBoolean(DOMAIN_WEATHER_CHANGED_TAG) && serverLevel != null) {
            boolean wasRaining = tag.getBoolean(DOMAIN_WEATHER_WAS_RAINING_TAG);
            boolean wasThundering = tag.getBoolean(DOMAIN_WEATHER_WAS_THUNDERING_TAG);
            // Prior rain or thunder brings back 12000 ticks of rain, with thunder as it was.
            // Otherwise 12000 ticks of clear sky follow. The weather keys are always cleared, even
            // when no level could be resolved.
            boolean restoreRaining = wasRaining || wasThundering;
            int clearTime = restoreRaining ? 0 : 12000;
            int rainTime = restoreRaining ? 12000 : 0;
            serverLevel.setWeatherParameters(clearTime, rainTime, restoreRaining, wasThundering);
        }
        tag.remove(DOMAIN_WEATHER_CHANGED_TAG);
        tag.remove(DOMAIN_WEATHER_WAS_RAINING_TAG);
        tag.remove(DOMAIN_WEATHER_WAS_THUNDERING_TAG);
        tag.remove(DOMAIN_WEATHER_LEVEL_TAG);
    }

    /**
     * Restores weather and removes every domain key, but only when domain state is present. The
     * instance is marked dirty only in that case.
     */
    public void stopDomainState(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        if (tag == null) {
            return;
        }
        boolean dirty = false;
        if (hasDomainState(tag)) {
            restoreDomainWeather(entity, tag);
            removeDomainTags(tag);
            dirty = true;
        }
        if (dirty) {
            instance.markDirty();
        }
    }

    private static boolean hasDomainState(CompoundTag tag) {
        // Any of a remaining tick count, an end time or a pending weather change counts as domain
        // state. canTick relies on this test.
        return tag.getInt(DOMAIN_TICKS_TAG) > 0 || tag.getLong(DOMAIN_END_TIME_TAG) > 0L || tag.getBoolean(DOMAIN_WEATHER_CHANGED_TAG);
    }

    private static void removeDomainTags(CompoundTag tag) {
        tag.remove(DOMAIN_TICKS_TAG);
        tag.remove(DOMAIN_CLOCK_TAG);
        tag.remove(DOMAIN_START_TIME_TAG);
        tag.remove(DOMAIN_END_TIME_TAG);
        tag.remove(DOMAIN_UPKEEP_TIME_TAG);
        tag.remove(DOMAIN_WEATHER_CHANGED_TAG);
        tag.remove(DOMAIN_WEATHER_WAS_RAINING_TAG);
        tag.remove(DOMAIN_WEATHER_WAS_THUNDERING_TAG);
        tag.remove(DOMAIN_WEATHER_LEVEL_TAG);
    }

    private static long getDomainClock(LivingEntity entity, CompoundTag tag) {
        // Uses the game time of the level whose weather was recorded, if it resolves. Otherwise it
        // uses the caster's own level, so times stay on one clock after a dimension change.
        ServerLevel level = resolveDomainWeatherLevel(entity, tag);
        return level == null ? entity.level().getGameTime() : level.getGameTime();
    }

    private static ServerLevel resolveDomainWeatherLevel(LivingEntity entity, CompoundTag tag) {
        MinecraftServer server = entity.getServer();
        // The stored dimension id is parsed and looked up on the server. A bad id or an unloaded
        // level falls back to the caster's level, and on the client that gives null.
        if (server != null && tag.contains(DOMAIN_WEATHER_LEVEL_TAG)) {
            ResourceLocation levelId = ResourceLocation.tryParse(tag.getString(DOMAIN_WEATHER_LEVEL_TAG));
            if (levelId != null) {
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, levelId));
                if (level != null) {
                    return level;
                }
            }
        }
        return entity.level() instanceof ServerLevel serverLevel ? serverLevel : null;
    }

    private void doDomainLightningPulse(ManasSkillInstance instance, LivingEntity entity, VeldoraConfig.VeldoraSettings c) {
        if (entity.level().isClientSide()) {
            return;
        }
        double radius = Math.min(getDomainRadius(c, instance, entity), getDomainLightningTargetRadius(c));
        // The lightning pulse uses the same capped radius as the opening. The target count is the
        // smaller of the domain and lightning limits.
        for (LivingEntity target : VeldoraTargeting.nearestEnemies(entity, radius, Math.min(c.domainMaxTargets, c.domainLightningMaxTargets))) {
            spawnDomainLightning(instance, entity, target, MODE_DOMAIN,
                    (float) c.domainLightningDamage, (float) c.domainLightningSecondaryDamage, c);
        }
    }

    private void spawnDomainLightning(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, int mode,
            float damage, float secondaryDamage, VeldoraConfig.VeldoraSettings c) {
        VeldoraDomainLightningBolt bolt = new VeldoraDomainLightningBolt(owner.level(), owner, target);
        bolt.setSkill(owner, instance, this, mode);
        bolt.setMode(mode);
        // Damages are floored at 0, the radius at 0.5 and extra visuals kept within 0..8. The
        // opening impact radius and visual settings are used for every domain bolt, opening and
        // pulse alike.
        bolt.setTensuraDamage(Math.max(0.0F, damage));
        bolt.setSecondaryDamage(Math.max(0.0F, secondaryDamage));
        bolt.setRadius(Math.max(0.5F, c.domainOpeningBlackLightningImpactRadius));
        bolt.setAdditionalVisual(Math.clamp(c.domainOpeningBlackLightningAdditionalVisual, 0, 8));
        bolt.setShouldPlaceFire(false);
        bolt.setPos(target.position());
        owner.level().addFreshEntity(bolt);
    }

    /**
     * A non-finite fraction or maximum gives infinity, which turns any cost using it into a
     * failure. A fraction of 0 or less gives 0, and fractions above 1 are capped at 1. A maximum
     * of 200,000 with 0.02 gives 4,000.
     */
    private static double maximumMagiculeFraction(LivingEntity entity, double fraction) {
        if (!Double.isFinite(fraction)) {
            return Double.POSITIVE_INFINITY;
        }
        if (fraction <= 0.0) {
            return 0.0;
        }
        double maximum = EnergyHelper.getMaxMagicule(entity);
        if (!Double.isFinite(maximum) || maximum < 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        return maximum * Math.min(1.0, fraction);
    }

    private void spawnDomainOpeningVisual(LivingEntity entity, double radius) {
        if (entity.level().isClientSide()) {
            return;
        }
        // The radius is floored at 1 so the opening waves are never drawn too small.
        double safeRadius = Math.max(1.0, radius);
        TensuraParticleHelper.spawnServerParticles(entity.level(),
                TensuraParticleUtils.getLightGreenWave(0.55F, (float) safeRadius, -0.25F, false),
                entity.getX(), entity.getY() + 0.15, entity.getZ());
        TensuraParticleHelper.spawnServerParticles(entity.level(),
                TensuraParticleUtils.getColorlessWave(0.35F, (float) safeRadius, -0.35F, true),
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.5F, entity.getZ());
    }

    private void spawnDomainBarrierVisual(LivingEntity entity, double radius, int shellPoints, int clock) {
        if (entity.level().isClientSide()) {
            return;
        }

        double safeRadius = Math.max(1.0, radius);
        // Shell points are kept within 24..160, and the base ring gets half of them, at least 24.
        // A setting of 100 gives 100 shell points and 50 ring points.
        int points = Math.max(24, Math.min(160, shellPoints));
        double baseY = entity.getY() + 0.20;
        double rotation = clock * 0.08;
        for (int i = 0; i < points; i++) {
            // Each point's polar angle runs from near 0 to near π/2, so rings shrink as they rise,
            // forming a dome of radius safeRadius above the base.
            double t = (i + 0.5) / points;
            double theta = t * Math.PI * 0.5;
            double ringRadius = safeRadius * Math.cos(theta);
            double y = baseY + safeRadius * Math.sin(theta);
            // Steps by the golden angle, π(3 - √5), to spread points evenly around the dome. The
            // clock-based rotation turns the pattern 0.08 rad per tick, and the base ring turns
            // the other way.
            double angle = i * Math.PI * (3.0 - Math.sqrt(5.0)) + rotation;
            double x = entity.getX() + Math.cos(angle) * ringRadius;
            double z = entity.getZ() + Math.sin(angle) * ringRadius;
            TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getGreenGust(),
                    x, y, z, 1, 0.02, 0.02, 0.02, 0.0, true);
        }

        int ringPoints = Math.max(24, points / 2);
        for (int i = 0; i < ringPoints; i++) {
            double angle = 2.0 * Math.PI * i / ringPoints - rotation;
            double x = entity.getX() + Math.cos(angle) * safeRadius;
            double z = entity.getZ() + Math.sin(angle) * safeRadius;
            TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getGreenGust(),
                    x, baseY, z, 1, 0.01, 0.01, 0.01, 0.0, true);
        }
    }

    private void shootDomainWindBlade(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, int mode, float damage) {
        WindBladeProjectile blade = new WindBladeProjectile(entity.level(), entity);
        blade.setSpeed(2.4F);
        blade.setDamage(damage);
        blade.setKnockForce(0.3F);
        blade.setSkill(entity, instance, this, mode);
        blade.setNoGravity(true);
        blade.setPos(entity.getEyePosition());
        // Aims from the caster's eye at the target's eye. If the two coincide, it falls back to
        // the look direction.
        Vec3 dir = safeNormalize(target.getEyePosition().subtract(blade.position()), entity.getLookAngle());
        blade.shootFromRot(dir);
        entity.level().addFreshEntity(blade);
    }

    private void spawnBlackLightning(ManasSkillInstance instance, LivingEntity entity, int mode, Vec3 pos, float damage, float secondaryDamage, float radius, int additionalVisual) {
        if (entity.level().isClientSide()) {
            return;
        }
        BlackLightningBolt bolt = new BlackLightningBolt(entity.level(), entity);
        // The cause is set only for server players and is null for other casters.
        bolt.setCause(entity instanceof ServerPlayer sp ? sp : null);
        bolt.setSkill(entity, instance, this, mode);
        bolt.setMode(mode);
        bolt.setTensuraDamage(damage);
        bolt.setSecondaryDamage(Math.max(0.0F, secondaryDamage));
        bolt.setRadius(Math.max(0.5F, radius));
        bolt.setAdditionalVisual(Math.max(0, additionalVisual));
        bolt.setShouldPlaceFire(false);
        bolt.setPos(pos);
        entity.level().addFreshEntity(bolt);
    }

    private static void pushAway(LivingEntity source, LivingEntity target, double strength) {
        // The push direction runs from source to target, falling back to the source's look if they
        // share a position. The push is horizontal and scaled by strength, with a fixed 0.20
        // upward push.
        Vec3 dir = safeNormalize(target.position().subtract(source.position()), source.getLookAngle());
        Vec3 knockback = dir.scale(strength);
        target.push(knockback.x, 0.20, knockback.z);
    }

    private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
        // Vectors shorter than 0.01, a squared length under 0.0001, use the fallback to avoid
        // normalizing near-zero values.
        return value.lengthSqr() < 0.0001 ? fallback.normalize() : value.normalize();
    }

    private static Vec3 safeSide(Vec3 look) {
        Vec3 side = look.cross(new Vec3(0.0, 1.0, 0.0));
        // A look straight up or down gives a zero cross product with the vertical, so the X axis
        // is used instead.
        return side.lengthSqr() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
    }

    private static int getCooldown(double baseSeconds, ManasSkillInstance instance, LivingEntity entity) {
        // The mastered multiplier scales the base value, which is then rounded and floored at 1.
        // For example, 7.4 rounds to 7.
        double seconds = instance.isMastered(entity) ? baseSeconds * cfg().masteredCooldownMultiplier : baseSeconds;
        return Math.max(1, (int) Math.round(seconds));
    }

    private static int getLightningCooldown(VeldoraConfig.VeldoraSettings c, ManasSkillInstance instance, LivingEntity entity) {
        return Math.max(1, instance.isMastered(entity) ? c.lightningCooldownMastered : c.lightningCooldown);
    }

    private static int getDomainCooldown(VeldoraConfig.VeldoraSettings c, ManasSkillInstance instance, LivingEntity entity) {
        return Math.max(1, instance.isMastered(entity) ? c.domainCooldownMastered : c.domainCooldown);
    }

    /**
     * Seconds are clamped to 1..3600 and converted at 20 ticks each, so 30 becomes 600.
     */
    private static int getDomainDurationTicks(VeldoraConfig.VeldoraSettings c, ManasSkillInstance instance, LivingEntity entity) {
        int seconds = instance.isMastered(entity) ? c.domainDurationMasteredSeconds : c.domainDurationSeconds;
        return Math.clamp(seconds, 1, 3600) * 20;
    }

    private static double getDomainRadius(VeldoraConfig.VeldoraSettings c, ManasSkillInstance instance, LivingEntity entity) {
        double radius = instance.isMastered(entity) ? c.domainRadiusMastered : c.domainRadius;
        // The radius is clamped to 0..64. A non-finite setting becomes 0, which leaves the domain
        // with no targets.
        return Double.isFinite(radius) ? Math.clamp(radius, 0.0, 64.0) : 0.0;
    }

    private static double getDomainLightningTargetRadius(VeldoraConfig.VeldoraSettings c) {
        return Double.isFinite(c.domainLightningTargetRadius)
                ? Math.clamp(c.domainLightningTargetRadius, 0.0, 64.0)
                : 0.0;
    }

    private static boolean shouldShootDomainWindBlade(VeldoraConfig.VeldoraSettings c, long clock) {
        int interval = c.domainWindBladeIntervalTicks;
        // An interval of 0 or less turns domain wind blades off entirely.
        return interval > 0 && clock > 0L && clock % Math.max(1, interval) == 0L;
    }

    private void registerTrulyUnique(ServerPlayer player) {
        // The claim happens only when the game rule is on. It adds the player if no one owns the
        // skill yet, or re-adds the current owner.
        if (!isTrulyUniqueEnabled(player)) {
            return;
        }
        ServerLevel overworld = overworldOf(player);
        if (overworld == null) {
            return;
        }
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        ResourceLocation id = getRegistryName();
        if (id == null) {
            return;
        }
        UUID owner = unique.getOwner(id);
        if (owner == null || owner.equals(player.getUUID())) {
            unique.addSkill(id, player.getUUID());
            unique.markDirty();
        }
    }

    /**
     * Unlike registration, this is not gated by the game rule. It only removes the record when
     * this player is the stored owner.
     */
    private void unregisterTrulyUnique(ServerPlayer player) {
        ServerLevel overworld = overworldOf(player);
        if (overworld == null) {
            return;
        }
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        ResourceLocation id = getRegistryName();
        if (id == null) {
            return;
        }
        UUID owner = unique.getOwner(id);
        if (owner != null && owner.equals(player.getUUID())) {
            unique.removeSkill(id);
            unique.markDirty();
        }
    }

    private static boolean isTrulyUniqueEnabled(ServerPlayer player) {
        return player.level().getGameRules().getBoolean(FoxAblazeGameRules.VELDORA_TRULY_UNIQUE);
    }

    private static ServerLevel overworldOf(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        return server == null ? null : server.overworld();
    }

    /**
     * Each boost multiplies by 1 + bonus, floored at 0: a bonus of 0.25 gives 1.25, and -1.5 gives
     * 0.
     */
    private static void applyPassiveAttributes(LivingEntity entity, ManasSkillInstance instance) {
        VeldoraConfig.VeldoraSettings c = cfg();
        AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.WIND_BOOST,
                elementalBoostMultiplier(c.windDamageBoost));
        AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.LIGHTNING_BOOST,
                elementalBoostMultiplier(c.thunderDamageBoost));
    }

    /**
     * Removes multipliers computed with the same formula as applyPassiveAttributes. It also
     * removes the wind and lightning resist-degradation modifiers, which that method does not add
     * itself.
     */
    private static void removePassiveAttributes(LivingEntity entity) {
        VeldoraConfig.VeldoraSettings c = cfg();
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.WIND_BOOST,
                elementalBoostMultiplier(c.windDamageBoost));
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.LIGHTNING_BOOST,
                elementalBoostMultiplier(c.thunderDamageBoost));
        AttributeHelper.removeDominationDegradation(entity, TensuraAttributes.WIND_RESIST_DEGRADATION);
        AttributeHelper.removeDominationDegradation(entity, TensuraAttributes.LIGHTNING_RESIST_DEGRADATION);
    }

    private static double elementalBoostMultiplier(double bonus) {
        return Math.max(0.0, 1.0 + bonus);
    }

    private static float reduceDamage(float damage, double reduction) {
        // The reduction is clamped to 0..1, so damage is never increased or made negative. 12 with
        // 0.5 gives 6.
        double clamped = Math.max(0.0, Math.min(1.0, reduction));
        return (float) (damage * (1.0 - clamped));
    }
}
