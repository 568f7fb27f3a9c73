/*
 * Implements an ultimate skill with six modes, selected through a wrapped mode index. Modes 0 to 2
 * pass presses, holds and releases to Greed through MammonDelegateHelper, and copy Greed's
 * cooldowns onto this instance's mode slots. Modes 3 to 5 are handled here: a multilayer barrier
 * toggle on the user or an ally, an EP drain from a targeted entity, and the theft of one random
 * eligible skill. While the skill is toggled, a tick counter kept in the instance tag reapplies
 * the thought-acceleration modifiers and grants mastery. Learning and forgetting the skill claim
 * and release an ownership record in the overworld's truly-unique storage.
 */
package com.galroro.ability.skill.mammon;

import com.galroro.config.MammonConfig;
import com.galroro.world.FoxAblazeGameRules;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.MultilayerBarrierSkill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.ability.skill.unique.GreedSkill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.template.subclass.ILivingPartEntity;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public class MammonSkill
        extends Skill {
    /**
     * Upper bound for every mode index through sanitizeMode. Adding a mode means changing this
     * value, the wrap target in nextMode, getModeId and the dispatch in onPressed together.
     */
    private static final int MODE_COUNT = 6;
    private static final int MODE_HEART_CONTROL = 0;
    private static final int MODE_FLARE = 1;
    private static final int MODE_DEATH_WISH = 2;
    private static final int MODE_MULTILAYER_BARRIER = 3;
    private static final int MODE_LIFE_STEAL = 4;
    private static final int MODE_SKILL_STEAL = 5;
    /**
     * Persistent-data flag set on a target only after a full successful steal while
     * oneSuccessfulSkillStealPerTarget is on. It is checked before later attempts by any owner, so
     * it limits steals per target, not per owner.
     */
    private static final String SKILL_STOLEN_MARKER = "GalroRoMammonSkillStolen";
    /**
     * One id serves ThoughtAccelerationSkill.onToggle and the chant and dodge modifiers. Because
     * of this, addOrReplacePermanentModifier replaces earlier copies instead of stacking them, and
     * removeModifier finds them.
     */
    private static final ResourceLocation THOUGHT_ACCELERATION = MammonSkill.id("thought_acceleration");
    private static final ResourceLocation MULTILAYER_BARRIER = MammonSkill.id("multilayer_barrier");
    /**
     * Kept apart from MULTILAYER_BARRIER so that a barrier given to an ally and the user's own
     * barrier are toggled and removed independently.
     */
    private static final ResourceLocation ALLY_MULTILAYER_BARRIER = MammonSkill.id("ally_multilayer_barrier");
    /**
     * Both tags live in the tensura namespace and are used only by canSteal to reject candidates.
     */
    private static final TagKey<ManasSkill> UNIQUE_SKILLS = MammonSkill.skillTag("unique_skills");
    private static final TagKey<ManasSkill> ULTIMATE_SKILLS = MammonSkill.skillTag("ultimate_skills");

    public MammonSkill() {
        // The ULTIMATE type also makes canSteal reject this skill, so it cannot be taken through
        // its own skill-steal mode.
        super(Skill.SkillType.ULTIMATE);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("galroro", "mammon/" + path);
    }

    private static TagKey<ManasSkill> skillTag(String path) {
        return TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", path));
    }

    private static MammonConfig.MammonSettings settings() {
        return MammonConfig.settings();
    }

    private static GreedSkill greed() {
        return (GreedSkill)UniqueSkills.GREED.get();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/mammon.png");
    }

    @Override
    public MutableComponent getColoredName() {
        // Passes a null name through unchanged instead of styling it.
        MutableComponent name = super.getName();
        return name == null ? null : name.withStyle(ChatFormatting.DARK_PURPLE);
    }

    /**
     * An infinite EP cost and a requirement that always fails mean that no EP amount is ever
     * enough to acquire this skill by the normal requirement check.
     */
    public double getDefaultAcquiringMagiculeCost() { return Double.POSITIVE_INFINITY; }
    public boolean checkAcquiringRequirement(Player entity, double newEP) { return false; }
    /**
     * Negative mastery blocks toggling. canSteal likewise treats negative mastery as ineligible.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) { return instance.getMastery() >= 0.0D; }
    public int getModes(ManasSkillInstance instance) { return MODE_COUNT; }

    /**
     * Wraps in both directions after sanitizing. For example, 5 forward gives 0, 0 reversed gives
     * 5, and 7 is sanitized to 1 and then steps forward to 2.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int safe = sanitizeMode(mode);
        if (reverse) return safe == 0 ? MODE_SKILL_STEAL : safe - 1;
        return safe == MODE_SKILL_STEAL ? 0 : safe + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (sanitizeMode(mode)) {
            case MODE_HEART_CONTROL -> "mammon.heart_control";
            case MODE_FLARE -> "mammon.flare";
            case MODE_DEATH_WISH -> "mammon.death";
            case MODE_MULTILAYER_BARRIER -> "mammon.multilayer_barrier";
            case MODE_LIFE_STEAL -> "mammon.life_steal";
            case MODE_SKILL_STEAL -> "mammon.skill_steal";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        int safe = sanitizeMode(mode);
        // The first three modes are delegated to Greed
        if (safe <= MODE_DEATH_WISH) return greed().getMagiculeCost(entity, instance, safe);

        // Config costs are clamped at zero so that a negative setting cannot give a negative cost.
        // The barrier mode, 3, falls to the default and costs nothing here.
        MammonConfig.MammonSettings config = settings();
        return switch (safe) {
            case MODE_LIFE_STEAL -> Math.max(0.0D, config.lifeStealMagiculeCost);
            case MODE_SKILL_STEAL -> Math.max(0.0D, config.skillStealMagiculeCost);
            default -> 0.0D;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        int safe = sanitizeMode(mode);
        // Cooldowns are kept per mode slot, so a cooldown on one mode never blocks pressing
        // another.
        if (instance.onCoolDown(safe)) return;

        // Modes 0-2 run through Greed's logic. Any cooldown Greed reports is copied onto the same
        // mode slot here, because this instance's cooldown is what the onCoolDown check above reads.
        if (safe <= MODE_DEATH_WISH) {
            MammonDelegateHelper.DelegateResult result = MammonDelegateHelper.onPressed(instance, greed(), entity, keyNumber, safe);
            copyChildCooldown(instance, safe, result.cooldown());
            return;
        }

        switch (safe) {
            case MODE_MULTILAYER_BARRIER -> toggleMultilayerBarrier(instance, entity, safe);
            case MODE_LIFE_STEAL -> lifeSteal(instance, entity, safe);
            case MODE_SKILL_STEAL -> stealSkill(instance, entity, safe);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        int safe = sanitizeMode(mode);
        // Only the Greed modes have hold behaviour. Modes 3 to 5, and any mode on cooldown, report
        // the hold as inactive straight away.
        if (safe > MODE_DEATH_WISH || instance.onCoolDown(safe)) return false;

        MammonDelegateHelper.DelegateResult result = MammonDelegateHelper.onHeld(instance, greed(), entity, heldTicks, safe);
        copyChildCooldown(instance, safe, result.cooldown());
        // When Greed reports that the hold has ended, Greed's release is invoked at once with key
        // number 0, so its release handling runs as soon as the hold stops being active.
        if (!result.active()) MammonDelegateHelper.onRelease(instance, greed(), entity, heldTicks, 0, safe);
        return result.active();
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        int safe = sanitizeMode(mode);
        // Releasing modes 3 to 5 does nothing, since their work is done entirely on press.
        if (safe <= MODE_DEATH_WISH) MammonDelegateHelper.onRelease(instance, greed(), entity, heldTicks, keyNumber, safe);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Every hit the owner deals is forwarded to Greed's damage hook whatever the current mode,
        // and the helper's answer is returned unchanged.
        return MammonDelegateHelper.onDamageEntity(instance, greed(), owner, target, source, amount);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
        // Temporary instances get no thought acceleration here, and onTick skips them too.
        // onToggleOff removes the modifiers for every instance, and that is harmless when none
        // were added.
        if (!instance.isTemporarySkill()) applyThoughtAcceleration(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
        removeThoughtAcceleration(instance, entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.isToggled(); }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isToggled() || instance.isTemporarySkill()) return;

        // The counter lives in the instance tag, so it carries over with the instance rather than
        // resetting per call.
        int ticks = instance.getOrCreateTag().getInt("MammonThoughtAccelerationTicks") + 1;
        instance.getOrCreateTag().putInt("MammonThoughtAccelerationTicks", ticks);
        // Reapplying every 20 ticks lets the dodge bonus follow the mastered state. Once the
        // instance becomes mastered, the bonus appears within 20 ticks.
        if (ticks % 20 == 0) applyThoughtAcceleration(instance, entity);
        // Math.max avoids a modulo by zero. With masteryActivateTime at 200, one mastery point is
        // added every 200 ticks while the skill is toggled.
        if (ticks % Math.max(1, BASE_CONFIG.Mastery.masteryActivateTime) == 0) instance.addMasteryPoint(entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Only a permanent instance learned by a server player claims ownership. Temporary grants
        // never touch the storage.
        if (!instance.isTemporarySkill() && entity instanceof ServerPlayer player) claimUniqueOwnership(player);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Clears the user's own modifiers. Release is attempted on every forget, even when the
        // game rule is off, but it only acts if this player is the recorded owner.
        removeThoughtAcceleration(instance, entity);
        removeBarrierModifiers(entity);
        if (entity instanceof ServerPlayer player) releaseUniqueOwnership(player);
    }

    private static void copyChildCooldown(ManasSkillInstance parent, int mode, int cooldown) {
        // A zero or negative value from Greed leaves any cooldown already set on this slot
        // untouched.
        if (cooldown > 0) parent.setCoolDown(cooldown, mode);
    }

    /**
     * floorMod keeps negative input in range: -1 becomes 5 and 6 becomes 0, so every caller works
     * with an index from 0 to 5.
     */
    private static int sanitizeMode(int mode) { return Math.floorMod(mode, MODE_COUNT); }

    /**
     * Chant speed is granted whenever the modifiers are applied. The dodge bonus is granted only
     * while mastered and is otherwise actively removed, so repeated calls keep it in sync with
     * mastery.
     */
    private static void applyThoughtAcceleration(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, THOUGHT_ACCELERATION, true);

        ExtraSkillConfig.ThoughtAcceleration config = ConfigRegistry.getConfig(ExtraSkillConfig.class).ThoughtAcceleration;
        AttributeInstance chant = entity.getAttribute(TensuraAttributes.CHANT_SPEED);
        if (chant != null) chant.addOrReplacePermanentModifier(new AttributeModifier(THOUGHT_ACCELERATION,
                config.chantSpeed, AttributeModifier.Operation.ADD_VALUE));

        AttributeInstance dodge = entity.getAttribute(TensuraAttributes.DODGE_INVULNERABILITY);
        if (dodge == null) return;
        if (instance.isMastered(entity)) {
            dodge.addOrReplacePermanentModifier(new AttributeModifier(THOUGHT_ACCELERATION,
                    config.dodgeInvulnerability, AttributeModifier.Operation.ADD_VALUE));
        } else {
            dodge.removeModifier(THOUGHT_ACCELERATION);
        }
    }

    /**
     * Each attribute is null-checked, so the removal works on entities that lack chant speed or
     * dodge invulnerability.
     */
    private static void removeThoughtAcceleration(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, THOUGHT_ACCELERATION, false);
        AttributeInstance chant = entity.getAttribute(TensuraAttributes.CHANT_SPEED);
        if (chant != null) chant.removeModifier(THOUGHT_ACCELERATION);
        AttributeInstance dodge = entity.getAttribute(TensuraAttributes.DODGE_INVULNERABILITY);
        if (dodge != null) dodge.removeModifier(THOUGHT_ACCELERATION);
    }

    private void toggleMultilayerBarrier(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Sneaking selects an entity within 5 blocks. If the player is not sneaking, or if nothing
        // is targeted, the press falls through to the self branch below.
        LivingEntity target = entity.isShiftKeyDown() ? ObjectSelectionHelper.getTargetingEntity(entity, 5.0D, false) : null;
        if (target != null) {
            AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
            // The target must have the barrier attribute and count as an ally, otherwise the press
            // fails without a cooldown.
            if (barrier == null || !SubordinateHelper.isAlly(entity, target)) {
                fail(entity, "galroro.skill.mammon.target.invalid");
                return;
            }
            // Pressing on an ally that already has the ally barrier only removes it. No cooldown
            // is set and no mastery is gained.
            if (barrier.getModifier(ALLY_MULTILAYER_BARRIER) != null) {
                barrier.removeModifier(ALLY_MULTILAYER_BARRIER);
                playBarrierBreak(target);
                return;
            }
            instance.addMasteryPoint(entity);
            instance.setCoolDown(MultilayerBarrierSkill.CONFIG.cooldown, mode);
            // Barrier points scale with the target's max health. For example, 40 max health with a
            // multiplier of 0.5 gives a 20-point modifier.
            double points = target.getMaxHealth() * MultilayerBarrierSkill.CONFIG.allyPointMultiplier;
            barrier.addOrReplacePermanentModifier(new AttributeModifier(ALLY_MULTILAYER_BARRIER, points, AttributeModifier.Operation.ADD_VALUE));
            playBarrierActivation(target);
            return;
        }

        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) {
            fail(entity, "galroro.skill.mammon.target.invalid");
            return;
        }
        // Any ally-barrier modifier on the user is dropped on every self press, so afterwards the
        // user carries at most the own-barrier modifier.
        barrier.removeModifier(ALLY_MULTILAYER_BARRIER);
        // Turning the user's own barrier off is free: it sets no cooldown and grants no mastery.
        if (barrier.getModifier(MULTILAYER_BARRIER) != null) {
            barrier.removeModifier(MULTILAYER_BARRIER);
            playBarrierBreak(entity);
            return;
        }
        instance.addMasteryPoint(entity);
        instance.setCoolDown(MultilayerBarrierSkill.CONFIG.cooldown, mode);
        double points = entity.getMaxHealth() * MultilayerBarrierSkill.CONFIG.pointMultiplier;
        barrier.addOrReplacePermanentModifier(new AttributeModifier(MULTILAYER_BARRIER, points, AttributeModifier.Operation.ADD_VALUE));
        playBarrierActivation(entity);
    }

    private static void playBarrierActivation(LivingEntity entity) {
        // A null player argument sends the sound to every nearby listener, the user included.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.DEFENCE_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        // Two expanding rings are drawn, a blue one at three quarters of the entity's height and a
        // purple one at half its height.
        TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getBlueWave(0.8F,
                entity.getBbWidth() * 2.5F, -0.2F, true), entity.getX(), entity.getY() + entity.getBbHeight() * 0.75D,
                entity.getZ());
        TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getPurpleWave(0.8F,
                entity.getBbWidth() * 3.0F, -0.2F, true), entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D,
                entity.getZ());
    }

    private static void playBarrierBreak(LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getBlueWave(0.8F,
                entity.getBbWidth() * 2.0F, 0.0F, false), entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D,
                entity.getZ());
    }

    /**
     * Runs on forget and clears both ids from the forgetting entity only. Ally barriers already
     * placed on other entities stay in place.
     */
    private static void removeBarrierModifiers(LivingEntity entity) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) return;
        barrier.removeModifier(MULTILAYER_BARRIER);
        barrier.removeModifier(ALLY_MULTILAYER_BARRIER);
    }

    private void lifeSteal(ManasSkillInstance instance, LivingEntity owner, int mode) {
        MammonConfig.MammonSettings config = settings();
        LivingEntity target = selectTarget(owner);
        // A null target skips this block and the Player check below, and reaches the
        // missing-target failure only after the energy check.
        if (target != null && (target == owner || !target.isAlive() || target instanceof CloneEntity
                || target.getType().is(TensuraEntityTags.CLONES)
                || target.getType().is(TensuraEntityTags.NO_EP_PLUNDER))) {
            failedAttempt(instance, mode, config.lifeStealFailureCooldownSeconds);
            fail(owner, "galroro.skill.mammon.life_steal.blocked");
            return;
        }
        if (target instanceof Player && !TensuraGameRules.canEpSteal(owner.level())) {
            failedAttempt(instance, mode, config.lifeStealFailureCooldownSeconds);
            fail(owner, "tensura.ability.activation_failed");
            return;
        }
        // The early return sets no cooldown and shows no message from this method.
        if (EnergyHelper.isOutOfEnergy(owner, instance, mode)) return;
        if (target == null) {
            failedAttempt(instance, mode, config.lifeStealFailureCooldownSeconds);
            fail(owner, "galroro.skill.mammon.target.missing");
            return;
        }
        // The owner's max EP must be strictly higher than the target's. With 1000 against 1000 the
        // drain fails and the failure cooldown applies.
        if (EnergyHelper.getMaxEP(owner) <= EnergyHelper.getMaxEP(target)) {
            failedAttempt(instance, mode, config.lifeStealFailureCooldownSeconds);
            fail(owner, "galroro.skill.mammon.life_steal.ep_too_low");
            return;
        }

        double configuredFraction = instance.isMastered(owner)
                ? config.lifeStealEpFractionMastered : config.lifeStealEpFraction;
        // The configured fraction is clamped to the range 0 to 1, so 1.5 drains with 1.0 and -0.2
        // drains with 0.
        double fraction = Math.max(0.0D, Math.min(1.0D, configuredFraction));
        boolean success = EnergyHelper.drainEnergy(target, owner, fraction, true,
                EnergyHelper.DrainType.MAX_EP, EnergyHelper.GainType.MAX);
        if (!success) {
            failedAttempt(instance, mode, config.lifeStealFailureCooldownSeconds);
            fail(owner, "galroro.skill.mammon.life_steal.blocked");
            return;
        }

        instance.addMasteryPoint(owner);
        // The success cooldown is clamped at zero. Failure cooldowns go through failedAttempt,
        // which skips non-positive values instead.
        instance.setCoolDown(Math.max(0, config.lifeStealSuccessCooldownSeconds), mode);
        owner.swing(InteractionHand.MAIN_HAND, true);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SOUL, 1.5D);
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.75F);
    }

    private void stealSkill(ManasSkillInstance instance, LivingEntity owner, int mode) {
        MammonConfig.MammonSettings config = settings();
        // The game rule is checked before the energy check, so a disabled rule fails before any
        // energy check is made.
        if (!TensuraGameRules.canStealSkill(owner.level())) {
            skillStealFailed(instance, owner, mode, "tensura.ability.activation_failed");
            return;
        }
        if (EnergyHelper.isOutOfEnergy(owner, instance, mode)) return;

        LivingEntity target = selectTarget(owner);
        // The target is rejected when it is missing, is the owner, or is a player while the config
        // disallows stealing from players.
        if (target == null || target == owner || target instanceof Player && !config.skillStealAllowsPlayers) {
            skillStealFailed(instance, owner, mode, "galroro.skill.mammon.target.missing");
            return;
        }
        if (config.oneSuccessfulSkillStealPerTarget && target.getPersistentData().getBoolean(SKILL_STOLEN_MARKER)) {
            skillStealFailed(instance, owner, mode, "galroro.skill.mammon.skill_steal.already_stolen");
            return;
        }
        if (config.respectNoSkillPlunderEntityTag && target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) {
            skillStealFailed(instance, owner, mode, "galroro.skill.mammon.skill_steal.blocked");
            return;
        }
        if (config.respectAntiSkill && hasActiveAntiSkill(target)) {
            skillStealFailed(instance, owner, mode, "galroro.skill.mammon.skill_steal.blocked");
            return;
        }

        Skills ownerSkills = SkillAPI.getSkillsFrom(owner);
        Skills targetSkills = SkillAPI.getSkillsFrom(target);
        // Only candidates that pass canSteal are listed, and the target's own RNG then picks one
        // uniformly from them.
        List<ManasSkillInstance> candidates = targetSkills.getLearnedSkills().stream()
                .filter(candidate -> canSteal(candidate, ownerSkills))
                .toList();
        if (candidates.isEmpty()) {
            skillStealFailed(instance, owner, mode, "galroro.skill.mammon.skill_steal.empty");
            return;
        }

        ManasSkillInstance selected = candidates.get(target.getRandom().nextInt(candidates.size()));
        Changeable<ManasSkill> changedSkill = Changeable.of(selected.getSkill());
        // Listeners of the plunder event can cancel the steal or swap the skill through the
        // Changeable. A cancel or a null result blocks the steal.
        EventResult event = TensuraSkillEvents.SKILL_PLUNDER.invoker()
                .plunder(target, owner, true, changedSkill);
        ManasSkill finalSkill = changedSkill.get();
        if (event.isFalse() || finalSkill == null) {
            skillStealFailed(instance, owner, mode, "galroro.skill.mammon.skill_steal.blocked");
            return;
        }
        // A listener may have swapped the skill, so look it up again on the target
        if (finalSkill != selected.getSkill()) {
            // A swapped skill must be learned by the target and pass canSteal, otherwise selected
            // becomes null and the steal is blocked.
            selected = targetSkills.getSkill(finalSkill).filter(candidate -> canSteal(candidate, ownerSkills)).orElse(null);
        }
        // Runs for the unchanged selection too, so every path reaches the transfer only with an
        // eligible instance.
        if (selected == null || !canSteal(selected, ownerSkills)) {
            skillStealFailed(instance, owner, mode, "galroro.skill.mammon.skill_steal.blocked");
            return;
        }

        ManasSkill stolenSkill = selected.getSkill();
        // A fresh default instance is built that takes only the mastery from the target's copy,
        // made permanent and untoggled. No other state of the target's instance is moved.
        ManasSkillInstance moved = stolenSkill.createDefaultInstance();
        moved.setMastery(Math.max(0.0D, selected.getMastery()));
        moved.setRemoveTime(-1);
        moved.setToggled(false);
        // The owner learns the skill before the target forgets it. If learning fails, the target
        // keeps the skill and nothing is lost.
        if (!SkillHelper.learnSkill(owner, moved)) {
            skillStealFailed(instance, owner, mode, "galroro.skill.mammon.skill_steal.learn_failed");
            return;
        }
        targetSkills.forgetSkill(stolenSkill, Component.translatable("tensura.skill.forget.stolen",
                stolenSkill.getChatDisplayName(true), owner.getName()));
        // If forgetting left the skill on the target, the owner's new copy is removed, so the
        // skill is never duplicated.
        if (targetSkills.getSkill(stolenSkill).isPresent()) {
            ownerSkills.forgetSkill(stolenSkill);
            skillStealFailed(instance, owner, mode, "galroro.skill.mammon.skill_steal.remove_failed");
            return;
        }
        // The marker is written only after both the learn and the removal succeed.
        if (config.oneSuccessfulSkillStealPerTarget) target.getPersistentData().putBoolean(SKILL_STOLEN_MARKER, true);

        instance.addMasteryPoint(owner);
        instance.setCoolDown(Math.max(0, config.skillStealSuccessCooldownSeconds), mode);
        owner.swing(InteractionHand.MAIN_HAND, true);
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static boolean canSteal(ManasSkillInstance candidate, Skills ownerSkills) {
        // Rejects null, temporary, sub and negative-mastery instances, as well as anything tagged
        // no-plundering, unique or ultimate.
        if (candidate == null || candidate.isTemporarySkill() || candidate.isSubInstance()
                || candidate.getMastery() < 0.0D || candidate.is(TensuraSkillTags.NO_PLUNDERING)
                || candidate.is(UNIQUE_SKILLS) || candidate.is(ULTIMATE_SKILLS)) return false;
        // Also rejects by skill type, which covers unique and ultimate skills that lack the tags.
        if (candidate.getSkill() instanceof Skill skill && (skill.getType() == Skill.SkillType.UNIQUE
                || skill.getType() == Skill.SkillType.ULTIMATE)) return false;
        // The owner must not already have the skill, so a steal never overwrites an existing
        // instance.
        return ownerSkills.getSkill(candidate.getSkill()).isEmpty();
    }

    private static boolean hasActiveAntiSkill(LivingEntity target) {
        ManasSkill antiSkill = UniqueSkills.ANTI_SKILL.get();
        // Anti-skill counts as active if it is toggled or if it is placed in the target's active
        // preset.
        return SkillUtils.isSkillToggled(target, antiSkill)
                || TensuraStorages.getAbilityFrom(target).isAbilityInActivePreset(antiSkill);
    }

    private LivingEntity selectTarget(LivingEntity owner) {
        // The targeting range is at least one block. A hit entity is passed through
        // ILivingPartEntity.checkForHead before use.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, Math.max(1.0D, settings().targetingRange), false);
        return target == null ? null : ILivingPartEntity.checkForHead(target);
    }

    private static void failedAttempt(ManasSkillInstance instance, int mode, int cooldownSeconds) {
        // A cooldown of zero or less makes failures free to retry at once.
        if (cooldownSeconds > 0) instance.setCoolDown(cooldownSeconds, mode);
    }

    private static void skillStealFailed(ManasSkillInstance instance, LivingEntity owner, int mode, String message) {
        // Every skill-steal failure uses the skill-steal failure cooldown, whatever the reason for
        // the failure.
        failedAttempt(instance, mode, settings().skillStealFailureCooldownSeconds);
        fail(owner, message);
    }

    private static void fail(LivingEntity owner, String translationKey) {
        owner.sendSystemMessage(Component.translatable(translationKey).withStyle(ChatFormatting.RED));
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
    }

    private void claimUniqueOwnership(ServerPlayer player) {
        // The claim runs only when the game rule is on. Ownership is always stored in the
        // overworld, whatever dimension the player is in.
        if (!player.level().getGameRules().getBoolean(FoxAblazeGameRules.MAMMON_TRULY_UNIQUE)) return;
        ServerLevel overworld = MammonSkill.overworld(player);
        ResourceLocation skillId = this.getRegistryName();
        if (overworld == null || skillId == null) return;
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        UUID owner = unique.getOwner(skillId);
        // An existing owner who is a different player is left in place. Re-learning by the same
        // owner re-adds the record and marks the storage dirty.
        if (owner == null || owner.equals(player.getUUID())) {
            unique.addSkill(skillId, player.getUUID());
            unique.markDirty();
        }
    }

    private void releaseUniqueOwnership(ServerPlayer player) {
        ServerLevel overworld = MammonSkill.overworld(player);
        ResourceLocation skillId = this.getRegistryName();
        if (overworld == null || skillId == null) return;
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        // Removes the record only when this player is the recorded owner, so forgetting by anyone
        // else leaves it untouched.
        if (player.getUUID().equals(unique.getOwner(skillId))) {
            unique.removeSkill(skillId);
            unique.markDirty();
        }
    }

    private static ServerLevel overworld(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // A missing server yields null, which makes both ownership methods return without changes.
        return server == null ? null : server.overworld();
    }
}
