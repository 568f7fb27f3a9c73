/*
 * Implements an ultimate skill with four modes. The modes are a teleport (spacetime operation), a
 * damage-reducing barrier that adapts to each damage type, a held sacred haki aura, and a toggled
 * haki coat effect. While the skill is toggled it also grants passive attribute bonuses. All
 * per-instance state lives in the skill instance's NBT tag: the barrier flag, hit counts per
 * damage type, the passive mastery counter and the last maintenance tick. onTick funnels into
 * tickServerMaintenance, which runs at most once per game tick. That method charges upkeep, grants
 * mastery and keeps a warp shot attribute modifier in step with the slot and config. Learning and
 * forgetting the skill claim and release a world-wide unique ownership record kept in the
 * overworld's storage.
 */
package com.galroro.ability.skill.fortuna;

import com.galroro.config.FortunaConfig;
import com.galroro.world.FoxAblazeGameRules;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.SacredHakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.SenseSoundwaveSkill;
import io.github.manasmods.tensura.ability.skill.extra.SpatialDominationSkill;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ultimate-type skill; every mode index passed in is first wrapped through sanitizeMode, so
 * callers may hand in any int.
 */
public class FortunaSkill extends Skill {
    /**
     * Mode indices must stay contiguous from 0 to MODE_COUNT - 1, because nextMode and
     * sanitizeMode wrap using MODE_COUNT.
     */
    private static final int MODE_SPACETIME_OPERATION = 0;
    private static final int MODE_MULTIDIMENSIONAL_BARRIER = 1;
    private static final int MODE_SACRED_HAKI = 2;
    private static final int MODE_SACRED_HAKI_COAT = 3;
    private static final int MODE_COUNT = 4;

    /**
     * NBT keys in the instance tag: the barrier on/off flag, a compound of hit counts keyed by
     * damage type, the ticks counted toward the next passive mastery point, and the game time of
     * the last maintenance pass.
     */
    private static final String TAG_BARRIER_ACTIVE = "FortunaBarrierActive";
    private static final String TAG_BARRIER_DAMAGE_TYPES = "FortunaBarrierDamageTypes";
    private static final String TAG_PASSIVE_MASTERY_TICKS = "FortunaPassiveMasteryTicks";
    private static final String TAG_LAST_MAINTENANCE_TICK = "FortunaLastMaintenanceTick";

    /**
     * One modifier id is shared by every passive attribute. Each attribute holds at most one
     * modifier per id, so reapplying replaces rather than stacks.
     */
    private static final ResourceLocation PASSIVE_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("galroro", "fortuna_passive");
    /**
     * Id of the held movement-speed modifier; onRelease checks for it to decide whether the hold
     * actually took effect before starting a cooldown.
     */
    private static final ResourceLocation SACRED_HAKI_MOVEMENT =
            ResourceLocation.fromNamespaceAndPath("galroro", "fortuna_sacred_haki_movement");
    private static final ResourceLocation FORTUNA_WARP_SHOT =
            ResourceLocation.fromNamespaceAndPath("galroro", "fortuna");

    /**
     * Horizontal probes for a safe landing spot, nearest first: the centre, the four sides, the
     * four diagonals, then the four cells two blocks out. findSafeDestination takes the first that
     * passes, so closer spots win.
     */
    private static final int[][] SAFE_HORIZONTAL_OFFSETS = {
            {0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1},
            {2, 0}, {-2, 0}, {0, 2}, {0, -2}
    };
    /**
     * Vertical probes: the desired height first, then one up, one down, two up and two down.
     */
    private static final int[] SAFE_VERTICAL_OFFSETS = {0, 1, -1, 2, -2};

    private static FortunaConfig.FortunaSettings config() {
        return FortunaConfig.get().Fortuna;
    }

    /**
     * Registers the held speed modifier as speedMultiplier - 1 with ADD_MULTIPLIED_TOTAL; a
     * multiplier of 1.5 gives +0.5, i.e. ×1.5 total speed. getAttributeModifierAmplifier rescales
     * it per mode and mastery.
     */
    public FortunaSkill() {
        super(SkillType.ULTIMATE);
        this.addHeldAttributeModifier(
                Attributes.MOVEMENT_SPEED,
                SACRED_HAKI_MOVEMENT,
                HakiSkill.CONFIG.speedMultiplier - 1.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/fortuna.png");
    }

    @Override
    public MutableComponent getColoredName() {
        // Passes a null name through unchanged instead of styling it.
        MutableComponent name = super.getName();
        return name == null ? null : name.withStyle(ChatFormatting.GOLD);
    }

    /**
     * An infinite magicule cost together with a requirement check that always returns false keeps
     * the normal acquisition route closed to this skill.
     */
    public double getDefaultAcquiringMagiculeCost() {
        return Double.POSITIVE_INFINITY;
    }

    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return false;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Only non-temporary instances with non-negative mastery can be toggled.
        return instance.getMastery() >= 0 && !instance.isTemporarySkill();
    }

    public int getModes(ManasSkillInstance instance) {
        return MODE_COUNT;
    }

    /**
     * Cycles through the modes with wraparound after sanitizing the input. Going forward from 3
     * gives 0, going in reverse from 0 gives 3, and an input of -1 is first read as 3.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int safeMode = sanitizeMode(mode);
        return reverse
                ? safeMode == 0 ? MODE_COUNT - 1 : safeMode - 1
                : safeMode == MODE_COUNT - 1 ? 0 : safeMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (sanitizeMode(mode)) {
            case MODE_SPACETIME_OPERATION -> "fortuna.spacetime_operation";
            case MODE_MULTIDIMENSIONAL_BARRIER -> "fortuna.multidimensional_barrier";
            case MODE_SACRED_HAKI -> "fortuna.sacred_haki";
            case MODE_SACRED_HAKI_COAT -> "fortuna.sacred_haki_coat";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only the barrier (per-second upkeep, clamped at 0) and the two haki modes have a cost;
        // the teleport is free and is limited by its cooldown instead.
        return switch (sanitizeMode(mode)) {
            case MODE_MULTIDIMENSIONAL_BARRIER -> Math.max(0.0D, config().barrierMagiculeCostPerSecond);
            case MODE_SACRED_HAKI -> SacredHakiSkill.CONFIG.magiculeCost;
            case MODE_SACRED_HAKI_COAT -> SacredHakiSkill.CONFIG.magiculeCostCoat;
            default -> 0.0D;
        };
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Scrolling adjusts how much EP the sacred haki uses, and is only offered in that mode.
        return sanitizeMode(mode) == MODE_SACRED_HAKI && instance.getMastery() >= 0;
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // When a hold of the sacred haki is interrupted, the release path still runs, so the
        // cooldown in onRelease still applies.
        return sanitizeMode(mode) == MODE_SACRED_HAKI;
    }

    /**
     * Scales the held speed modifier. Outside sacred haki it returns 0, so the modifier adds
     * nothing. Unmastered it returns 1. Mastered it returns the ratio that turns speedMultiplier -
     * 1 into speedMultiplierMastered - 1. For example, with 1.5 and 2.0 the result is 1.0 / 0.5 =
     * 2, so the +0.5 becomes +1.0. A zero base falls back to 1 to avoid dividing by zero.
     */
    public double getAttributeModifierAmplifier(ManasSkillInstance instance, LivingEntity entity, Holder<Attribute> holder, ManasSkill.AttributeTemplate template, int mode) {
        if (sanitizeMode(mode) != MODE_SACRED_HAKI) return 0.0D;
        if (!instance.isMastered(entity)) return 1.0D;
        double normal = HakiSkill.CONFIG.speedMultiplier - 1.0D;
        return normal == 0.0D ? 1.0D : (HakiSkill.CONFIG.speedMultiplierMastered - 1.0D) / normal;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        int safeMode = sanitizeMode(mode);

        // The sacred haki branch runs on both client and server, resetting HakiID and marking the
        // instance dirty; the held work happens in onHeld.
        if (safeMode == MODE_SACRED_HAKI) {
            instance.getOrCreateTag().putInt("HakiID", 0);
            instance.markDirty();
            return;
        }

        // The remaining modes change world state and run only on the server.
        if (entity.level().isClientSide()) return;

        if (safeMode == MODE_SACRED_HAKI_COAT) {
            toggleSacredHakiCoat(instance, entity, safeMode);
            return;
        }

        // Coat and sacred haki have already returned above, so only the teleport and the barrier
        // reach this switch.
        switch (safeMode) {
            case MODE_SPACETIME_OPERATION -> useSpacetimeOperation(instance, entity, safeMode);
            case MODE_MULTIDIMENSIONAL_BARRIER -> toggleBarrier(instance, entity, safeMode);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        int safeMode = sanitizeMode(mode);
        if (safeMode != MODE_SACRED_HAKI) return false;

        // The energy check runs once a second (every 20 held ticks); returning false ends the
        // hold.
        if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, safeMode)) {
            return false;
        }

        // Grants a mastery point every masteryHoldTick ticks of holding; heldTicks > 0 keeps tick
        // 0 from counting.
        if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(entity);
        }
        return summonSacredHaki(instance, entity, heldTicks, safeMode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        int safeMode = sanitizeMode(mode);
        if (safeMode != MODE_SACRED_HAKI) return;

        // Starts the cooldown (mastered or normal length) only if the held speed modifier is
        // present, i.e. the aura actually ran.
        if (hasAttributeApplied(entity, Attributes.MOVEMENT_SPEED, SACRED_HAKI_MOVEMENT)) {
            instance.setCoolDown(
                    instance.isMastered(entity) ? HakiSkill.CONFIG.cooldownMastered : HakiSkill.CONFIG.cooldown,
                    safeMode
            );
        }
    }

    @Override
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (sanitizeMode(mode) == MODE_SACRED_HAKI) {
            HakiSkill.changeEPUsed(instance, entity, delta);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Also ticks while the skill is merely slotted or the barrier is up, so barrier upkeep and
        // the warp shot modifier are maintained even when the skill is not toggled.
        return instance.isToggled() || isBarrierActive(instance) || isInSlot(entity, instance);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        tickServerMaintenance(instance, entity);
    }

    /**
     * Public, so it can be driven from outside onTick as well. Storing the game time in the tag
     * and returning early on a match means two calls in the same game tick do the work once, which
     * avoids charging upkeep or counting mastery twice.
     */
    public void tickServerMaintenance(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        long gameTime = entity.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains(TAG_LAST_MAINTENANCE_TICK) && tag.getLong(TAG_LAST_MAINTENANCE_TICK) == gameTime) {
            return;
        }
        tag.putLong(TAG_LAST_MAINTENANCE_TICK, gameTime);

        boolean dirty = false;
        // Runs every pass, so the warp shot modifier follows slot changes, a Spatial Domination
        // modifier and config changes within one tick.
        reconcileWarpShotModifier(instance, entity);

        // The barrier closes with a cooldown as soon as the skill leaves the slot. Otherwise it
        // pays upkeep once a second: if the energy check fails, it closes with a cooldown and a
        // red message; if it passes, it earns a mastery point.
        if (isBarrierActive(instance)) {
            if (!isInSlot(entity, instance)) {
                closeBarrier(instance, entity, true, false);
            } else if (gameTime % 20L == 0L) {
                double cost = Math.max(0.0D, config().barrierMagiculeCostPerSecond);
                if (cost > 0.0D && EnergyHelper.isOutOfEnergy(entity, instance, MODE_MULTIDIMENSIONAL_BARRIER)) {
                    closeBarrier(instance, entity, true, false);
                    entity.sendSystemMessage(Component.translatable("galroro.skill.fortuna.barrier.insufficient_magicule")
                            .withStyle(ChatFormatting.RED));
                } else {
                    instance.addMasteryPoint(entity);
                    dirty = true;
                }
            }
        }

        // Counts toggled ticks toward passive mastery. With an interval of 1200, the 1200th tick
        // grants a point and resets the counter to 0. An interval of 0 or less is treated as 1, so
        // a point is granted every tick.
        if (instance.isToggled()) {
            int ticks = tag.getInt(TAG_PASSIVE_MASTERY_TICKS) + 1;
            int interval = Math.max(1, config().passiveMasteryIntervalTicks);
            if (ticks >= interval) {
                ticks = 0;
                instance.addMasteryPoint(entity);
                dirty = true;
            }
            tag.putInt(TAG_PASSIVE_MASTERY_TICKS, ticks);

            // Universal perception upkeep is charged once a second. When it cannot be paid, the
            // skill is switched off and onToggleOff is called directly, so the passive attributes
            // and the coat are removed in the same tick.
            if (gameTime % 20L == 0L) {
                double cost = Math.max(0.0D, config().universalPerceptionMagiculeCostPerSecond);
                if (cost > 0.0D && EnergyHelper.isOutOfEnergy(entity, 0.0D, cost)) {
                    instance.setToggled(false);
                    instance.onToggleOff(entity);
                    entity.sendSystemMessage(Component.translatable(
                                    "tensura.skill.lack_magicule.toggled_off",
                                    instance.getChatDisplayName(true))
                            .withStyle(ChatFormatting.RED));
                    dirty = true;
                }
            }
        }

        // Only a mastery gain or a forced toggle-off marks the instance dirty; the counter and
        // last-tick writes ride along with the next sync.
        if (dirty) {
            instance.markDirty();
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only applies while toggled and for positive damage, and defers to Spatial Domination
        // when that skill is toggled. Spatial damage is multiplied by spatialDamageMultiplier
        // (clamped at 0), so 10 damage at 1.5 becomes 15. The method returns true on every path.
        if (!instance.isToggled() || amount.get() <= 0.0F) return true;
        if (isSpatialDominationToggled(owner)) return true;

        if (TensuraDamageHelper.isSpatialDamage(source)) {
            double multiplier = Math.max(0.0D, config().spatialDamageMultiplier);
            amount.set((float) (amount.get() * multiplier));
            return true;
        }

        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // The barrier learns each damage type separately. For example, take initial 0.2, step 0.1,
        // three hits per step and a maximum of 0.6. Hits 1–3 get 20% reduction, hit 4 gets (3/3)=1
        // step for 30%, and hit 13 gets 4 steps for 60%. The final clamp to 1 keeps the result
        // from going negative.
        if (!isInSlot(owner, instance) || !isBarrierActive(instance) || amount.get() <= 0.0F) {
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag damageTypes = tag.getCompound(TAG_BARRIER_DAMAGE_TYPES);
        // Keys by the damage type's registry id, falling back to the source's message id when the
        // holder has no key.
        String damageType = source.typeHolder().unwrapKey()
                .map(key -> key.location().toString())
                .orElse(source.getMsgId());
        int hits = damageTypes.getInt(damageType) + 1;
        damageTypes.putInt(damageType, hits);
        // getCompound hands back a fresh empty compound when the key is missing, so the updated
        // compound must be put back into the tag.
        tag.put(TAG_BARRIER_DAMAGE_TYPES, damageTypes);

        FortunaConfig.FortunaSettings settings = config();
        int hitsPerStep = Math.max(1, settings.barrierHitsPerStep);
        int learnedSteps = Math.max(0, hits - 1) / hitsPerStep;
        double reduction = Math.max(0.0D, settings.barrierInitialReduction)
                + learnedSteps * Math.max(0.0D, settings.barrierReductionPerStep);
        reduction = Math.min(Math.max(0.0D, settings.barrierMaximumReduction), reduction);
        reduction = Math.min(1.0D, reduction);

        amount.set((float) (amount.get() * (1.0D - reduction)));
        instance.markDirty();
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Temporary copies of the skill get the toggle but not the passive attributes.
        super.onToggleOn(instance, entity);
        if (!instance.isTemporarySkill()) {
            applyPassiveAttributes(entity);
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only a non-temporary instance on a server player tries to claim unique ownership.
        super.onLearnSkill(instance, entity);
        if (instance.isTemporarySkill()) return;
        if (entity instanceof ServerPlayer player) {
            claimUniqueOwnership(player);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Attribute and effect removal run on both sides. Closing the barrier, which starts a
        // cooldown and plays a sound, happens only on the server.
        super.onToggleOff(instance, entity);
        removePassiveAttributes(entity);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT));
        if (!entity.level().isClientSide() && isBarrierActive(instance)) {
            closeBarrier(instance, entity, true, false);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Forgetting strips every modifier and barrier flag without starting a cooldown, then
        // gives up unique ownership if this player holds it.
        super.onForgetSkill(instance, entity);
        removePassiveAttributes(entity);
        removeWarpShotModifier(entity);
        clearBarrierState(instance);
        if (entity instanceof ServerPlayer player) {
            releaseUniqueOwnership(player);
        }
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        // On the server an active barrier closes with a cooldown and a sound; otherwise only the
        // tag keys are cleared.
        if (!owner.level().isClientSide() && isBarrierActive(instance)) {
            closeBarrier(instance, owner, true, false);
        } else {
            clearBarrierState(instance);
        }
        return true;
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer owner, boolean conqueredEnd) {
        // A barrier still flagged active at respawn turns into a cooldown before its state is
        // cleared. Passive modifiers are removed and reapplied only if the skill is still toggled.
        if (isBarrierActive(instance)) {
            instance.setCoolDown(Math.max(0, config().barrierCooldownSeconds), MODE_MULTIDIMENSIONAL_BARRIER);
        }
        clearBarrierState(instance);
        removePassiveAttributes(owner);
        removeWarpShotModifier(owner);
        if (instance.isToggled()) {
            applyPassiveAttributes(owner);
        }
        if (!owner.level().isClientSide()) {
            reconcileWarpShotModifier(instance, owner);
        }
    }

    /**
     * Teleports behind a targeted entity, onto the face of the block being looked at, or to the
     * full range along the look direction. Spatial blockade on either caster or target cancels the
     * teleport. A failed attempt costs no cooldown and no mastery.
     */
    private void useSpacetimeOperation(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (instance.onCoolDown(mode)) return;
        if (SkillUtils.shouldCancelTeleportation(entity)) {
            entity.sendSystemMessage(Component.translatable("tensura.skill.spatial_blockade")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        FortunaConfig.FortunaSettings settings = config();
        double range = Math.max(1.0D, settings.teleportRange);
        Vec3 desired;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, range, false);

        if (target != null && target.isAlive()) {
            if (SkillUtils.shouldCancelTeleportation(target)) {
                entity.sendSystemMessage(Component.translatable("tensura.skill.spatial_blockade")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            // Places the caster opposite the target's horizontal facing. A target at (10, 64, 0)
            // facing +x with a distance of 2 gives (8, 64, 0). If the target looks straight up or
            // down, +z stands in as its facing.
            Vec3 look = target.getLookAngle();
            Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
            if (horizontal.lengthSqr() < 1.0E-6D) horizontal = new Vec3(0.0D, 0.0D, 1.0D);
            desired = target.position().subtract(
                    horizontal.normalize().scale(Math.max(0.5D, settings.teleportBehindDistance)));
        } else {
            BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(
                    entity.level(), entity, ClipContext.Fluid.NONE, range);
            if (hit.getType() == HitResult.Type.BLOCK) {
                // Uses the air block next to the hit face, centred on x and z.
                BlockPos destinationBlock = hit.getBlockPos().relative(hit.getDirection());
                if (entity.level().getBlockState(destinationBlock).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) {
                    entity.sendSystemMessage(Component.translatable(
                                    "galroro.skill.fortuna.teleport.blocked")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                desired = new Vec3(destinationBlock.getX() + 0.5D, destinationBlock.getY(), destinationBlock.getZ() + 0.5D);
            } else {
                desired = entity.getEyePosition().add(entity.getLookAngle().scale(range));
            }
        }

        // A point more than range + 1 from the caster's feet is pulled back along the same
        // direction to exactly range. With range 16 and a point 20 away, it lands 16 away.
        if (entity.position().distanceTo(desired) > range + 1.0D) {
            desired = entity.position().add(entity.position().vectorTo(desired).normalize().scale(range));
        }

        Vec3 destination = findSafeDestination(entity, desired);
        if (destination == null) {
            entity.sendSystemMessage(Component.translatable(
                            "galroro.skill.fortuna.teleport.no_safe_destination")
                    .withStyle(ChatFormatting.RED));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }

        // Mastery and cooldown are granted only after a successful warp.
        ISpatialMovement.warp(entity, destination.x, destination.y, destination.z);
        entity.hasImpulse = true;
        instance.addMasteryPoint(entity);
        instance.setCoolDown(Math.max(0, settings.teleportCooldownSeconds), mode);
    }

    /**
     * Tries up to 5 × 13 = 65 candidates, all horizontal offsets at one height before moving to
     * the next. A candidate needs all of the following: no blocked tag at the feet, head or
     * ground; a sturdy top face below; no fluid at the feet; inside the world border; and a
     * collision-free, liquid-free bounding box. The bounding box is shifted by the candidate minus
     * the current position. Returns null when none pass.
     */
    private static Vec3 findSafeDestination(LivingEntity entity, Vec3 desired) {
        Level level = entity.level();
        for (int yOffset : SAFE_VERTICAL_OFFSETS) {
            for (int[] horizontal : SAFE_HORIZONTAL_OFFSETS) {
                Vec3 candidate = desired.add(horizontal[0], yOffset, horizontal[1]);
                BlockPos feet = BlockPos.containing(candidate);
                BlockPos groundPos = feet.below();
                BlockState feetState = level.getBlockState(feet);
                BlockState headState = level.getBlockState(feet.above());
                BlockState groundState = level.getBlockState(groundPos);

                if (feetState.is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)
                        || headState.is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)
                        || groundState.is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) {
                    continue;
                }
                if (!groundState.isFaceSturdy(level, groundPos, Direction.UP)) continue;
                if (!level.getFluidState(feet).isEmpty()) continue;
                if (!level.getWorldBorder().isWithinBounds(feet)) continue;

                Vec3 movement = candidate.subtract(entity.position());
                AABB destinationBox = entity.getBoundingBox().move(movement);
                if (!level.noCollision(entity, destinationBox)) continue;
                if (level.containsAnyLiquid(destinationBox)) continue;
                // The candidate keeps the fractional x and z of the desired point; it is not
                // snapped to the block centre.
                return candidate;
            }
        }
        return null;
    }

    /**
     * Pressing while the barrier is active closes it with a cooldown and a message. Opening
     * requires no cooldown and at least one second's upkeep in magicules. That amount is only
     * checked here; the first charge comes from maintenance. Opening also wipes learned hit
     * counts, so each barrier starts from the initial reduction.
     */
    private void toggleBarrier(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (isBarrierActive(instance)) {
            closeBarrier(instance, entity, true, true);
            return;
        }

        if (instance.onCoolDown(mode)) return;

        double required = Math.max(0.0D, config().barrierMagiculeCostPerSecond);
        if (required > 0.0D && TensuraStorages.getExistenceFrom(entity).getMagicule() < required) {
            entity.sendSystemMessage(Component.translatable("galroro.skill.fortuna.barrier.insufficient_magicule")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_BARRIER_ACTIVE, true);
        tag.remove(TAG_BARRIER_DAMAGE_TYPES);
        instance.markDirty();
        instance.addMasteryPoint(entity);
        entity.sendSystemMessage(Component.translatable("galroro.skill.fortuna.barrier.enabled")
                .withStyle(ChatFormatting.AQUA));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.DEFENCE_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Pressing while the coat effect is present removes it for free. Otherwise the mode cost is
     * checked, then the effect is added for coatDuration ticks at amplifier 0, not ambient, with
     * no particles and no icon.
     */
    private void toggleSacredHakiCoat(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT))) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }

        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                SacredHakiSkill.CONFIG.coatDuration, 0, false, false, false));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * applyCooldown starts the barrier-mode cooldown; showMessage sends the grey "disabled" text.
     * Either way the flag is set false, hit counts are dropped and the uncast sound plays.
     */
    private void closeBarrier(ManasSkillInstance instance, LivingEntity entity, boolean applyCooldown, boolean showMessage) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_BARRIER_ACTIVE, false);
        tag.remove(TAG_BARRIER_DAMAGE_TYPES);
        if (applyCooldown) {
            instance.setCoolDown(Math.max(0, config().barrierCooldownSeconds), MODE_MULTIDIMENSIONAL_BARRIER);
        }
        instance.markDirty();
        if (showMessage) {
            entity.sendSystemMessage(Component.translatable("galroro.skill.fortuna.barrier.disabled")
                    .withStyle(ChatFormatting.GRAY));
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_UNCAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Reads with getTag rather than getOrCreateTag, so checking never creates a tag; a missing tag
     * reads as inactive.
     */
    private static boolean isBarrierActive(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        return tag != null && tag.getBoolean(TAG_BARRIER_ACTIVE);
    }

    /**
     * Removes the keys without a cooldown or sound; does nothing when the instance has no tag.
     */
    private static void clearBarrierState(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        if (tag == null) return;
        tag.remove(TAG_BARRIER_ACTIVE);
        tag.remove(TAG_BARRIER_DAMAGE_TYPES);
        instance.markDirty();
    }

    /**
     * The stored scale sets the share of max EP given to the aura. A missing scale or 0 means
     * 100%, values above 1 are capped at 1, and 0.25 gives a quarter of max EP. EP and healing are
     * set on the first held tick only. On later ticks a null field ends the hold, and from tick 40
     * the loop sound plays each tick.
     */
    private boolean summonSacredHaki(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        double scale = instance.getTag() != null && instance.getTag().contains("scale")
                ? instance.getTag().getDouble("scale") : 0.0D;
        double multiplier = scale == 0.0D ? 1.0D : Math.min(scale, 1.0D);
        double ownerEP = EnergyHelper.getMaxEP(entity) * multiplier;

        HakiField haki = HakiField.getHaki(
                MiscEntityTypes.SACRED_HAKI_FIELD.get(),
                HakiField.HakiVariant.SACRED,
                HakiSkill.CONFIG.hakiRadius,
                SacredHakiSkill.CONFIG.epDifferenceMultiplier,
                HakiSkill.CONFIG.fearDuration,
                entity.position().add(0.0D, entity.getBbHeight() / 2.0F, 0.0D),
                entity,
                instance,
                this,
                mode
        );

        if (heldTicks == 1) {
            if (haki != null) {
                haki.setEp(ownerEP);
                haki.setDamage(SacredHakiSkill.CONFIG.healHP);
            }
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.HAKI_START.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            if (haki == null) return false;
            if (heldTicks >= 40) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        TensuraSoundEvents.HAKI_LOOP.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
        return true;
    }

    /**
     * Every bonus is a flat ADD_VALUE under the shared passive id, except sound sense. Sound sense
     * goes onto PRESENCE_SENSE_RADIUS under SenseSoundwaveSkill's own id, through the "if higher"
     * helper, so it sits beside the passive radius modifier without replacing it.
     */
    private static void applyPassiveAttributes(LivingEntity entity) {
        FortunaConfig.FortunaSettings settings = config();
        addPassiveModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, settings.futurePredictionDodgeChance);
        addPassiveModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, settings.futurePredictionDodgeChance);
        addPassiveModifier(entity, Attributes.MOVEMENT_SPEED, settings.thoughtMovementSpeed);
        addPassiveModifier(entity, Attributes.ATTACK_SPEED, settings.thoughtAttackSpeed);
        addPassiveModifier(entity, TensuraAttributes.CHANT_SPEED, settings.thoughtChantSpeed);
        addPassiveModifier(entity, TensuraAttributes.DODGE_INVULNERABILITY, settings.thoughtDodgeInvulnerability);
        addPassiveModifier(entity, TensuraAttributes.PRESENCE_SENSE, settings.universalPresenceSense);
        addPassiveModifier(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, settings.universalPresenceRadius);
        AttributeHelper.addPermanentAttributeIfHigher(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS,
                SenseSoundwaveSkill.SOUND_SENSE, settings.universalSoundSense,
                AttributeModifier.Operation.ADD_VALUE);
        addPassiveModifier(entity, TensuraAttributes.HEAT_SENSE_RADIUS, settings.universalHeatRadius);
    }

    /**
     * Mirrors applyPassiveAttributes. The sound sense modifier is removed through a helper that is
     * given the current configured amount to compare against.
     */
    private static void removePassiveAttributes(LivingEntity entity) {
        removePassiveModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        removePassiveModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        removePassiveModifier(entity, Attributes.MOVEMENT_SPEED);
        removePassiveModifier(entity, Attributes.ATTACK_SPEED);
        removePassiveModifier(entity, TensuraAttributes.CHANT_SPEED);
        removePassiveModifier(entity, TensuraAttributes.DODGE_INVULNERABILITY);
        removePassiveModifier(entity, TensuraAttributes.PRESENCE_SENSE);
        removePassiveModifier(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS);
        AttributeHelper.removeAttributeIfCorrect(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS,
                SenseSoundwaveSkill.SOUND_SENSE, config().universalSoundSense);
        removePassiveModifier(entity, TensuraAttributes.HEAT_SENSE_RADIUS);
    }

    /**
     * Entities lacking the attribute are skipped silently.
     */
    private static void addPassiveModifier(LivingEntity entity, Holder<Attribute> attribute, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        instance.addOrReplacePermanentModifier(new AttributeModifier(PASSIVE_MODIFIER, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void removePassiveModifier(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifier(PASSIVE_MODIFIER);
    }

    /**
     * Keeps this skill's warp shot modifier present only when the skill is non-temporary, slotted,
     * strength is positive and Spatial Domination has no warp shot modifier of its own. Otherwise
     * it is removed. Replacing it each pass keeps its amount equal to the current config.
     */
    private void reconcileWarpShotModifier(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.WARP_SHOT);
        if (attribute == null) return;

        boolean spatialDominationWarpShot =
                attribute.getModifier(SpatialDominationSkill.SPATIAL_DOMINATION) != null;
        boolean enabled = !instance.isTemporarySkill()
                && isInSlot(entity, instance)
                && !spatialDominationWarpShot
                && config().warpShotStrength > 0.0D;

        if (!enabled) {
            attribute.removeModifier(FORTUNA_WARP_SHOT);
            return;
        }

        attribute.addOrReplacePermanentModifier(new AttributeModifier(
                FORTUNA_WARP_SHOT,
                config().warpShotStrength,
                AttributeModifier.Operation.ADD_VALUE
        ));
    }

    private static void removeWarpShotModifier(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.WARP_SHOT);
        if (attribute != null) attribute.removeModifier(FORTUNA_WARP_SHOT);
    }

    /**
     * True only when this skill's modifier is present and Spatial Domination's is absent.
     */
    public static boolean hasFortunaWarpShot(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.WARP_SHOT);
        return attribute != null
                && attribute.getModifier(FORTUNA_WARP_SHOT) != null
                && attribute.getModifier(SpatialDominationSkill.SPATIAL_DOMINATION) == null;
    }

    /**
     * Returns the configured cost (clamped at 0) when this skill supplies the warp shot, otherwise
     * the caller's fallback.
     */
    public static double getWarpShotMagiculeCost(LivingEntity entity, double fallback) {
        return hasFortunaWarpShot(entity) ? Math.max(0.0D, config().warpShotMagiculeCost) : fallback;
    }

    private static boolean isSpatialDominationToggled(LivingEntity entity) {
        return SkillUtils.isSkillToggled(entity, ExtraSkills.SPATIAL_DOMINATION.get());
    }

    /**
     * Only active under the truly-unique game rule. Records this player as owner when the skill
     * has no owner or this player already owns it; if someone else owns it, nothing changes.
     */
    private void claimUniqueOwnership(ServerPlayer player) {
        if (!player.level().getGameRules().getBoolean(FoxAblazeGameRules.FORTUNA_TRULY_UNIQUE)) {
            return;
        }
        ResourceLocation skillId = this.getRegistryName();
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

    /**
     * Runs regardless of the game rule, but removes the record only when this player is the stored
     * owner.
     */
    private void releaseUniqueOwnership(ServerPlayer player) {
        ResourceLocation skillId = this.getRegistryName();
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

    /**
     * Unique ownership is always stored on the overworld; returns null when the player has no
     * server.
     */
    private static ServerLevel overworldOf(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        return server == null ? null : server.overworld();
    }

    /**
     * floorMod keeps the result in 0..3 even for negative input: -1 gives 3 and 5 gives 1.
     */
    private static int sanitizeMode(int mode) {
        return Math.floorMod(mode, MODE_COUNT);
    }

    /**
     * One decimal place with grouping separators in the root locale, so 12345.67 becomes
     * "12,345.7".
     */
    private static String formatNumber(double value) {
        return String.format(Locale.ROOT, "%,.1f", value);
    }
}
