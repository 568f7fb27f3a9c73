/*
 * Implements an ultimate skill with a single-target sniping mode and, once mastery reaches its
 * maximum, an infinite-sniping mode that builds a ring of magic circles around the caster. Holding
 * the key shows charge progress. On release, the code checks charge time, cooldown, energy and,
 * for sniping, a locked target, then calls beginCast or beginInfiniteCast to spawn circle entities
 * and set the cooldown. An active formation is tracked in the skill instance's tag as an end tick
 * plus a dimension id; isInfiniteSnipingActive reads that state and clears it once it expires. The
 * public static releaseProjectile and fireInfiniteVolley spawn beam entities and look up the
 * owner's instance themselves. Learning and forgetting the skill claim and release world-wide
 * unique ownership.
 */
package com.galroro.ability.skill.hellsniper;

import com.galroro.config.HellSniperConfig;
import com.galroro.entity.HellSniperBeamEntity;
import com.galroro.entity.HellSniperCircleEntity;
import com.galroro.registry.GalroRoEntityTypes;
import com.galroro.registry.GalroRoSkills;
import com.galroro.world.FoxAblazeGameRules;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class HellSniperSkill extends Skill {
    /**
     * Mode indices; sanitizeMode maps any incoming int onto one of these two values.
     */
    public static final int MODE_SNIPING = 0;
    public static final int MODE_INFINITE_SNIPING = 1;

    /**
     * Used as the floorMod divisor in sanitizeMode and as the mode count getModes reports once
     * infinite mode is unlocked.
     */
    private static final int MODE_COUNT = 2;
    /**
     * Lower clamp for the configured circle count; at 3 circles sin(PI / n) in the radius formula
     * is about 0.866, so the division there stays well away from zero.
     */
    private static final int MIN_INFINITE_CIRCLES = 3;

    /** Upper bound for the number of circles in the infinite formation. */
    private static final int MAX_INFINITE_CIRCLES = 32;

    /**
     * Visible diameter of one magic circle, in blocks. This is the spatial unit
     * used by the infinite formation.
     */
    private static final double MAGIC_CIRCLE_VISUAL_DIAMETER = 4.05;

    /**
     * Absolute game tick after which the formation counts as finished, including the post-fire
     * time.
     */
    private static final String TAG_INFINITE_END = "HellSniperInfiniteEnd";
    /**
     * Dimension id string the formation was cast in; a different current dimension makes
     * isInfiniteSnipingActive report inactive.
     */
    private static final String TAG_INFINITE_DIMENSION = "HellSniperInfiniteDimension";

    public HellSniperSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Every tuning value in this class is read through here each time it is needed instead of
     * being cached in fields.
     */
    private static HellSniperConfig.HellSniperSettings settings() {
        return HellSniperConfig.settings();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/hell_sniper.png");
    }

    @Override
    public MutableComponent getColoredName() {
        MutableComponent name = super.getName();
        // The parent name may be null, so the colour is applied only when a name exists.
        return name == null ? null : name.withStyle(ChatFormatting.DARK_RED);
    }

    /**
     * An infinite cost and a requirement check that returns false mean the skill can never be
     * acquired through the normal EP path.
     */
    public double getDefaultAcquiringMagiculeCost() {
        return Double.POSITIVE_INFINITY;
    }

    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        // Before full mastery only the sniping mode is offered.
        return isInfiniteModeUnlocked(instance) ? MODE_COUNT : 1;
    }

    /**
     * Sniping is the only mode before mastery.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // When locked, the result is -1 if the current mode is already sniping and sniping
        // otherwise. When unlocked, the two modes simply alternate: forward from 0 gives 1 and
        // from 1 gives 0, and reverse does the same.
        int safeMode = sanitizeMode(mode);
        if (!isInfiniteModeUnlocked(instance)) {
            return safeMode == MODE_SNIPING ? -1 : MODE_SNIPING;
        }

        if (reverse) {
            return safeMode == MODE_SNIPING ? MODE_INFINITE_SNIPING : safeMode - 1;
        }
        return safeMode == MODE_INFINITE_SNIPING ? MODE_SNIPING : safeMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Sanitising first means out-of-range ids still resolve to a mode, for example -1 to
        // infinite and 2 to sniping.
        return switch (sanitizeMode(mode)) {
            case MODE_SNIPING -> "hell_sniper.sniping";
            case MODE_INFINITE_SNIPING -> "hell_sniper.infinite_sniping";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        HellSniperConfig.HellSniperSettings config = settings();
        // Negative configured costs are clamped to zero.
        return sanitizeMode(mode) == MODE_INFINITE_SNIPING
                ? Math.max(0.0, config.infiniteMagiculeCost)
                : Math.max(0.0, config.magiculeCost);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // All casting logic runs on the server only.
        if (entity.level().isClientSide()) {
            return;
        }

        int safeMode = sanitizeMode(mode);
        if (safeMode == MODE_INFINITE_SNIPING && !isInfiniteModeUnlocked(instance)) {
            return;
        }

        // The cooldown list is resized before onCoolDown is queried with a mode index.
        normalizeCooldowns(instance);

        // On cooldown and not allowed to ignore it
        if (instance.onCoolDown(safeMode) && !instance.canIgnoreCoolDown(entity, safeMode)) {
            return;
        }

        // Infinite Sniping is already running
        if (safeMode == MODE_INFINITE_SNIPING && isInfiniteSnipingActive(instance, entity)) {
            playFailureSound(entity);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return false;
        }

        int safeMode = sanitizeMode(mode);
        if (safeMode == MODE_INFINITE_SNIPING && !isInfiniteModeUnlocked(instance)) {
            return false;
        }

        // End the hold when:
        // - On cooldown and does not ignore cooldown
        // - Infinite Sniping is active
        if (instance.onCoolDown(safeMode) && !instance.canIgnoreCoolDown(entity, safeMode) ||
                safeMode == MODE_INFINITE_SNIPING && isInfiniteSnipingActive(instance, entity)) {
            return false;
        }

        // Show charge progress
        int requiredTicks = getChargeTicks(safeMode);
        // Progress is shown against the charge time of the current mode.
        showChargeProgress(entity, heldTicks, requiredTicks);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }

        int safeMode = sanitizeMode(mode);
        if (safeMode == MODE_INFINITE_SNIPING && !isInfiniteModeUnlocked(instance)) {
            return;
        }

        normalizeCooldowns(instance);
        int requiredTicks = getChargeTicks(safeMode);
        // Releasing early or while on cooldown casts nothing. The failure sound plays only for a
        // real but too-short hold, so a zero-tick release stays silent.
        if (heldTicks < requiredTicks || instance.onCoolDown(safeMode) && !instance.canIgnoreCoolDown(entity, safeMode)) {
            if (heldTicks > 0 && heldTicks < requiredTicks) {
                playFailureSound(entity);
            }
            return;
        }

        // Infinite mode needs no target; it does nothing while a formation is still active or when
        // the energy check fails.
        if (safeMode == MODE_INFINITE_SNIPING) {
            if (!isInfiniteSnipingActive(instance, entity) &&
                    !EnergyHelper.isOutOfEnergy(entity, instance, safeMode)) {
                beginInfiniteCast(instance, entity);
            }
            return;
        }

        // The target is checked before energy, so a release with nothing aimed at plays the
        // failure sound and returns before isOutOfEnergy is called.
        LivingEntity target = acquireTarget(entity);
        if (target == null) {
            playFailureSound(entity);
            return;
        }

        if (EnergyHelper.isOutOfEnergy(entity, instance, safeMode))
            return;

        beginCast(instance, entity, target, safeMode);
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // Only the infinite charge time feeds the +1 here; getChargeTicks caps at
        // Integer.MAX_VALUE - 1 so this addition cannot overflow.
        int inherited = super.getMaxHeldTime(instance, entity);

        // Long enough for the longest charge time.
        return Math.max(inherited, getChargeTicks(MODE_INFINITE_SNIPING) + 1);
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity,
            int keyNumber, int mode) {
        // An interrupted hold still goes through onRelease, where heldTicks decides between
        // casting and failing.
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        // Temporary and sub-instances never claim unique ownership.
        if (!instance.isTemporarySkill() && !instance.isSubInstance()) {
            claimUniqueOwnership(player);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Clearing the formation keys keeps a relearned skill from seeing a leftover end tick.
        CompoundTag tag = instance.getTag();
        if (tag != null) {
            // Clear the stored infinite sniping state.
            tag.remove(TAG_INFINITE_END);
            tag.remove(TAG_INFINITE_DIMENSION);
            instance.markDirty();
        }

        if (entity instanceof ServerPlayer player && !instance.isTemporarySkill() && !instance.isSubInstance()) {
            releaseUniqueOwnership(player);
        }
        // The parent handler runs only after the tag and ownership cleanup.
        super.onForgetSkill(instance, entity);
    }

    // --------------------------------------------------------------------------------
    // Casting and launch API
    // --------------------------------------------------------------------------------

    private static void beginCast(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, int mode) {
        // The circle is spawned only on a server level, but the cooldown and dirty marking below
        // run either way.
        if (owner.level() instanceof ServerLevel level) {
            HellSniperCircleEntity circle = new HellSniperCircleEntity(GalroRoEntityTypes.HELL_SNIPER_CIRCLE.get(), level);
            circle.initialize(owner, target);
            level.addFreshEntity(circle);
        }

        // A negative configured cooldown is clamped to zero.
        instance.setCoolDown(Math.max(0, settings().cooldownSeconds), mode);
        instance.markDirty();
        SkillAPI.getSkillsFrom(owner).checkAndMarkDirty(instance);
    }

    private static boolean beginInfiniteCast(ManasSkillInstance instance, LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return false;
        }

        HellSniperConfig.HellSniperSettings config = settings();
        // Circle count is clamped to 3..32, and the radius grows when needed so neighbouring
        // circles don't overlap.
        int circleCount = getInfiniteCircleCount();
        double radius = getInfiniteFormationRadius();

        // The owner's eye position is the centre of the formation.
        Vec3 centre = owner.getEyePosition();
        // The ring is oriented by the horizontal facing, so pitch never tilts the formation.
        Vec3 look = getHorizontalFacing(owner);

        // Horizontal axis perpendicular to the facing direction.
        Vec3 right = new Vec3(-look.z, 0.0, look.x);

        int appearanceTicks = Math.max(1, config.appearanceDurationTicks);
        // The stagger is clamped to 1..appearanceTicks. With an appearance of 20 ticks, a stagger
        // of 5 and 8 circles, the whole formation takes 20 + 5 * 7 = 55 ticks to appear.
        int appearanceStagger = Math.max(1, Math.min(appearanceTicks, config.infiniteAppearanceStaggerTicks));
        int formationAppearanceTicks = appearanceTicks + appearanceStagger * Math.max(0, circleCount - 1);
        long castStart = level.getGameTime();
        // Offset from castStart to the first shot; continuing the example, 55 + aiming 20 + warmup
        // 10 gives 85 ticks.
        long fireAt = (long) formationAppearanceTicks + Math.max(1, config.aimingDurationTicks)
                + Math.max(1, config.firingWarmupTicks);
        long durationTicks = Math.max(1L, config.infiniteDurationSeconds) * 20L;
        // The attack window ends a fixed number of seconds, at 20 ticks each, after firing starts,
        // stored as an absolute game tick.
        long attackEnd = castStart + fireAt + durationTicks;

        List<HellSniperCircleEntity> circles = new ArrayList<>(circleCount);
        for (int i = 0; i < circleCount; i++) {
            // Circle 0 has angle 0, so it sits directly in front of the owner at look * radius.
            double angle = Math.PI * 2.0 * i / circleCount;

            // Circles are spread evenly on a horizontal ring, each facing outward.
            Vec3 radial = look.scale(Math.cos(angle)).add(right.scale(Math.sin(angle)));
            Vec3 position = centre.add(radial.scale(radius));

            HellSniperCircleEntity circle = new HellSniperCircleEntity(
                    GalroRoEntityTypes.HELL_SNIPER_CIRCLE.get(), level);
            // Each circle faces a point 10 blocks further out along its radial, and its appearance
            // is delayed by i * stagger ticks.
            circle.initializeInfinite(owner, position, position.add(radial.scale(10.0)), castStart, attackEnd,
                    i * appearanceStagger, formationAppearanceTicks);
            // Only circles the level actually accepted are kept; if none were accepted, nothing
            // below runs, so no cooldown is set and no tag is written.
            if (level.addFreshEntity(circle)) {
                circles.add(circle);
            }
        }

        if (circles.isEmpty()) {
            return false;
        }

        // The first circle is handed the centre and the full list once the loop has finished, so
        // it always receives every spawned circle.
        circles.getFirst().configureInfiniteController(centre, circles);

        CompoundTag tag = instance.getOrCreateTag();
        // The stored end tick adds the post-fire ticks, so isInfiniteSnipingActive keeps reporting
        // true through the fade-out.
        tag.putLong(TAG_INFINITE_END, attackEnd + Math.max(0, config.postFireDurationTicks));
        tag.putString(TAG_INFINITE_DIMENSION, level.dimension().location().toString());
        // Cooldown and mastery are applied once per formation; the volleys call releaseProjectile
        // with awardMastery set to false.
        instance.setCoolDown(Math.max(0, config.infiniteCooldownSeconds), MODE_INFINITE_SNIPING);
        instance.addMasteryPoint(owner);
        instance.markDirty();
        SkillAPI.getSkillsFrom(owner).checkAndMarkDirty(instance);
        return true;
    }

    /** Launches a sniping-mode beam and awards mastery. */
    public static boolean releaseProjectile(LivingEntity owner, LivingEntity target, Vec3 launchPosition) {
        return releaseProjectile(owner, target, launchPosition, MODE_SNIPING, true);
    }

    public static boolean releaseProjectile(LivingEntity owner, LivingEntity target, Vec3 launchPosition,
            int mode, boolean awardMastery) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return false;
        }

        HellSniperSkill skill = GalroRoSkills.HELL_SNIPER.get();
        Skills skills = SkillAPI.getSkillsFrom(owner);
        // An owner who doesn't have the skill gets no beam and false.
        ManasSkillInstance instance = skills.getSkill(skill).orElse(null);
        if (instance == null) {
            return false;
        }

        HellSniperConfig.HellSniperSettings config = settings();
        // Mastered owners use the mastered damage value; a negative configured damage becomes
        // zero.
        float damage = (float) Math.max(0.0, instance.isMastered(owner) ? config.damageMastered : config.damage);

        HellSniperBeamEntity beam = new HellSniperBeamEntity(GalroRoEntityTypes.HELL_SNIPER_BEAM.get(), level);
        beam.initialize(owner, target, instance, skill, sanitizeMode(mode), damage, config.explosionPower,
                config.explosionDestroysTerrain, launchPosition);
        level.addFreshEntity(beam);

        // Only sniping shots award mastery per beam.
        if (awardMastery) {
            instance.addMasteryPoint(owner);
            instance.markDirty();
            skills.checkAndMarkDirty(instance);
        }
        return true;
    }

    /**
     * Fires one volley from the formation. Each valid target around the centre is
     * assigned to the circle that needs the smallest yaw change to face it; every
     * circle with assigned targets fires one beam from its own position.
     */
    public static void fireInfiniteVolley(LivingEntity owner, List<HellSniperCircleEntity> circles, Vec3 centre,
            long volleyIndex) {
        if (!(owner.level() instanceof ServerLevel level) || circles.isEmpty()) {
            return;
        }

        // The cube search is narrowed to a sphere around the centre by isValidInfiniteTarget.
        double range = Math.max(1.0, settings().infiniteTargetingRange);
        AABB searchBox = new AABB(centre.x - range, centre.y - range, centre.z - range,
                centre.x + range, centre.y + range, centre.z + range);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, searchBox,
                candidate -> isValidInfiniteTarget(owner, candidate, centre, range));
        // Nearest targets come first, with entity id as the tie-break so equal distances always
        // sort the same way.
        targets.sort(Comparator.comparingDouble((LivingEntity target) ->
                targetCenter(target).distanceToSqr(centre)).thenComparingInt(Entity::getId));

        for (HellSniperCircleEntity circle : circles) {
            // Every circle's target is cleared before reassignment, so a circle that gets no
            // target this volley holds none.
            circle.setTarget(null);
        }
        if (targets.isEmpty()) {
            return;
        }

        List<List<LivingEntity>> assigned = new ArrayList<>(circles.size());
        for (int index = 0; index < circles.size(); index++) {
            assigned.add(new ArrayList<>());
        }

        // A circle stays silent when no valid target falls inside its firing cone.
        for (LivingEntity target : targets) {
            // Each target goes to the circle with the smallest yaw deviation. Because the
            // comparison is strict, ties go to the lower index, and a target outside every cone is
            // dropped.
            int best = -1;
            double bestDeviation = Double.MAX_VALUE;
            for (int index = 0; index < circles.size(); index++) {
                double deviation = aimDeviation(circles.get(index), targetCenter(target));
                if (deviation >= 0.0 && deviation < bestDeviation) {
                    bestDeviation = deviation;
                    best = index;
                }
            }
            if (best >= 0) {
                assigned.get(best).add(target);
            }
        }

        for (int index = 0; index < circles.size(); index++) {
            List<LivingEntity> reachable = assigned.get(index);
            if (reachable.isEmpty()) continue;

            // Rotate through each circle's targets from volley to volley.
            LivingEntity target = reachable.get(Math.floorMod(volleyIndex + index, reachable.size()));
            HellSniperCircleEntity circle = circles.get(index);
            circle.trackInfiniteTarget(target);
            releaseProjectile(owner, target, circle.position(), MODE_INFINITE_SNIPING, false);
        }
    }

    /**
     * Returns the yaw difference between the circle's facing and the target, or
     * -1 when the target is outside the vertical aim limit or the firing cone.
     */
    private static double aimDeviation(HellSniperCircleEntity circle, Vec3 targetPosition) {
        Vec3 delta = targetPosition.subtract(circle.position());
        // A non-finite or near-zero offset has no usable direction.
        if (!Double.isFinite(delta.x) || !Double.isFinite(delta.y) || !Double.isFinite(delta.z) ||
                delta.lengthSqr() < 1.0e-8) {
            return -1.0;
        }

        Vec3 direction = delta.normalize();

        // Minecraft pitch is positive when looking downward. Reject shots whose
        // required elevation exceeds the configured vertical range.
        double pitch = Math.toDegrees(Math.asin(Mth.clamp(-direction.y, -1.0, 1.0)));
        if (Math.abs(pitch) > verticalAimLimitDegrees()) {
            return -1.0;
        }

        // Yaw is undefined for a straight vertical direction.
        if (direction.x * direction.x + direction.z * direction.z < 1.0e-8) {
            return -1.0;
        }

        // Converts to Minecraft yaw, where +z is 0; for example, a direction of (1, 0, 0) gives
        // atan2(1, 0) = 90 degrees, negated to -90.
        float requiredYaw = (float) Math.toDegrees(-Math.atan2(direction.x, direction.z));
        // degreesDifference wraps the difference, so 170 against -170 counts as 20 degrees.
        double yawDeviation = Math.abs(Mth.degreesDifference(circle.getYRot(), requiredYaw));
        // The configured angle acts as a half-width: 60 accepts targets up to 60 degrees to either
        // side of the facing.
        return yawDeviation <= firingConeDegrees() ? yawDeviation : -1.0;
    }

    private static double verticalAimLimitDegrees() {
        double limit = settings().verticalAimLimitDegrees;
        // A non-finite value falls back to 35; otherwise the limit is clamped to 0..90.
        if (!Double.isFinite(limit)) {
            return 35.0;
        }
        return Mth.clamp(limit, 0.0, 90.0);
    }

    private static double firingConeDegrees() {
        double angle = settings().infiniteFiringConeDegrees;
        // A non-finite value falls back to 60; otherwise the angle is clamped to 1..180, and 180
        // accepts any yaw.
        if (!Double.isFinite(angle)) {
            return 60.0;
        }
        return Mth.clamp(angle, 1.0, 180.0);
    }

    /**
     * Picks the living entity the owner is aiming at, within the targeting range.
     */
    private static LivingEntity acquireTarget(LivingEntity owner) {
        // The range is at least one block.
        double range = Math.max(1.0, settings().targetingRange);
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, owner, range, 0.25, true, true, true);
        // Whatever the selection helper returns is still filtered through eligibility and range.
        return isValidLockedTarget(owner, target) ? target : null;
    }

    public static boolean isValidLockedTarget(LivingEntity owner, LivingEntity target) {
        if (!isEligibleTarget(owner, target)) {
            return false;
        }
        double range = Math.max(1.0, settings().targetingRange);
        // The range is measured from the owner's position, squared to avoid a square root.
        return owner.distanceToSqr(target) <= range * range;
    }

    public static boolean isEligibleTarget(LivingEntity owner, LivingEntity target) {
        // Players are never eligible, and alliance is checked in both directions so either side's
        // team logic can exclude the target.
        return target != null
                && target != owner
                && !(target instanceof Player)
                && target.isAlive()
                && !target.isRemoved()
                && !target.hasInfiniteMaterials()
                && !target.isAlliedTo(owner)
                && !owner.isAlliedTo(target)
                && target.level() == owner.level();
    }

    public static boolean isValidInfiniteTarget(LivingEntity owner, LivingEntity target, Vec3 centre, double range) {
        // The target's block must be loaded, and distance is measured from its mid-height point to
        // the formation centre.
        return isEligibleTarget(owner, target)
                && target.level().isLoaded(target.blockPosition())
                && targetCenter(target).distanceToSqr(centre) <= range * range;
    }

    public static boolean ownsHellSniper(LivingEntity owner) {
        return SkillAPI.getSkillsFrom(owner).getSkill(GalroRoSkills.HELL_SNIPER.get()).isPresent();
    }

    public static int getInfiniteCircleCount() {
        // The configured count is clamped to 3..32.
        return Math.min(MAX_INFINITE_CIRCLES, Math.max(MIN_INFINITE_CIRCLES, settings().infiniteCircleCount));
    }

    /**
     * Expands the configured radius only when needed so adjacent circles
     * cannot overlap; otherwise the configured radius is used.
     */
    public static double getInfiniteFormationRadius() {
        HellSniperConfig.HellSniperSettings config = settings();
        int circleCount = getInfiniteCircleCount();
        double spacing = finiteNonNegative(config.infiniteMinimumCircleSpacing, 1.0);
        double requestedRadius = finiteNonNegative(config.infiniteRingRadius, 7.0);
        double requiredChord = MAGIC_CIRCLE_VISUAL_DIAMETER + spacing;
        // Adjacent centres on a ring of radius r are 2r sin(PI / n) apart. With 8 circles and a
        // spacing of 1, the chord is 5.05 and the minimum radius is 5.05 / 0.765, about 6.60, so
        // the default 7 is kept. With 16 circles it is about 12.94, which replaces 7.
        double minimumRadius = requiredChord / (2.0 * Math.sin(Math.PI / circleCount));
        return Math.max(minimumRadius, requestedRadius);
    }

    private static double finiteNonNegative(double value, double fallback) {
        // Negative values become 0; NaN or infinity uses the fallback.
        return Double.isFinite(value) ? Math.max(0.0, value) : fallback;
    }

    private static Vec3 getHorizontalFacing(LivingEntity owner) {
        Vec3 look = owner.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves no horizontal component, so the body yaw is used
        // instead; a yaw of 0 gives (0, 0, 1).
        if (horizontal.lengthSqr() <= 1.0e-8 || !Double.isFinite(horizontal.x) || !Double.isFinite(horizontal.z)) {
            double yaw = Math.toRadians(owner.getYRot());
            return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        }
        return horizontal.normalize();
    }

    /**
     * Reading the state also prunes it. Once the end tick has passed or the owner is in another
     * dimension, both keys are removed, so changing dimension ends the formation as far as this
     * skill is concerned.
     */
    private static boolean isInfiniteSnipingActive(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        long end = tag.getLong(TAG_INFINITE_END);
        String dimension = tag.getString(TAG_INFINITE_DIMENSION);
        boolean active = end >= owner.level().getGameTime()
                && dimension.equals(owner.level().dimension().location().toString());
        if (!active && (tag.contains(TAG_INFINITE_END) || tag.contains(TAG_INFINITE_DIMENSION))) {
            tag.remove(TAG_INFINITE_END);
            tag.remove(TAG_INFINITE_DIMENSION);
            instance.markDirty();
        }
        return active;
    }

    private static Vec3 targetCenter(LivingEntity target) {
        // The mid-height point is used both for aiming and for range checks.
        return new Vec3(target.getX(), target.getY(0.5D), target.getZ());
    }

    private static int sanitizeMode(int mode) {
        // floorMod keeps the result in 0..1 even for negative input, for example -1 becomes 1.
        return Math.floorMod(mode, MODE_COUNT);
    }

    private static boolean isInfiniteModeUnlocked(ManasSkillInstance instance) {
        // Infinite mode unlocks only at full mastery; a null instance counts as locked.
        return instance != null && instance.getMastery() >= instance.getMaxMastery();
    }

    private static int getChargeTicks(int mode) {
        HellSniperConfig.HellSniperSettings config = settings();
        int seconds = sanitizeMode(mode) == MODE_INFINITE_SNIPING
                ? config.infiniteChargeSeconds
                : config.snipingChargeSeconds;
        // At least 1 second, that is 20 ticks. The cap of Integer.MAX_VALUE - 1 keeps both the int
        // cast and the +1 in getMaxHeldTime from overflowing.
        long safeSeconds = Math.max(1L, seconds);
        return (int) Math.min(Integer.MAX_VALUE - 1L, safeSeconds * 20L);
    }

    private static void showChargeProgress(LivingEntity entity, int heldTicks, int requiredTicks) {
        // Only players see progress; it updates every 4 ticks while charging and on every tick
        // once the charge is complete.
        if (!(entity instanceof Player player) || heldTicks % 4 != 0 && heldTicks < requiredTicks) {
            return;
        }

        // The displayed time never exceeds the required time, for example 3.0 / 3.0 once fully
        // charged.
        int shownTicks = Math.min(Math.max(0, heldTicks), requiredTicks);
        String current = SkillUtils.ROUND_DOUBLE.format(shownTicks / 20.0D);
        String maximum = SkillUtils.ROUND_DOUBLE.format(requiredTicks / 20.0D);
        player.displayClientMessage(Component.translatable("tensura.magic.cast_time.max", current, maximum)
                .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
    }

    private static void normalizeCooldowns(ManasSkillInstance instance) {
        // Pads or truncates the cooldown list to the instance's mode count; for example, a
        // two-entry list on an unmastered instance with one mode is cut to one entry.
        int modeCount = Math.max(1, instance.getModes());
        List<Integer> cooldowns = new ArrayList<>(instance.getCooldownList());
        while (cooldowns.size() < modeCount) {
            cooldowns.add(0);
        }
        if (cooldowns.size() > modeCount) {
            cooldowns = new ArrayList<>(cooldowns.subList(0, modeCount));
        }
        // The list is written back, and the instance marked dirty, only when it actually changed.
        if (!cooldowns.equals(instance.getCooldownList())) {
            instance.setCoolDownList(cooldowns);
            instance.markDirty();
        }
    }

    private static void playFailureSound(LivingEntity entity) {
        // A null player argument means the sound is sent to everyone nearby, including the caster.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS, 0.7F, 1.15F);
    }

    private void claimUniqueOwnership(ServerPlayer player) {
        // Claiming happens only when the game rule is on.
        if (!player.level().getGameRules().getBoolean(FoxAblazeGameRules.HELL_SNIPER_TRULY_UNIQUE)) {
            return;
        }

        // Unique ownership lives in overworld storage, whichever dimension the player is in.
        ServerLevel overworld = overworld(player);
        ResourceLocation id = getRegistryName();
        if (overworld == null || id == null) {
            return;
        }

        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        UUID owner = unique.getOwner(id);
        // Ownership is claimed only when it is free or already this player's; an existing
        // different owner is left in place.
        if (owner == null || owner.equals(player.getUUID())) {
            unique.addSkill(id, player.getUUID());
            unique.markDirty();
        }
    }

    private void releaseUniqueOwnership(ServerPlayer player) {
        ServerLevel overworld = overworld(player);
        ResourceLocation id = getRegistryName();
        if (overworld == null || id == null) {
            return;
        }

        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        // Ownership is released only if this player is the recorded owner.
        if (player.getUUID().equals(unique.getOwner(id))) {
            unique.removeSkill(id);
            unique.markDirty();
        }
    }

    private static ServerLevel overworld(ServerPlayer player) {
        // Without a server there is no overworld, and both ownership methods return early.
        MinecraftServer server = player.getServer();
        return server == null ? null : server.overworld();
    }
}
