/*
 * A projectile that steers toward one living target. Each server tick it re-aims at the target's
 * center, moving at most the flight speed per step. Before moving, the server checks lifetime,
 * owner, target eligibility and distance from the launch point. It then clips the step against
 * blocks and the target's slightly widened hitbox, and resolves whichever is reached first. An
 * impact hurts the target and may set off an explosion that spares entities, unless the beam is
 * visual-only; either way the beam is then discarded. Clients only extrapolate from the synced
 * velocity and keep a short needle end point for drawing, and flight and impact state is saved to
 * NBT.
 */
package com.galroro.entity;

import com.galroro.ability.skill.hellsniper.HellSniperSkill;
import com.galroro.config.HellSniperConfig;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;

import java.awt.Color;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class HellSniperBeamEntity extends BeamProjectile {
    /**
     * Squared length under which a movement counts as zero (a length of 0.0001), so normalize and
     * atan2 are never fed a near-zero vector.
     */
    private static final double MIN_VECTOR_LENGTH_SQR = 1.0E-8D;
    /**
     * The target's box grows by this much on every side, so steps that only graze the target still
     * register.
     */
    private static final double TARGET_HITBOX_INFLATION = 0.05D;
    /**
     * Distance the drawn needle end sits ahead of the beam position along its heading.
     */
    private static final double NEEDLE_VISUAL_LENGTH = 1.75D;
    /**
     * Lifetime is range over speed, rounded up, plus the padding, never below this floor; see
     * calculateLifetime.
     */
    private static final int MIN_LIFETIME_TICKS = 10;
    private static final int LIFETIME_PADDING_TICKS = 10;
    /**
     * Explosion rule that refuses all entity damage, so the blast only affects terrain and the
     * target takes damage solely from the direct hurt call.
     */
    private static final ExplosionDamageCalculator TERRAIN_ONLY_EXPLOSION = new ExplosionDamageCalculator() {
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            return false;
        }
    };

    /**
     * Stored as an id and looked up again every tick, so the beam follows the entity as it moves
     * and the link survives saving.
     */
    private UUID targetId;
    /**
     * Set once on impact so a second impact call does nothing and the next tick discards the beam.
     */
    private boolean impacted;
    /**
     * When set, impacts still stop the beam but deal no damage and cause no explosion.
     */
    private boolean visualOnly;
    private float impactDamage;
    private float impactExplosionPower;
    private boolean impactDestroysTerrain;
    /**
     * Matches the fallback in sanitizeSpeed, which replaces it as soon as the config is read.
     */
    private double flightSpeed = 2.0D;
    /**
     * Path length flown so far; once it exceeds the range, the beam is discarded independently of
     * the tick lifetime.
     */
    private double travelledDistance;
    /**
     * Range checks on the target are measured from this point, not from the beam's current
     * position.
     */
    private Vec3 launchOrigin = Vec3.ZERO;

    /**
     * Sets defaults from config. Range is at least 1, and lifetime follows from range and speed:
     * range 64 at speed 2 gives ceil(32) + 10 = 42 ticks.
     */
    public HellSniperBeamEntity(EntityType<? extends HellSniperBeamEntity> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.setSize(0.08F);
        this.setVisualSize(0.08F);
        var settings = HellSniperConfig.settings();
        this.flightSpeed = sanitizeSpeed(settings.projectileSpeed);
        this.setRange((float) Math.max(1.0D, settings.targetingRange));
        this.setLife(calculateLifetime(this.getRange(), this.flightSpeed));
        this.beamColorAndSize.put(new Color(255, 255, 255, 255), 0.08F);
    }

    /**
     * Server-side shortcut that launches from the caster's computed launch position with the
     * normal targeting range.
     */
    public HellSniperBeamEntity(
            EntityType<? extends HellSniperBeamEntity> entityType,
            ServerLevel level,
            LivingEntity owner,
            LivingEntity target
    ) {
        this(entityType, level);
        this.setOwner(owner);
        this.setTarget(target);
        this.prepareFlight(owner, target);
    }

    /**
     * A null target clears the id, so resolveTarget will yield null on later ticks.
     */
    public void setTarget(LivingEntity target) {
        this.targetId = target == null ? null : target.getUUID();
    }

    public Optional<UUID> getTargetId() {
        return Optional.ofNullable(this.targetId);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public void initialize(
            LivingEntity caster,
            LivingEntity target,
            ManasSkillInstance skillInstance,
            TensuraSkill skill,
            int mode,
            float damage,
            float explosionPower,
            boolean destroysBlocks
    ) {
        // Derives the launch position from the caster and the configured launch distance, then
        // delegates.
        this.initialize(caster, target, skillInstance, skill, mode, damage, explosionPower, destroysBlocks,
                HellSniperCircleEntity.calculateLaunchPosition(
                        caster,
                        HellSniperConfig.settings().projectileLaunchDistance
                ));
    }

    public void initialize(
            LivingEntity caster,
            LivingEntity target,
            ManasSkillInstance skillInstance,
            TensuraSkill skill,
            int mode,
            float damage,
            float explosionPower,
            boolean destroysBlocks,
            Vec3 launchPosition
    ) {
        this.setOwner(caster);
        this.setTarget(target);
        this.setSkill(caster, skillInstance, skill, mode);
        this.setMode(mode);
        HellSniperConfig.HellSniperSettings settings = HellSniperConfig.settings();
        // Infinite sniping extends the allowed range by the formation radius so targets at the
        // edge of the formation stay reachable.
        boolean infinite = mode == HellSniperSkill.MODE_INFINITE_SNIPING;
        this.setMpCost(settings.magiculeCost);
        // Negative damage or explosion power is clamped to zero; zero power later skips the
        // explosion entirely.
        this.impactDamage = Math.max(0.0F, damage);
        this.impactExplosionPower = Math.max(0.0F, explosionPower);
        this.impactDestroysTerrain = destroysBlocks;
        // Mirrors the clamped value into the base class, whose damage source the impact uses.
        this.setDamage(this.impactDamage);
        this.prepareFlight(target, launchPosition, infinite
                ? settings.infiniteTargetingRange + HellSniperSkill.getInfiniteFormationRadius()
                : settings.targetingRange);
    }

    private void prepareFlight(LivingEntity caster, LivingEntity target) {
        this.prepareFlight(
                target,
                HellSniperCircleEntity.calculateLaunchPosition(
                        caster,
                        HellSniperConfig.settings().projectileLaunchDistance
                ),
                HellSniperConfig.settings().targetingRange
        );
    }

    /**
     * Restarts the flight: age, travelled distance and the impact flag are reset, so
     * re-initializing a beam never inherits an earlier flight's state. The target must be
     * non-null, since its center is always read.
     */
    private void prepareFlight(LivingEntity target, Vec3 launchPosition, double requestedRange) {
        HellSniperConfig.HellSniperSettings settings = HellSniperConfig.settings();
        this.flightSpeed = sanitizeSpeed(settings.projectileSpeed);
        this.setRange((float) Math.max(1.0D, requestedRange));
        this.setLife(calculateLifetime(this.getRange(), this.flightSpeed));
        this.setAge(0);
        this.travelledDistance = 0.0D;
        this.impacted = false;
        // Without a launch position the beam starts at the target's center, so the first movement
        // is zero and the visual end equals the origin.
        Vec3 origin = launchPosition == null ? targetCenter(target) : launchPosition;
        this.launchOrigin = origin;
        this.setPos(origin);
        // Must follow setPos, because movementToward measures from the current position.
        Vec3 initialMovement = movementToward(targetCenter(target));
        this.setDeltaMovement(initialMovement);
        this.updateRotation(initialMovement);
        // Seeds both current and previous end points, so the first rendered frame shows no stretch
        // from an old position.
        this.setInitialVisualEnd(visualEnd(origin, initialMovement));
        this.hasImpulse = true;
    }

    @Override
    public void tick() {
        // Base ticking runs first and can remove the entity, so removal is checked before any
        // work.
        this.baseTick();
        if (this.isRemoved()) {
            return;
        }
        if (this.level().isClientSide()) {
            this.tickClientPrediction();
            return;
        }

        // Age rises before the check, so with a lifetime of 42 the beam moves on ages 1 to 42 and
        // is discarded at 43; a lifetime of -1 means no limit.
        this.setAge(this.getAge() + 1);
        if (this.impacted || (this.getLife() != -1 && this.getAge() > this.getLife())) {
            this.discard();
            return;
        }
        // The owner must still be a living, present entity in the same level, or the beam is
        // dropped.
        if (!(this.getOwner() instanceof LivingEntity owner)
                || !owner.isAlive()
                || owner.isRemoved()
                || owner.level() != this.level()) {
            this.discard();
            return;
        }

        LivingEntity target = this.resolveTarget();
        if (!this.isValidTarget(owner, target)) {
            this.discard();
            return;
        }

        // The step is recomputed toward the target's current center each tick, and because it is
        // capped at the remaining distance, the last step ends exactly on the center.
        Vec3 from = this.position();
        Vec3 targetPos = targetCenter(target);
        Vec3 movement = this.movementToward(targetPos);
        this.setDeltaMovement(movement);
        this.updateRotation(movement);
        this.hasImpulse = true;
        Vec3 to = from.add(movement);
        // Blocks are tested by collision shape with fluids ignored, so water and lava do not stop
        // the beam.
        BlockHitResult blockHit = this.level().clip(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this
        ));

        // When both the target and a block lie on the step, the target wins only if it is no
        // farther than the block hit.
        Optional<Vec3> targetHit = clipTarget(target, from, to);
        if (targetHit.isPresent() && isTargetHitFirst(from, targetHit.get(), blockHit)) {
            this.impactTarget(owner, target, targetHit.get());
            return;
        }

        if (blockHit.getType() != HitResult.Type.MISS) {
            this.impactBlock(owner, blockHit.getLocation());
            return;
        }

        // Reached only when nothing was hit: the beam advances the full step and adds its length
        // to the travelled distance.
        this.setPos(to);
        this.travelledDistance += movement.length();
        this.updateVisualEnd(visualEnd(to, movement));
        if (this.travelledDistance > Math.max(1.0D, this.getRange())) {
            this.discard();
        }
    }

    /**
     * Clients do no collision or target logic; they extrapolate with the last synced velocity, and
     * removal comes from the server.
     */
    private void tickClientPrediction() {
        Vec3 movement = this.getDeltaMovement();
        if (movement.lengthSqr() <= MIN_VECTOR_LENGTH_SQR) {
            return;
        }
        this.updateRotation(movement);
        Vec3 next = this.position().add(movement);
        this.setPos(next);
        this.updateVisualEnd(visualEnd(next, movement));
    }

    private LivingEntity resolveTarget() {
        if (this.targetId == null || !(this.level() instanceof ServerLevel serverLevel)) {
            return null;
        }
        Entity entity = serverLevel.getEntity(this.targetId);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Eligibility is decided by the skill; the distance test compares squares, for example range
     * 64 against 4096.
     */
    private boolean isValidTarget(LivingEntity owner, LivingEntity target) {
        if (!HellSniperSkill.isEligibleTarget(owner, target)) {
            return false;
        }
        double range = Math.max(1.0D, this.getRange());
        return this.launchOrigin.distanceToSqr(targetCenter(target)) <= range * range;
    }

    /**
     * With delta length 5 and speed 2, the scale is 0.4 and the step length is 2; with length 1.5,
     * the scale is 1 and the step is 1.5. Under 1e-6 the result is zero.
     */
    private Vec3 movementToward(Vec3 targetPos) {
        Vec3 delta = targetPos.subtract(this.position());
        double length = delta.length();
        if (length < 1.0E-6D) {
            return Vec3.ZERO;
        }
        return delta.scale(Math.min(this.flightSpeed, length) / length);
    }

    private static Optional<Vec3> clipTarget(LivingEntity target, Vec3 from, Vec3 to) {
        AABB hitbox = target.getBoundingBox().inflate(TARGET_HITBOX_INFLATION);
        // A step that starts inside the widened box counts as a hit at its start point.
        if (hitbox.contains(from)) {
            return Optional.of(from);
        }
        return hitbox.clip(from, to);
    }

    private static boolean isTargetHitFirst(Vec3 from, Vec3 targetHit, BlockHitResult blockHit) {
        // A tolerance of 1e-7 breaks near-ties between the target and a block in favour of the
        // target.
        return blockHit.getType() == HitResult.Type.MISS
                || from.distanceToSqr(targetHit) <= from.distanceToSqr(blockHit.getLocation()) + 1.0E-7D;
    }

    private void impactTarget(LivingEntity caster, LivingEntity target, Vec3 position) {
        if (this.impacted) {
            return;
        }
        this.impacted = true;
        this.setPos(position);
        if (!this.visualOnly) {
            target.hurt(this.getDamageSource(), this.impactDamage);
            // The blast is centered on the target's middle rather than on the point where the beam
            // struck its box.
            this.explodeTerrain(caster, targetCenter(target));
        }
        this.discard();
    }

    private void impactBlock(LivingEntity caster, Vec3 position) {
        if (this.impacted) {
            return;
        }
        this.impacted = true;
        this.setPos(position);
        if (!this.visualOnly) {
            this.explodeTerrain(caster, position);
        }
        this.discard();
    }

    /**
     * The blast starts no fire and is attributed to the caster; blocks break only with terrain
     * destruction enabled, otherwise the interaction is NONE.
     */
    private void explodeTerrain(LivingEntity caster, Vec3 position) {
        if (this.impactExplosionPower <= 0.0F) {
            return;
        }
        this.level().explode(
                caster,
                null,
                TERRAIN_ONLY_EXPLOSION,
                position,
                this.impactExplosionPower,
                false,
                this.impactDestroysTerrain
                        ? Level.ExplosionInteraction.TNT
                        : Level.ExplosionInteraction.NONE
        );
    }

    private static Vec3 targetCenter(LivingEntity target) {
        // Y is taken at half the target's height, giving the aim point used for steering, the
        // range check and the blast.
        return new Vec3(target.getX(), target.getY(0.5D), target.getZ());
    }

    private static double sanitizeSpeed(double speed) {
        // NaN, infinite, or speeds at or below 0.01 fall back to 2.0, which keeps the lifetime
        // division and step sizes finite.
        return Double.isFinite(speed) && speed > 0.01D ? speed : 2.0D;
    }

    private static int calculateLifetime(double range, double speed) {
        return Math.max(
                MIN_LIFETIME_TICKS,
                (int) Math.ceil(Math.max(1.0D, range) / sanitizeSpeed(speed)) + LIFETIME_PADDING_TICKS
        );
    }

    private static Vec3 visualEnd(Vec3 position, Vec3 movement) {
        if (movement.lengthSqr() <= MIN_VECTOR_LENGTH_SQR) {
            return position;
        }
        return position.add(movement.normalize().scale(NEEDLE_VISUAL_LENGTH));
    }

    /**
     * Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length), both converted to
     * degrees; zero movement keeps the last facing.
     */
    private void updateRotation(Vec3 movement) {
        if (movement.lengthSqr() <= MIN_VECTOR_LENGTH_SQR) {
            return;
        }
        double horizontal = movement.horizontalDistance();
        this.setYRot((float) (Math.atan2(movement.x, movement.z) * 180.0D / Math.PI));
        this.setXRot((float) (Math.atan2(movement.y, horizontal) * 180.0D / Math.PI));
    }

    private void setInitialVisualEnd(Vec3 position) {
        this.setCollidePos((float) position.x, (float) position.y, (float) position.z);
        this.endPosX = position.x;
        this.endPosY = position.y;
        this.endPosZ = position.z;
        this.prevCollidePosX = position.x;
        this.prevCollidePosY = position.y;
        this.prevCollidePosZ = position.z;
    }

    private void updateVisualEnd(Vec3 position) {
        // The old end point moves to the previous slots before the new one is written, giving the
        // renderer two points to interpolate between.
        this.prevCollidePosX = this.getCollideX();
        this.prevCollidePosY = this.getCollideY();
        this.prevCollidePosZ = this.getCollideZ();
        this.setCollidePos((float) position.x, (float) position.y, (float) position.z);
        this.endPosX = position.x;
        this.endPosY = position.y;
        this.endPosZ = position.z;
    }

    /**
     * Entity hits are found by tick's own target clip, so this hook never reports a hit.
     */
    protected boolean hitEntity(Entity entity, EntityEvents.ProjectileHitResult result) {
        return false;
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        Vec3 movement = new Vec3(packet.getXa(), packet.getYa(), packet.getZa());
        this.setDeltaMovement(movement);
        this.setInitialVisualEnd(visualEnd(this.position(), movement));
    }

    /**
     * The owner's entity id travels as the packet's extra data, with 0 meaning no owner.
     */
    public Packet<ClientGamePacketListener> getAddEntityPacket(@NotNull ServerEntity serverEntity) {
        Entity owner = this.getOwner();
        return new ClientboundAddEntityPacket(
                this,
                serverEntity,
                owner == null ? 0 : owner.getId()
        );
    }

    public ResourceLocation[] getTextureLocation() {
        return null;
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.targetId != null) {
            tag.putUUID("HellSniperTarget", this.targetId);
        }
        tag.putBoolean("HellSniperImpacted", this.impacted);
        tag.putBoolean("HellSniperVisualOnly", this.visualOnly);
        tag.putFloat("HellSniperDamage", this.impactDamage);
        tag.putFloat("HellSniperExplosionPower", this.impactExplosionPower);
        tag.putBoolean("HellSniperDestroyTerrain", this.impactDestroysTerrain);
        tag.putDouble("HellSniperFlightSpeed", this.flightSpeed);
        tag.putDouble("HellSniperTravelledDistance", this.travelledDistance);
        tag.putDouble("HellSniperLaunchX", this.launchOrigin.x);
        tag.putDouble("HellSniperLaunchY", this.launchOrigin.y);
        tag.putDouble("HellSniperLaunchZ", this.launchOrigin.z);
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.targetId = tag.hasUUID("HellSniperTarget") ? tag.getUUID("HellSniperTarget") : null;
        this.impacted = tag.getBoolean("HellSniperImpacted");
        this.visualOnly = tag.getBoolean("HellSniperVisualOnly");
        this.impactDamage = tag.getFloat("HellSniperDamage");
        this.impactExplosionPower = tag.getFloat("HellSniperExplosionPower");
        this.impactDestroysTerrain = tag.getBoolean("HellSniperDestroyTerrain");
        if (tag.contains("HellSniperFlightSpeed")) {
            this.flightSpeed = sanitizeSpeed(tag.getDouble("HellSniperFlightSpeed"));
        }
        this.travelledDistance = Math.max(0.0D, tag.getDouble("HellSniperTravelledDistance"));
        this.launchOrigin = tag.contains("HellSniperLaunchX")
                ? new Vec3(
                tag.getDouble("HellSniperLaunchX"),
                tag.getDouble("HellSniperLaunchY"),
                tag.getDouble("HellSniperLaunchZ")
        )
                : this.position();
        this.setDamage(this.impactDamage);
    }
}
