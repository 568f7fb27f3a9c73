/*
 * Runs a charged area effect in two phases, each kept per owner in static maps. While charging, a
 * Charge is kept alive by repeated updates and announced to nearby clients every fourth held tick.
 * On release, a World grows a damaging contact radius, samples terrain heights ring by ring, and
 * then fades out. The level tick advances each world's age and radius, samples up to 385 points
 * per tick, streams new samples to nearby players and resynchronises them every 20 ticks. The
 * entity tick hurts living entities within horizontal reach whose box touches terrain patches near
 * the sampled surface, limited per target by SamaelDeathWorldDamage. Each charge and world carries
 * a random token that clients use to match later packets, including CANCEL.
 */
package com.galroro.ability.skill.samael;

import com.galroro.config.SamaelConfig;
import com.galroro.network.SamaelDeathWorldPayload;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "galroro", bus = EventBusSubscriber.Bus.GAME)
public final class SamaelDeathWorld {
    /**
     * Both maps are keyed by owner UUID, so an owner has at most one charge and one world, and a
     * new one replaces the old.
     */
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    private static final Map<UUID, World> WORLDS = new HashMap<>();
    /**
     * Sampling the whole heights array therefore takes ceil(SAMPLE_COUNT / 385) calls of
     * sampleTerrain.
     */
    private static final int TERRAIN_SAMPLES_PER_TICK = 385;

    private SamaelDeathWorld() {}

    private static final class Charge {
        final UUID token = UUID.randomUUID();
        final LivingEntity owner;
        /**
         * Game time of the last updateCharge call; the level tick drops the charge once more than
         * 4 ticks pass without an update.
         */
        long touched;

        Charge(LivingEntity owner) {
            this.owner = owner;
            touched = owner.level().getGameTime();
        }
    }

    /**
     * heights is indexed by sample index, with NaN meaning unsampled or no surface found. ground
     * keeps only the finite samples, in sampling order. viewers lists players who have already
     * received the full ground. contactTerrain caches terrain patches per block column for the
     * current tick only.
     */
    private static final class World {
        final UUID token = UUID.randomUUID();
        final LivingEntity owner;
        final ServerLevel level;
        final Vec3 origin;
        final double radius;
        final int duration;
        final int fade;
        final DamageSource source;
        final float damage;
        final SamaelDeathWorldDamage damageTiming = new SamaelDeathWorldDamage();
        final float[] heights = new float[SamaelDeathWorldGeometry.SAMPLE_COUNT];
        final List<SamaelDeathWorldGeometry.Sample> ground = new ArrayList<>();
        final Set<UUID> viewers = new HashSet<>();
        final Map<Long, List<SamaelLiquidTerrain.Patch>> contactTerrain = new HashMap<>();
        int age;
        int sampled;
        /**
         * Set each tick by the level tick, growing from min(radius, 1.4) toward radius.
         */
        double contactRadius;

        World(LivingEntity owner) {
            this.owner = owner;
            level = (ServerLevel) owner.level();
            origin = owner.position();
            // Config values are clamped: radius at least 1, duration and fade at least 1 tick, and
            // damage no larger than Float.MAX_VALUE so the cast stays finite.
            radius = Math.max(1.0, SamaelConfig.deathWorldRadius.get());
            contactRadius = Math.min(radius, 1.4);
            duration = Math.max(1, SamaelConfig.deathWorldDurationTicks.get());
            fade = Math.max(1, SamaelConfig.deathWorldFadeTicks.get());
            damage = (float) Math.min(Float.MAX_VALUE,
                    SamaelConfig.deathWorldDamage.get());
            source = level.damageSources().indirectMagic(null, owner);
            // Marking every entry NaN makes inner-ring lookups fall back to the origin height
            // until that ring is measured.
            Arrays.fill(heights, Float.NaN);
        }

        /**
         * Builds a RELEASED packet with the current age and the count of processed indices, plus
         * whatever sample list the caller passes: the full ground, only new samples, or none.
         */
        SamaelDeathWorldPayload packet(List<SamaelDeathWorldGeometry.Sample> samples) {
            return new SamaelDeathWorldPayload(token, owner.getUUID(), SamaelDeathWorldPayload.RELEASED,
                    origin, radius, age, duration, fade, sampled, samples);
        }
    }

    public static void beginCharge(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel)) return;
        // Cancelling first sends CANCEL for any older charge token before the new token is
        // announced.
        cancelCharge(owner);
        CHARGES.put(owner.getUUID(), new Charge(owner));
        updateCharge(owner, 0);
    }

    public static void updateCharge(LivingEntity owner, int heldTicks) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        // computeIfAbsent lets an update recreate a charge that the tick loop expired, under a
        // fresh token.
        Charge charge = CHARGES.computeIfAbsent(owner.getUUID(), ignored -> new Charge(owner));
        charge.touched = level.getGameTime();
        // touched is refreshed on every call, but packets go out only on held ticks 0, 4, 8 and so
        // on.
        if (heldTicks % 4 != 0) return;
        sendNearby(level, owner.position(), 64.0,
                new SamaelDeathWorldPayload(charge.token, owner.getUUID(),
                        SamaelDeathWorldPayload.CHARGING, owner.position(), 7.0, Math.max(0, heldTicks),
                        Math.max(1, SamaelConfig.deathWorldChargeTicks.get()), 10, 0, List.of()));
    }

    public static void cancelCharge(LivingEntity owner) {
        Charge charge = CHARGES.remove(owner.getUUID());
        if (charge != null && charge.owner.level() instanceof ServerLevel level)
            sendNearby(level, charge.owner.position(), 80.0,
                    cancelPacket(charge.token, owner.getUUID()));
    }

    /**
     * Ignored on the client or for a dead owner. Otherwise it ends the charge, stops any previous
     * world (notifying that world's viewers), samples the first batch at once and sends the full
     * ground to every player in range.
     */
    public static void release(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level) || !owner.isAlive()) return;
        cancelCharge(owner);
        World previous = WORLDS.remove(owner.getUUID());
        if (previous != null) stop(previous);
        World world = new World(owner);
        WORLDS.put(owner.getUUID(), world);
        sampleTerrain(world);
        synchronize(world, true);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        for (var iterator = CHARGES.values().iterator(); iterator.hasNext();) {
            var charge = iterator.next();
            if (charge.owner.level() != level) continue;
            // A charge also lapses if its owner is dead or removed; players within 80 blocks
            // receive CANCEL.
            if ((!charge.owner.isAlive() || charge.owner.isRemoved()) || level.getGameTime()
                    - charge.touched > 4) {
                sendNearby(level, charge.owner.position(), 80.0,
                        cancelPacket(charge.token, charge.owner.getUUID()));
                iterator.remove();
            }
        }
        for (var iterator = WORLDS.values().iterator(); iterator.hasNext();) {
            var world = iterator.next();
            if (world.level != level) continue;
            world.age++;
            // progress reaches 1 once age - 1 ≥ duration × 0.78 / 1.18, about 66% of duration.
            // With duration 100, age 67 gives 0.998 and age 68 clamps to 1. The p(2 - p) curve
            // eases out: with radius 10 and p = 0.5, the radius is 1.4 + 8.6 × 0.75 = 7.85.
            double progress = Math.clamp(Math.max(0, world.age - 1)
                    / Math.max(1.0, world.duration * 0.78) * 1.18, 0.0, 1.0);
            double start = Math.min(world.radius, 1.4);
            world.contactRadius = start + (world.radius - start)
                    * progress * (2.0 - progress);
            // Clearing the cache every tick makes contact checks read the columns afresh each
            // tick.
            world.contactTerrain.clear();
            // A world lasts duration + fade ticks. Terrain is sampled only while age ≤ duration,
            // and damage only while age < duration.
            if (world.age > world.duration + world.fade) {
                stop(world);
                iterator.remove();
                continue;
            }
            if (world.age <= world.duration) {
                int previousSampled = world.sampled;
                var added = sampleTerrain(world);
                // A packet is broadcast whenever indices were processed this tick, even if all of
                // them were NaN and the sample list is empty.
                if (world.sampled != previousSampled) broadcast(world, world.packet(added));
            }
            // Every 20 ticks all in-range players get the current state, with the full ground only
            // for those new to viewers.
            if (world.age % 20 == 0) synchronize(world, false);
        }
    }

    /**
     * Processes up to 385 indices starting at world.sampled and stores every height, but returns
     * only the finite ones.
     */
    private static List<SamaelDeathWorldGeometry.Sample> sampleTerrain(World world) {
        List<SamaelDeathWorldGeometry.Sample> added = new ArrayList<>(TERRAIN_SAMPLES_PER_TICK);
        for (int count = 0;
                count < TERRAIN_SAMPLES_PER_TICK && world.sampled < world.heights.length;
                count++) {
            int index = world.sampled++;
            Vec3 point = SamaelDeathWorldGeometry.samplePosition(world.origin, world.radius, index);
            double reference = world.origin.y;
            if (index > 0) {
                // Each ring holds 192 sectors; use the matching sample one ring inward as reference.
                int ring = (index - 1) / SamaelDeathWorldGeometry.SECTORS + 1;
                int sector = (index - 1) % SamaelDeathWorldGeometry.SECTORS;
                float inner = world.heights[SamaelDeathWorldGeometry.index(ring - 1, sector)];
                // An inner height that is NaN (unloaded chunk or no surface found) leaves the
                // origin's Y as the reference height.
                if (Float.isFinite(inner)) reference = inner;
            }
            // Index 0 is the centre and takes the origin's Y without a ray cast.
            float height = index == 0 ? (float) world.origin.y
                    : surface(world, point.x, point.z, reference);
            world.heights[index] = height;
            if (Float.isFinite(height)) {
                var sample = new SamaelDeathWorldGeometry.Sample(index, height);
                world.ground.add(sample);
                added.add(sample);
            }
        }
        return added;
    }

    /**
     * Casts straight down from 1.25 above the reference to 32 below it, kept within build height.
     * It returns the hit Y only for an upward face struck from outside, with fluids counting as
     * hits. Example: reference 64 casts from 65.25 down to 32.
     */
    private static float surface(World world, double x, double z, double referenceY) {
        var chunk = BlockPos.containing(x, world.origin.y, z);
        // Checking hasChunk first means an unloaded column yields NaN and no chunk is loaded.
        if (!world.level.hasChunk(chunk.getX() >> 4, chunk.getZ() >> 4)) return Float.NaN;
        double top = Math.min(world.level.getMaxBuildHeight() - 0.01, referenceY + 1.25);
        double bottom = Math.max(world.level.getMinBuildHeight(), referenceY - 32.0);
        if (top <= bottom) return Float.NaN;
        var hit = world.level.clip(new ClipContext(new Vec3(x, top, z), new Vec3(x, bottom, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, world.owner));
        return hit.getType() == HitResult.Type.BLOCK && !hit.isInside()
                && hit.getDirection() == Direction.UP
                ? (float) hit.getLocation().y : Float.NaN;
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity target) || target.level().isClientSide()
                || !target.isAlive())
            return;
        for (World world : WORLDS.values()) {
            // Skips worlds in other levels, worlds past their active duration, the owner itself,
            // and worlds with non-positive damage.
            if (world.level != target.level() || world.age >= world.duration
                    || target.getUUID().equals(world.owner.getUUID()) || world.damage <= 0.0f)
                continue;
            long now = world.level.getGameTime();
            // This cheap timing check runs before the distance and terrain work, so terrain is
            // examined only for targets that are off cooldown.
            if (!world.damageTiming.ready(target.getUUID(), now)) continue;
            double dx = target.getX() - world.origin.x;
            double dz = target.getZ() - world.origin.z;
            // Only horizontal distance counts, and reach is extended by the target's width.
            double maximum = world.contactRadius + target.getBbWidth();
            // tryHit records the next allowed tick only when the target touches terrain, so a
            // target not in contact can be hit as soon as it touches.
            if (dx * dx + dz * dz > maximum * maximum
                    || !world.damageTiming.tryHit(target.getUUID(), now,
                            touchesGround(world, target)))
                continue;
            target.hurt(world.source, world.damage);
            // Stops once the target dies, so overlapping worlds do not keep hurting it in the same
            // tick.
            if (!target.isAlive()) return;
        }
    }

    private static boolean touchesGround(World world, LivingEntity target) {
        var box = target.getBoundingBox();
        // Visits every block column under the box footprint.
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                // x goes in the high 32 bits and z in the low 32; the mask stops a negative z from
                // overwriting x. Example: x = 1, z = -1 gives 0x00000001FFFFFFFF.
                long key = ((long) x << 32) | (z & 0xffffffffL);
                List<SamaelLiquidTerrain.Patch> patches = world.contactTerrain.get(key);
                if (patches == null) {
                    double reference = SamaelDeathWorldGeometry.referenceHeight(world.origin,
                            world.radius, world.heights, x + 0.5, z + 0.5);
                    // Columns without a finite reference height are not cached, so they are tried
                    // again on the next call.
                    if (!Double.isFinite(reference)) continue;
                    patches = SamaelLiquidTerrain.sample(world.level, x, z, reference);
                    world.contactTerrain.put(key, patches);
                }
                for (var patch : patches)
                    if (SamaelDeathWorldGeometry.touchesPatch(world.origin, world.radius,
                            world.duration, Math.max(0, world.age - 1), patch, box))
                        return true;
            }
        }
        return false;
    }

    private static void synchronize(World world, boolean all) {
        Set<UUID> nearby = new HashSet<>();
        for (ServerPlayer player : world.level.players())
            if (player.position().distanceToSqr(world.origin) <= Math.pow(world.radius + 96.0, 2))
                nearby.add(player.getUUID());
        // Players who left range are dropped from viewers, so they get the full ground again when
        // they come back.
        world.viewers.retainAll(nearby);
        for (ServerPlayer player : world.level.players()) {
            if (player.position().distanceToSqr(world.origin) > Math.pow(world.radius + 96.0, 2))
                continue;
            boolean fresh = world.viewers.add(player.getUUID());
            NetworkManager.sendToPlayer(player,
                    world.packet(all || fresh ? List.copyOf(world.ground) : List.of()));
        }
    }

    private static void broadcast(World world, SamaelDeathWorldPayload payload) {
        for (ServerPlayer player : world.level.players()) {
            if (player.position().distanceToSqr(world.origin) > Math.pow(world.radius + 96.0, 2))
                continue;
            // A player new to viewers gets the full ground instead of the delta, which alone would
            // miss earlier samples.
            if (world.viewers.add(player.getUUID()))
                NetworkManager.sendToPlayer(player, world.packet(List.copyOf(world.ground)));
            else
                NetworkManager.sendToPlayer(player, payload);
        }
    }

    /**
     * A CANCEL packet carries only the token and owner that matter; its other fields are fixed
     * values.
     */
    private static SamaelDeathWorldPayload cancelPacket(UUID token, UUID owner) {
        return new SamaelDeathWorldPayload(token, owner, SamaelDeathWorldPayload.CANCEL, Vec3.ZERO,
                1.0, 0, 1, 1, 0, List.of());
    }

    /**
     * Only players still in the world's level and listed as viewers receive CANCEL.
     */
    private static void stop(World world) {
        for (ServerPlayer player : world.level.players())
            if (world.viewers.contains(player.getUUID()))
                NetworkManager.sendToPlayer(player,
                        cancelPacket(world.token, world.owner.getUUID()));
    }

    private static void sendNearby(ServerLevel level, Vec3 origin, double radius,
            SamaelDeathWorldPayload payload) {
        for (ServerPlayer player : level.players())
            if (player.position().distanceToSqr(origin) <= radius * radius)
                NetworkManager.sendToPlayer(player, payload);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Also removes the player from every world's viewers, so they receive the full ground
        // again when next in range.
        cancelCharge(event.getEntity());
        for (World world : WORLDS.values())
            world.viewers.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        cancelCharge(event.getEntity());
        for (World world : WORLDS.values())
            world.viewers.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Both maps are cleared without sending any packets.
        CHARGES.clear();
        WORLDS.clear();
    }
}
