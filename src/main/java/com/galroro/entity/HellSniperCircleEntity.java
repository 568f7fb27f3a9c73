/*
 * Drives a hovering sniper circle that aims at a target and fires projectiles through
 * HellSniperSkill, timed from a cast-start game tick. The server does all the logic in tick(); the
 * client only samples the synced aim pitch so getRenderPitch can interpolate it. There are two
 * modes. In the single-shot mode set up by initialize, the circle fires once and is then
 * discarded. In the infinite mode set up by initializeInfinite, several circles share one clock,
 * and the one circle given configureInfiniteController fires volleys for the whole formation.
 * Timing and aim live in synced entity data, while controller and fired state are server-only
 * fields.
 */
package com.galroro.entity;

import com.galroro.ability.skill.hellsniper.HellSniperSkill;
import com.galroro.config.HellSniperConfig;
import com.galroro.registry.GalroRoSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class HellSniperCircleEntity extends Entity implements GeoEntity {
    public static final float APPEARANCE_ANIMATION_TICKS = 2.5F;
    public static final float LOGICAL_HITBOX_SIZE = 0.1F;
    private static final EntityDataAccessor<Optional<UUID>> OWNER_ID = SynchedEntityData.defineId(HellSniperCircleEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Optional<UUID>> TARGET_ID = SynchedEntityData.defineId(HellSniperCircleEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Long> CAST_START = SynchedEntityData.defineId(HellSniperCircleEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> APPEARANCE_TICKS = SynchedEntityData.defineId(HellSniperCircleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AIMING_TICKS = SynchedEntityData.defineId(HellSniperCircleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FIRING_WARMUP_TICKS = SynchedEntityData.defineId(HellSniperCircleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> POST_FIRE_TICKS = SynchedEntityData.defineId(HellSniperCircleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> APPEARANCE_DELAY_TICKS = SynchedEntityData.defineId(HellSniperCircleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FORMATION_APPEARANCE_TICKS = SynchedEntityData.defineId(HellSniperCircleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> INFINITE_SNIPING = SynchedEntityData.defineId(HellSniperCircleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> INFINITE_ATTACK_END = SynchedEntityData.defineId(HellSniperCircleEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> AIM_PITCH = SynchedEntityData.defineId(HellSniperCircleEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Fraction of the remaining pitch gap closed per tick by approachPitch, before the per-tick
     * step cap is applied.
     */
    private static final float PITCH_EASING = 0.35F;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Set once releaseProjectile succeeds; from then on the single-shot circle only waits out its
     * post-fire ticks.
     */
    private boolean fired;
    /**
     * True only on the formation circle chosen by configureInfiniteController; only that circle
     * plays the charge sound and fires volleys.
     */
    private boolean infiniteController;
    private boolean appearanceSoundPlayed;
    private boolean firingChargeSoundPlayed;
    private Vec3 infiniteCentre = Vec3.ZERO;
    /**
     * UUIDs of the formation's circles, resolved again on each volley because entities can unload
     * or be removed between ticks.
     */
    private List<UUID> infiniteCircleIds = List.of();
    private float clientPitchPrev;
    private float clientPitch;
    /**
     * False until the first client tick seeds both pitch samples, so rendering never interpolates
     * from a stale zero.
     */
    private boolean clientPitchReady;

    public HellSniperCircleEntity(EntityType<? extends HellSniperCircleEntity> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.noCulling = true;
    }

    public HellSniperCircleEntity(
        EntityType<? extends HellSniperCircleEntity> entityType,
        Level level,
        LivingEntity owner,
        LivingEntity target
    ) {
        this(entityType, level);
        initialize(owner, target);
    }

    @Override
    protected void defineSynchedData(@NotNull SynchedEntityData.Builder builder) {
        // These defaults give a fire time of 3 + 80 + 30 = 113 ticks; initialize or
        // initializeInfinite overwrite them from config.
        builder.define(OWNER_ID, Optional.empty());
        builder.define(TARGET_ID, Optional.empty());
        builder.define(CAST_START, 0L);
        builder.define(APPEARANCE_TICKS, 3);
        builder.define(AIMING_TICKS, 80);
        builder.define(FIRING_WARMUP_TICKS, 30);
        builder.define(POST_FIRE_TICKS, 6);
        builder.define(APPEARANCE_DELAY_TICKS, 0);
        builder.define(FORMATION_APPEARANCE_TICKS, 3);
        builder.define(INFINITE_SNIPING, false);
        builder.define(INFINITE_ATTACK_END, 0L);
        builder.define(AIM_PITCH, 0.0F);
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        // Durations are clamped on read. Phases that divide time keep at least 1 tick, and delays
        // keep at least 0. A missing InfiniteSniping key reads as false.
        if (tag.hasUUID("Owner")) {
            setOwnerId(tag.getUUID("Owner"));
        }
        if (tag.hasUUID("Target")) {
            setTargetId(tag.getUUID("Target"));
        }
        if (tag.contains("CastStart")) {
            setCastStart(tag.getLong("CastStart"));
        }
        if (tag.contains("AppearanceTicks")) {
            entityData.set(APPEARANCE_TICKS, Math.max(1, tag.getInt("AppearanceTicks")));
        }
        if (tag.contains("AimingTicks")) {
            entityData.set(AIMING_TICKS, Math.max(1, tag.getInt("AimingTicks")));
        }
        if (tag.contains("FiringWarmupTicks")) {
            entityData.set(FIRING_WARMUP_TICKS, Math.max(1, tag.getInt("FiringWarmupTicks")));
        }
        if (tag.contains("PostFireTicks")) {
            entityData.set(POST_FIRE_TICKS, Math.max(0, tag.getInt("PostFireTicks")));
        }
        if (tag.contains("AppearanceDelayTicks")) {
            entityData.set(APPEARANCE_DELAY_TICKS, Math.max(0, tag.getInt("AppearanceDelayTicks")));
        }
        if (tag.contains("FormationAppearanceTicks")) {
            entityData.set(FORMATION_APPEARANCE_TICKS, Math.max(1, tag.getInt("FormationAppearanceTicks")));
        }
        entityData.set(INFINITE_SNIPING, tag.getBoolean("InfiniteSniping"));
        if (tag.contains("InfiniteAttackEnd")) {
            entityData.set(INFINITE_ATTACK_END, Math.max(0L, tag.getLong("InfiniteAttackEnd")));
        }
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
        getOwnerId().ifPresent(id -> tag.putUUID("Owner", id));
        getTargetId().ifPresent(id -> tag.putUUID("Target", id));
        tag.putLong("CastStart", getCastStart());
        tag.putInt("AppearanceTicks", getAppearanceDurationTicks());
        tag.putInt("AimingTicks", getAimingDurationTicks());
        tag.putInt("FiringWarmupTicks", getFiringWarmupTicks());
        tag.putInt("PostFireTicks", getPostFireDurationTicks());
        tag.putInt("AppearanceDelayTicks", getAppearanceDelayTicks());
        tag.putInt("FormationAppearanceTicks", getFormationAppearanceTicks());
        tag.putBoolean("InfiniteSniping", isInfiniteSniping());
        tag.putLong("InfiniteAttackEnd", getInfiniteAttackEnd());
    }

    @Override
    public void tick() {
        // The client returns right after tracking pitch, so discards, sounds and firing happen
        // only on the server.
        super.tick();

        if (level().isClientSide()) {
            trackClientPitch();
            return;
        }

        Entity owner = resolve(getOwnerId());
        // The owner is checked every tick; a dead, removed or unloaded owner ends the circle at
        // once in either mode.
        if (!(owner instanceof LivingEntity livingOwner) || !livingOwner.isAlive() || livingOwner.isRemoved()) {
            discard();
            return;
        }

        playPhaseSounds();
        if (isInfiniteSniping()) {
            tickInfiniteSniping(livingOwner);
            return;
        }

        long age = getCastAge();

        // Single-shot lifetime ends after the fire tick plus the post-fire ticks. With defaults
        // that is age 120, past 113 + 6.
        if (age > getFireAtTicks() + (long) getPostFireDurationTicks()) {
            discard();
            return;
        }

        if (fired) {
            return;
        }

        Entity targetEntity = resolve(getTargetId());
        // Losing the lock before firing discards the circle. So does releaseProjectile returning
        // false, which means a circle never lingers without a shot.
        if (targetEntity instanceof LivingEntity target && HellSniperSkill.isValidLockedTarget(livingOwner, target)) {
            updateSmoothAimRotation(target);
            if (age >= getFireAtTicks()) {
                fired = HellSniperSkill.releaseProjectile(livingOwner, target, position());
                if (!fired) {
                    discard();
                }
            }
        } else {
            discard();
        }
    }

    private void playPhaseSounds() {
        long age = getCastAge();
        // Each sound plays at most once per entity, guarded by its flag. The appearance sound
        // waits for the per-circle delay so staggered formation circles sound one after another.
        if (!appearanceSoundPlayed && age >= getAppearanceDelayTicks()) {
            appearanceSoundPlayed = true;
            level().playSound(
                null,
                getX(),
                getY(),
                getZ(),
                GalroRoSounds.HELL_SNIPER_CIRCLE_APPEAR.get(),
                SoundSource.PLAYERS,
                1.0F,
                1.0F
            );
        }

        // The charge sound starts when warmup begins, which is formation appearance plus aiming (3
        // + 80 = 83 with defaults). That leaves the warmup ticks before the shot.
        int firingPhaseStart = getFormationAppearanceTicks() + getAimingDurationTicks();
        boolean shouldPlayCharge = !isInfiniteSniping() || infiniteController;
        if (shouldPlayCharge && !firingChargeSoundPlayed && age >= firingPhaseStart) {
            firingChargeSoundPlayed = true;
            // In infinite mode the single charge sound is placed at the formation centre rather
            // than at the controller's own position.
            Vec3 soundPosition = isInfiniteSniping() ? infiniteCentre : position();
            level().playSound(
                null,
                soundPosition.x,
                soundPosition.y,
                soundPosition.z,
                GalroRoSounds.HELL_SNIPER_FIRING_CHARGE.get(),
                SoundSource.PLAYERS,
                1.0F,
                1.0F
            );
        }
    }

    private void tickInfiniteSniping(LivingEntity owner) {
        long gameTime = level().getGameTime();
        long attackEnd = getInfiniteAttackEnd();
        // An attack end of 0 or below means the infinite setup never ran, so the circle is
        // dropped. Otherwise circles live until attackEnd plus the post-fire ticks.
        if (attackEnd <= 0L || gameTime > attackEnd + getPostFireDurationTicks()) {
            discard();
            return;
        }

        // Ownership of the skill is rechecked only once every 20 ticks. When it is lost, the
        // controller removes every circle it knows, while another circle removes only itself.
        if (tickCount % 20 == 0 && !HellSniperSkill.ownsHellSniper(owner)) {
            if (infiniteController) {
                discardInfiniteFormation();
            } else {
                discard();
            }
            return;
        }

        Entity targetEntity = resolve(getTargetId());
        // Every circle eases its own pitch toward its tracked target. Without an eligible target
        // it clears the id and drifts back toward level (pitch 0).
        if (targetEntity instanceof LivingEntity target && HellSniperSkill.isEligibleTarget(owner, target)) {
            updateInfiniteVerticalAim(target);
        } else {
            setTarget(null);
            updateInfiniteVerticalAim(null);
        }

        if (!infiniteController) {
            return;
        }

        // Volleys run from castStart + fireAt through attackEnd inclusive, one every interval
        // ticks. For example, with castStart 1000, fireAt 113 and interval 10, shots fire at 1113,
        // 1123 and so on, with volley indices 0, 1 and so on.
        long firstShot = getCastStart() + getFireAtTicks();
        if (gameTime < firstShot || gameTime > attackEnd) {
            return;
        }

        int interval = Math.max(1, HellSniperConfig.settings().infiniteShotIntervalTicks);
        if ((gameTime - firstShot) % interval != 0L) {
            return;
        }

        List<HellSniperCircleEntity> circles = resolveInfiniteCircles();
        // If none of the formation circles can be resolved, the controller has nothing to fire
        // from and ends itself.
        if (circles.isEmpty()) {
            discard();
            return;
        }

        HellSniperSkill.fireInfiniteVolley(owner, circles, infiniteCentre, (gameTime - firstShot) / interval);
    }

    private List<HellSniperCircleEntity> resolveInfiniteCircles() {
        if (!(level() instanceof ServerLevel server)) {
            return List.of();
        }

        // The result keeps the configured order and skips ids that are unloaded, removed or no
        // longer in infinite mode.
        List<HellSniperCircleEntity> circles = new ArrayList<>(infiniteCircleIds.size());
        for (UUID id : infiniteCircleIds) {
            Entity entity = server.getEntity(id);
            if (entity instanceof HellSniperCircleEntity circle && circle.isInfiniteSniping() && !circle.isRemoved()) {
                circles.add(circle);
            }
        }
        return circles;
    }

    private void discardInfiniteFormation() {
        for (HellSniperCircleEntity circle : resolveInfiniteCircles()) {
            circle.discard();
        }
        discard();
    }

    /**
     * A positive cast start gives a shared game-time clock, clamped at 0 if the start lies in the
     * future. Otherwise the entity's own tick count is used.
     */
    private long getCastAge() {
        long castStart = getCastStart();
        return castStart <= 0L ? tickCount : Math.max(0L, level().getGameTime() - castStart);
    }

    public int getFireAtTicks() {
        return getFormationAppearanceTicks() + getAimingDurationTicks() + getFiringWarmupTicks();
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * Returns null on the client or when no id is set, so callers treat "unknown" and "absent" the
     * same way.
     */
    private Entity resolve(Optional<UUID> id) {
        if (id.isEmpty() || !(level() instanceof ServerLevel server)) {
            return null;
        }
        return server.getEntity(id.get());
    }

    public void setOwner(LivingEntity owner) {
        setOwnerId(owner == null ? null : owner.getUUID());
    }

    public void setTarget(LivingEntity target) {
        setTargetId(target == null ? null : target.getUUID());
    }

    /**
     * Spawns the circle at the owner's eye along their look by the configured launch distance. It
     * then snaps the aim directly, with no easing, and starts the clock at the current game time.
     * The formation appearance equals the appearance duration and there is no delay.
     */
    public void initialize(LivingEntity owner, LivingEntity target) {
        setOwner(owner);
        setTarget(target);
        setPos(calculateLaunchPosition(owner, HellSniperConfig.settings().projectileLaunchDistance));
        updateAimRotation(target);
        setDeltaMovement(Vec3.ZERO);
        setCastStart(level().getGameTime());
        HellSniperConfig.HellSniperSettings config = HellSniperConfig.settings();
        entityData.set(APPEARANCE_TICKS, Math.max(1, config.appearanceDurationTicks));
        entityData.set(AIMING_TICKS, Math.max(1, config.aimingDurationTicks));
        entityData.set(FIRING_WARMUP_TICKS, Math.max(1, config.firingWarmupTicks));
        entityData.set(POST_FIRE_TICKS, Math.max(0, config.postFireDurationTicks));
        entityData.set(APPEARANCE_DELAY_TICKS, 0);
        entityData.set(FORMATION_APPEARANCE_TICKS, Math.max(1, config.appearanceDurationTicks));
    }

    public void initializeInfinite(
        LivingEntity owner,
        Vec3 position,
        Vec3 initialAim,
        long castStart,
        long attackEnd,
        int appearanceDelayTicks,
        int formationAppearanceTicks
    ) {
        setOwner(owner);
        setTarget(null);
        setPos(position);
        updateAimRotation(initialAim);
        setDeltaMovement(Vec3.ZERO);
        setCastStart(castStart);
        entityData.set(INFINITE_SNIPING, true);
        // The attack end is forced to at least castStart + 1, so it stays positive and later than
        // the start whenever the cast start is at least 0.
        entityData.set(INFINITE_ATTACK_END, Math.max(castStart + 1, attackEnd));

        HellSniperConfig.HellSniperSettings config = HellSniperConfig.settings();
        entityData.set(APPEARANCE_TICKS, Math.max(1, config.appearanceDurationTicks));
        entityData.set(AIMING_TICKS, Math.max(1, config.aimingDurationTicks));
        entityData.set(FIRING_WARMUP_TICKS, Math.max(1, config.firingWarmupTicks));
        entityData.set(POST_FIRE_TICKS, Math.max(0, config.postFireDurationTicks));
        // The per-circle delay and the formation appearance come from the caller rather than
        // config, so circles can appear one after another while sharing one fire time.
        entityData.set(APPEARANCE_DELAY_TICKS, Math.max(0, appearanceDelayTicks));
        entityData.set(FORMATION_APPEARANCE_TICKS, Math.max(1, formationAppearanceTicks));
    }

    public void configureInfiniteController(Vec3 centre, List<HellSniperCircleEntity> circles) {
        this.infiniteController = true;
        this.infiniteCentre = centre;
        // Stores only the UUIDs, a snapshot of the list at configuration time, and marks this
        // circle as the one that fires.
        this.infiniteCircleIds = circles.stream().map(Entity::getUUID).toList();
    }

    public void trackInfiniteTarget(LivingEntity target) {
        setTarget(target);
    }

    private void updateAimRotation(LivingEntity target) {
        updateAimRotation(targetCenter(target));
    }

    /**
     * A zero-length or non-finite direction leaves the previous rotation untouched. Yaw is
     * -atan2(x, z) in degrees, so +Z gives 0 and +X gives -90.
     */
    private void updateAimRotation(Vec3 targetPosition) {
        Vec3 direction = targetPosition.subtract(position());
        if (!isFiniteDirection(direction) || direction.lengthSqr() < 1.0E-8) {
            return;
        }

        direction = direction.normalize();
        float yaw = (float) Math.toDegrees(-Math.atan2(direction.x, direction.z));
        float pitch = limitedPitch(direction);
        setYRot(yaw);
        setAimPitch(pitch);
    }

    private void updateSmoothAimRotation(LivingEntity target) {
        Vec3 direction = targetCenter(target).subtract(position());
        if (!isFiniteDirection(direction) || direction.lengthSqr() < 1.0E-8) {
            return;
        }

        direction = direction.normalize();
        float yaw = (float) Math.toDegrees(-Math.atan2(direction.x, direction.z));
        // Yaw snaps to the target at once; only the pitch is eased.
        setYRot(yaw);
        setAimPitch(approachPitch(limitedPitch(direction)));
    }

    private void updateInfiniteVerticalAim(LivingEntity target) {
        if (target == null) {
            setAimPitch(approachPitch(0.0F));
            return;
        }

        Vec3 direction = targetCenter(target).subtract(position());
        if (!isFiniteDirection(direction) || direction.lengthSqr() < 1.0E-8) {
            return;
        }

        setAimPitch(approachPitch(limitedPitch(direction.normalize())));
    }

    private float limitedPitch(Vec3 direction) {
        // Pitch is asin(-y), so aiming upward gives a negative pitch. The configured limit is
        // clamped to 0–90 and falls back to 35 if not finite. For example, aiming down at y =
        // -0.866 gives 60°, which the default limit cuts to 35.
        float pitch = (float) Math.toDegrees(Math.asin(Mth.clamp(-direction.y, -1.0, 1.0)));
        double configuredLimit = HellSniperConfig.settings().verticalAimLimitDegrees;
        float limit = Double.isFinite(configuredLimit)
            ? (float) Math.max(0.0, Math.min(90.0, configuredLimit))
            : 35.0F;
        return Mth.clamp(pitch, -limit, limit);
    }

    private float approachPitch(float desiredPitch) {
        double configuredStep = HellSniperConfig.settings().verticalAimStepDegrees;
        // The step cap is clamped to 0.1–45 degrees and falls back to 4 if not finite. For
        // example, going from 0 to a desired 30, 35% of the gap is 10.5, capped to 4. A gap of 2
        // moves 0.7. Gaps under 0.0001 snap to the goal so the value settles.
        float maxStep = Double.isFinite(configuredStep)
            ? (float) Math.max(0.1, Math.min(45.0, configuredStep))
            : 4.0F;

        float current = getAimPitch();
        float delta = desiredPitch - current;
        if (Math.abs(delta) < 0.0001F) {
            return desiredPitch;
        }
        return current + Mth.clamp(delta * PITCH_EASING, -maxStep, maxStep);
    }

    private void setAimPitch(float pitch) {
        // The synced value feeds the client renderer, and the x-rotation is kept equal to it on
        // the server.
        entityData.set(AIM_PITCH, pitch);
        setXRot(pitch);
    }

    public float getAimPitch() {
        return entityData.get(AIM_PITCH);
    }

    private void trackClientPitch() {
        float synced = getAimPitch();
        // On the first client tick both samples take the synced value. After that, each tick
        // shifts current into previous, giving getRenderPitch one tick of history to interpolate.
        if (!clientPitchReady) {
            clientPitchPrev = synced;
            clientPitch = synced;
            clientPitchReady = true;
            return;
        }
        clientPitchPrev = clientPitch;
        clientPitch = synced;
    }

    public float getRenderPitch(float partialTick) {
        // The server, or a client before its first tick, gets the raw synced pitch with no
        // interpolation.
        if (level().isClientSide() && clientPitchReady) {
            return Mth.lerp(partialTick, clientPitchPrev, clientPitch);
        }
        return getAimPitch();
    }

    private static boolean isFiniteDirection(Vec3 direction) {
        return Double.isFinite(direction.x) && Double.isFinite(direction.y) && Double.isFinite(direction.z);
    }

    private static Vec3 targetCenter(LivingEntity target) {
        // Aims at half the target's height rather than its feet.
        return new Vec3(target.getX(), target.getY(0.5), target.getZ());
    }

    public static Vec3 calculateLaunchPosition(LivingEntity owner, double requestedDistance) {
        Vec3 look = owner.getLookAngle();
        // A non-finite or near-zero look vector falls back to +Z. A non-finite distance becomes 1,
        // and a negative one becomes 0, which puts the circle at the eye.
        if (!Double.isFinite(look.x)
            || !Double.isFinite(look.y)
            || !Double.isFinite(look.z)
            || look.lengthSqr() < 1.0E-8) {
            look = new Vec3(0.0, 0.0, 1.0);
        }
        double distance = Double.isFinite(requestedDistance) ? Math.max(0.0, requestedDistance) : 1.0;
        return owner.getEyePosition().add(look.normalize().scale(distance));
    }

    public Optional<UUID> getOwnerId() {
        return entityData.get(OWNER_ID);
    }

    public Optional<UUID> getTargetId() {
        return entityData.get(TARGET_ID);
    }

    private void setOwnerId(UUID id) {
        entityData.set(OWNER_ID, Optional.ofNullable(id));
    }

    private void setTargetId(UUID id) {
        entityData.set(TARGET_ID, Optional.ofNullable(id));
    }

    public long getCastStart() {
        return entityData.get(CAST_START);
    }

    public void setCastStart(long tick) {
        entityData.set(CAST_START, tick);
    }

    public int getAppearanceDurationTicks() {
        return entityData.get(APPEARANCE_TICKS);
    }

    public int getAimingDurationTicks() {
        return entityData.get(AIMING_TICKS);
    }

    public int getFiringWarmupTicks() {
        return entityData.get(FIRING_WARMUP_TICKS);
    }

    public int getPostFireDurationTicks() {
        return entityData.get(POST_FIRE_TICKS);
    }

    public int getAppearanceDelayTicks() {
        return entityData.get(APPEARANCE_DELAY_TICKS);
    }

    public int getFormationAppearanceTicks() {
        return entityData.get(FORMATION_APPEARANCE_TICKS);
    }

    public boolean isInfiniteSniping() {
        return entityData.get(INFINITE_SNIPING);
    }

    public long getInfiniteAttackEnd() {
        return entityData.get(INFINITE_ATTACK_END);
    }

    public float getAnimationAge(float partialTick) {
        long castStart = getCastStart();
        // With a cast start set, every circle in a formation computes the same age from game time,
        // so their animations stay in step. The result is never negative.
        float globalAge = castStart <= 0L
            ? tickCount + partialTick
            : level().getGameTime() - castStart + partialTick;
        return Math.max(0.0F, globalAge);
    }

    @Override
    public double getTick(Object entity) {
        // The animation clock is tied to cast age, starting at 0 ticks, instead of a per-instance
        // counter.
        return getAnimationAge(0.0F);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(@NotNull ServerEntity entity) {
        // The owner's network id rides in the spawn packet's data field, or 0 when the owner
        // cannot be resolved.
        Entity owner = resolve(getOwnerId());
        return new ClientboundAddEntityPacket(this, entity, owner == null ? 0 : owner.getId());
    }
}
