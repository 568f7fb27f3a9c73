/*
 * While the local player is under takeover, replaces keyboard movement and mouse look with
 * automated control that turns the player toward a target entity and steers toward it. Movement
 * events are handled twice: at highest priority to wipe input, then at lowest priority to write
 * impulses, jump, sneak and sprint. In that second pass the navigator's command wins when it
 * reports itself handled; otherwise a local obstacle-avoidance search picks a direction. Render
 * frames separately ease the shoulder camera toward the target. One shared avoidance state carries
 * detour decisions between ticks and is reset when takeover ends, when the navigator takes over,
 * on logout and on player clone.
 */
package com.galroro.client;

import com.galroro.ability.skill.ciel.CielEmergencyController;
import com.galroro.ability.skill.yogsothoth.YogTimeStopManager;
import com.galroro.client.ciel.CielTakeoverNavigator;
import com.galroro.compat.shouldersurfing.CielShoulderSurfingBridge;
import com.galroro.config.CielConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

@EventBusSubscriber(modid = "galroro", value = Dist.CLIENT)
public final class CielTakeoverInputHandler {
    /**
     * Upper bound on sweep segments per probe; the configured sample count is clamped to 1..12.
     */
    private static final int MAX_PROBE_SAMPLES = 12;
    /**
     * Squared or plain lengths below this are treated as zero, so no direction is normalised from
     * a near-zero offset.
     */
    private static final double DIRECTION_EPSILON = 1.0E-8D;
    /**
     * Tolerance for comparing clearance and step or jump heights against zero.
     */
    private static final double ROUTE_EPSILON = 1.0E-4D;
    /**
     * Single mutable record of the current detour, side preference, cooldowns and stuck-check
     * anchor, tied to one target id at a time.
     */
    private static final AvoidanceState AVOIDANCE = new AvoidanceState();

    private CielTakeoverInputHandler() {
    }

    /**
     * Highest priority so later listeners see zeroed input; outside takeover this is where
     * avoidance and navigator state are reset every tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeMovementInput(MovementInputUpdateEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(event.getEntity() instanceof LocalPlayer player) || player != minecraft.player) {
            return;
        }
        if (!CielEmergencyController.isClientTakeover(player)) {
            resetAvoidance();
            CielTakeoverNavigator.reset();
            return;
        }
        clearMovementInput(event.getInput());
        player.setShiftKeyDown(false);
        player.setSprinting(false);
    }

    /**
     * Lowest priority so the automated input written here overrides whatever other listeners wrote
     * after the first pass.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterMovementInput(MovementInputUpdateEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(event.getEntity() instanceof LocalPlayer player)
                || player != minecraft.player
                || !CielEmergencyController.isClientTakeover(player)) {
            return;
        }

        Input input = event.getInput();
        // Cleared again because listeners between the two priorities may have written movement.
        clearMovementInput(input);
        LivingEntity target = getTakeoverTarget(minecraft, CielEmergencyController.getClientTargetId(player));
        // The controller's advance flag counts only when a valid target exists.
        boolean serverAdvancing = CielEmergencyController.shouldClientAdvance(player) && target != null;
        if (target != null) {
            // Aim uses the current yaw as fallback, so a target straight above or below keeps the
            // player's heading.
            smoothPlayerAim(player, calculateAim(player.getEyePosition(), target.getEyePosition(), player.getYRot()));
        }

        CielTakeoverNavigator.NavigationCommand navigation = CielTakeoverNavigator.tick(player, target, serverAdvancing);
        MovementDecision movement = null;
        boolean advancing = false;
        // A handled navigation command supplies direction, jump, sneak and sprint permission, and
        // local avoidance is dropped so its state cannot leak into a later fallback.
        if (navigation.handled()) {
            resetAvoidance();
            advancing = navigation.moving();
            if (advancing) {
                movement = new MovementDecision(navigation.direction(), navigation.jumping());
            }
        } else if (serverAdvancing) {
            advancing = true;
            movement = chooseMovement(player, target);
        } else {
            resetAvoidance();
        }
        if (advancing && movement != null) {
            applyWorldDirectionInput(player, movement.direction(), input);
        }
        // Without navigator control, jumping is decided by auto-jump and only while advancing.
        input.jumping = navigation.handled()
                ? navigation.jumping()
                : advancing && shouldAutoJump(player, target, movement);
        input.shiftKeyDown = navigation.handled() && navigation.sneaking();
        player.setShiftKeyDown(input.shiftKeyDown);
        // Sprinting needs all four: advancing, not sneaking, the navigator's permission and the
        // controller's sprint flag.
        player.setSprinting(advancing
                && !input.shiftKeyDown
                && navigation.allowSprinting()
                && CielEmergencyController.shouldClientSprint(player));
    }

    /**
     * Per-frame camera easing that uses interpolated eye positions; the turn rate is per tick,
     * scaled by real frame time clamped to 0..2 ticks, so with 10 degrees per tick a half-tick
     * frame turns at most 5 degrees and a long stall at most 20.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforeRenderFrame(RenderFrameEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || !CielEmergencyController.isClientTakeover(player)) {
            resetAvoidance();
            // The navigator is reset here only when there is no player at all.
            if (player == null) {
                CielTakeoverNavigator.reset(false);
            }
            return;
        }
        // While paused, aim is frozen and avoidance state is kept.
        if (minecraft.isPaused()) {
            return;
        }

        LivingEntity target = getTakeoverTarget(minecraft, CielEmergencyController.getClientTargetId(player));
        if (target == null) {
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        Aim aim = calculateAim(
                player.getEyePosition(partialTick),
                target.getEyePosition(partialTick),
                player.getYRot());
        CielConfig.CielSettings config = CielConfig.settings();
        float frameDeltaTicks = Mth.clamp(event.getPartialTick().getRealtimeDeltaTicks(), 0.0F, 2.0F);
        CielShoulderSurfingBridge.smoothCameraAim(
                aim.yaw(),
                aim.pitch(),
                positive(config.takeoverAimYawDegreesPerTick) * frameDeltaTicks,
                positive(config.takeoverAimPitchDegreesPerTick) * frameDeltaTicks);
    }

    /**
     * Cancels attack, use and pick triggers and suppresses the hand swing for them.
     */
    @SubscribeEvent
    public static void onInteractionInput(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && CielEmergencyController.isClientTakeover(player)) {
            // Player attack/use/pick input is suppressed while under takeover control.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTurn(CalculatePlayerTurnEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && CielEmergencyController.isClientTakeover(player)) {
            // Mouse movement no longer owns the puppet yaw; this sensitivity makes the
            // vanilla turn scale exactly zero.
            event.setMouseSensitivity(-1.0D / 3.0D);
            event.setCinematicCameraEnabled(false);
        }
    }

    /**
     * Clears avoidance, navigator and time-stop client state so nothing carries into the next
     * session.
     */
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        resetAvoidance();
        CielTakeoverNavigator.reset(false);
        YogTimeStopManager.setClientState(false, null);
    }

    /**
     * Same clearing on player clone, since the new player object must not inherit the old detour
     * or time-stop state.
     */
    @SubscribeEvent
    public static void onClientPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        resetAvoidance();
        CielTakeoverNavigator.reset(false);
        YogTimeStopManager.setClientState(false, null);
    }

    /**
     * Returns null unless a level is loaded, the id is non-negative and the entity is a living,
     * alive entity with finite position and box; callers treat null as having no target.
     */
    private static LivingEntity getTakeoverTarget(Minecraft minecraft, int targetId) {
        if (minecraft.level == null || targetId < 0) {
            return null;
        }
        Entity entity = minecraft.level.getEntity(targetId);
        if (entity instanceof LivingEntity living
                && living.isAlive()
                && hasFiniteEntityState(living)) {
            return living;
        }
        return null;
    }

    /**
     * Rejects non-finite coordinates and inverted bounding boxes, and treats any runtime exception
     * while reading them as invalid, so aim and probe math never receive such values.
     */
    private static boolean hasFiniteEntityState(net.minecraft.world.entity.Entity entity) {
        try {
            if (!Double.isFinite(entity.getX()) || !Double.isFinite(entity.getY()) || !Double.isFinite(entity.getZ())) {
                return false;
            }
            net.minecraft.world.phys.AABB box = entity.getBoundingBox();
            return Double.isFinite(box.minX)
                    && Double.isFinite(box.minY)
                    && Double.isFinite(box.minZ)
                    && Double.isFinite(box.maxX)
                    && Double.isFinite(box.maxY)
                    && Double.isFinite(box.maxZ)
                    && box.minX <= box.maxX
                    && box.minY <= box.maxY
                    && box.minZ <= box.maxZ;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Jump and sneak are cleared along with the direction flags and impulses.
     */
    private static void clearMovementInput(Input input) {
        input.leftImpulse = 0.0F;
        input.forwardImpulse = 0.0F;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /**
     * Converts a world-space horizontal direction into player-relative strafe and forward impulses
     * for the current yaw; at yaw 0 (facing +Z) direction (0,0,1) gives forward 1, and at yaw 90
     * direction (-1,0,0) also gives forward 1.
     */
    private static void applyWorldDirectionInput(LocalPlayer player, Vec3 direction, Input input) {
        double horizontalDistance = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        // A zero or vertical direction leaves the input cleared.
        if (horizontalDistance < 1.0E-6D) {
            return;
        }

        double worldX = direction.x / horizontalDistance;
        double worldZ = direction.z / horizontalDistance;
        float yawRadians = player.getYRot() * ((float) Math.PI / 180.0F);
        float sin = Mth.sin(yawRadians);
        float cos = Mth.cos(yawRadians);
        input.leftImpulse = (float) (worldX * cos + worldZ * sin);
        input.forwardImpulse = (float) (-worldX * sin + worldZ * cos);
        // A 0.01 dead zone keeps tiny rounding values from setting the key flags.
        input.left = input.leftImpulse > 0.01F;
        input.right = input.leftImpulse < -0.01F;
        input.up = input.forwardImpulse > 0.01F;
        input.down = input.forwardImpulse < -0.01F;
    }

    /**
     * Turns at most the configured degrees per tick; approachDegrees wraps yaw the short way
     * round, and head yaw is kept equal to body yaw.
     */
    private static void smoothPlayerAim(LocalPlayer player, Aim aim) {
        CielConfig.CielSettings config = CielConfig.settings();
        float yaw = Mth.approachDegrees(
                player.getYRot(),
                aim.yaw(),
                positive(config.takeoverAimYawDegreesPerTick));
        float pitch = Mth.approach(
                player.getXRot(),
                aim.pitch(),
                positive(config.takeoverAimPitchDegreesPerTick));
        player.setYRot(yaw);
        player.setXRot(pitch);
        player.setYHeadRot(yaw);
    }

    /**
     * Yaw follows the convention where 0 faces +Z: offset (0,0,1) gives atan2 90 minus 90, so yaw
     * 0. Pitch is negated, so a target straight above gives -90 (looking up) with the fallback
     * yaw, and identical points give the fallback yaw and pitch 0.
     */
    private static Aim calculateAim(Vec3 viewerEye, Vec3 targetEye, float fallbackYaw) {
        Vec3 offset = targetEye.subtract(viewerEye);
        double horizontalDistance = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
        if (horizontalDistance < DIRECTION_EPSILON && Math.abs(offset.y) < DIRECTION_EPSILON) {
            return new Aim(fallbackYaw, 0.0F);
        }
        float yaw = horizontalDistance < DIRECTION_EPSILON
                ? fallbackYaw
                : (float) (Math.toDegrees(Math.atan2(offset.z, offset.x)) - 90.0D);
        float pitch = (float) -Math.toDegrees(Math.atan2(offset.y, horizontalDistance));
        return new Aim(yaw, Mth.clamp(pitch, -90.0F, 90.0F));
    }

    /**
     * Negative configured rates become zero, which stops rotation instead of reversing it.
     */
    private static float positive(double value) {
        return (float) Math.max(0.0D, value);
    }

    /**
     * In water with the target's eyes higher, jump is held to swim upward; otherwise only a
     * planned jump fires, and only from the ground.
     */
    private static boolean shouldAutoJump(LocalPlayer player, LivingEntity target, MovementDecision movement) {
        if (target == null) {
            return false;
        }
        if (player.isInWater() && target.getEyeY() > player.getEyeY()) {
            return true;
        }
        return movement != null && movement.jump() && player.onGround();
    }

    /**
     * Returns a horizontal direction and jump flag. Order matters: trivial cases first, then
     * per-target state setup, the stuck check, reuse of a cached route during cooldown, the direct
     * lane, a held detour, and finally scoring six fanned candidates.
     */
    private static MovementDecision chooseMovement(LocalPlayer player, LivingEntity target) {
        Vec3 direct = horizontalDirection(player.position(), target.position());
        // Standing on the target's column yields no movement.
        if (direct.lengthSqr() < DIRECTION_EPSILON) {
            resetAvoidance();
            return new MovementDecision(Vec3.ZERO, false);
        }

        CielConfig.CielSettings config = CielConfig.settings();
        if (!config.takeoverObstacleAvoidance) {
            resetAvoidance();
            return new MovementDecision(direct, false);
        }

        if (AVOIDANCE.targetId != target.getId()) {
            // Deterministic starting side derived from both entity ids.
            int initialSide = ((player.getId() ^ target.getId()) & 1) == 0 ? 1 : -1;
            // The side is derived from the parity of the XOR of both ids; ids 4 and 7 give 3, odd,
            // so side -1.
            AVOIDANCE.startTarget(target.getId(), initialSide, player.position());
        }

        // Also decrements cooldown and hold; a true result means the detour made too little
        // progress and the preferred side was already flipped.
        boolean forcedRepath = AVOIDANCE.tick(player, config);

        double horizontalDistance = Math.sqrt(player.distanceToSqr(target.getX(), player.getY(), target.getZ()));
        double lookAhead = Mth.clamp(config.takeoverAvoidanceLookAhead, 0.5D, 8.0D);
        // Probe length is the distance left beyond the melee stop, kept within 0.5..lookAhead:
        // target 5 away, stop 2, lookAhead 3 gives 3, while target 2.2 away gives 0.5.
        double remaining = horizontalDistance - Math.max(0.0D, config.takeoverMeleeStopDistance);
        double probeDistance = Math.min(lookAhead, Math.max(0.5D, remaining));
        int repathTicks = Mth.clamp(config.takeoverAvoidanceRepathTicks, 1, 40);
        // An expired hold forces a fresh search this tick even during cooldown.
        if (AVOIDANCE.detouring && AVOIDANCE.holdTicks <= 0) {
            AVOIDANCE.repathCooldown = 0;
        }

        // During cooldown the cached route is kept if a short lane of at most 0.8 blocks stays
        // clear; a jump already in the air is continued without probing.
        if (!forcedRepath && AVOIDANCE.repathCooldown > 0) {
            Vec3 current = AVOIDANCE.detouring ? AVOIDANCE.direction : direct;
            if (AVOIDANCE.jump && !player.onGround()) {
                return new MovementDecision(current, true);
            }
            RouteOption immediate = assessDirection(player, current, Math.min(0.8D, probeDistance), 0.0D, config);
            if (immediate.fullyClear()) {
                AVOIDANCE.jump = immediate.jump();
                return new MovementDecision(current, immediate.jump());
            }
            // The cached route is blocked; fall through to a fresh route search.
            AVOIDANCE.repathCooldown = 0;
        }

        // The direct lane is probed over the full probe distance.
        RouteOption directOption = assessDirection(player, direct, probeDistance, 0.0D, config);
        if (directOption.fullyClear()) {
            if (AVOIDANCE.detouring && AVOIDANCE.holdTicks > 0) {
                // While a detour is held, keep following it as long as its lane stays clear.
                RouteOption held = assessDirection(player, AVOIDANCE.direction, Math.min(1.25D, probeDistance), 0.0D, config);
                if (held.fullyClear()) {
                    AVOIDANCE.repathCooldown = repathTicks;
                    AVOIDANCE.jump = held.jump();
                    return new MovementDecision(AVOIDANCE.direction, held.jump());
                }
            }
            // Going direct clears any detour and restarts the cooldown and progress anchor.
            AVOIDANCE.useDirect(directOption.jump(), repathTicks, player.position());
            return new MovementDecision(direct, directOption.jump());
        }

        // Angles are clamped so that narrow <= wide <= escape; configured narrow 30 and wide 20
        // give wide 30.
        double narrow = Mth.clamp(Math.abs(config.takeoverAvoidanceNarrowAngleDegrees), 5.0D, 85.0D);
        double wide = Mth.clamp(Math.max(narrow, Math.abs(config.takeoverAvoidanceWideAngleDegrees)), narrow, 95.0D);
        double escape = Mth.clamp(
                Math.max(wide, Math.abs(config.takeoverAvoidanceEscapeAngleDegrees)),
                wide,
                135.0D);
        int preferredSide = AVOIDANCE.preferredSide;
        // Preferred-side angles come first, and the strict comparison below lets them win ties.
        double[] angles = {
                preferredSide * narrow,
                preferredSide * wide,
                preferredSide * escape,
                -preferredSide * narrow,
                -preferredSide * wide,
                -preferredSide * escape
        };

        RouteOption best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (double angle : angles) {
            int candidateSide = angle >= 0.0D ? 1 : -1;
            // After a forced repath, only the newly preferred side is explored.
            if (forcedRepath && candidateSide != preferredSide) {
                continue;
            }
            Vec3 candidate = rotateHorizontal(direct, angle);
            RouteOption option = assessDirection(player, candidate, probeDistance, angle, config);
            double score = scoreRoute(option, direct, probeDistance, preferredSide);
            if (score > bestScore) {
                best = option;
                bestScore = score;
            }
        }

        // When even the best candidate is blocked within 0.1 blocks, the player stands still and
        // state is left untouched.
        if (best != null && !best.fullyClear() && best.clearDistance() < 0.1D) {
            return new MovementDecision(Vec3.ZERO, false);
        }

        // When no candidate was kept, the escape angle on the preferred side is used, marked
        // blocked and tight.
        if (best == null) {
            double fallbackAngle = preferredSide * escape;
            best = new RouteOption(rotateHorizontal(direct, fallbackAngle), false, 0.0D, false, fallbackAngle, true);
        }
        int selectedSide = best.angleDegrees() >= 0.0D ? 1 : -1;
        int configuredHold = Mth.clamp(config.takeoverAvoidanceHoldTicks, 0, 80);
        // Fully clear detours get the configured hold; partial ones get at most max(2,
        // repathTicks), never above the configured hold.
        int holdTicks = best.fullyClear()
                ? configuredHold
                // Partially blocked detours are held only briefly.
                : Math.min(configuredHold, Math.max(2, repathTicks));
        AVOIDANCE.useDetour(
                best.direction(),
                best.jump(),
                selectedSide,
                holdTicks,
                repathTicks,
                player.position());
        return new MovementDecision(best.direction(), best.jump());
    }

    /**
     * A lane blocked only by blocks is retried lifted by step height (clear means walk) and then,
     * if on the ground and the jump height is higher, by jump height (clear means jump); a raised
     * clear lane reports the full distance as clear.
     */
    private static RouteOption assessDirection(
            LocalPlayer player,
            Vec3 direction,
            double distance,
            double angleDegrees,
            CielConfig.CielSettings config) {
        RouteProbe probe = probeDirection(player, direction, distance, config);
        if (probe.fullyClear()) {
            return new RouteOption(direction, false, distance, true, angleDegrees, probe.tight());
        }

        if (probe.blockObstacle() && !probe.entityObstacle()) {
            double stepHeight = Math.max(0.0D, player.maxUpStep());
            if (stepHeight > ROUTE_EPSILON && routeClearAtHeight(player, direction, distance, stepHeight, config)) {
                return new RouteOption(direction, false, distance, true, angleDegrees, probe.tight());
            }

            double jumpHeight = Mth.clamp(config.takeoverMaximumAutoJumpHeight, 0.0D, 2.0D);
            if (player.onGround()
                    && jumpHeight > stepHeight + ROUTE_EPSILON
                    && routeClearAtHeight(player, direction, distance, jumpHeight, config)) {
                return new RouteOption(direction, true, distance, true, angleDegrees, probe.tight());
            }
        }

        return new RouteOption(direction, false, probe.clearDistance(), false, angleDegrees, probe.tight());
    }

    /**
     * Sweeps the player box along the direction in equal segments, each box spanning the previous
     * point to the next. A segment first tries the box widened by the clearance; if only the exact
     * box fits, the route is marked tight. At the first segment where even the exact box collides,
     * it returns the distance cleared so far and whether blocks and/or entities caused it:
     * distance 3 in 6 samples blocked at the fourth segment gives 1.5.
     */
    private static RouteProbe probeDirection(
            LocalPlayer player,
            Vec3 direction,
            double distance,
            CielConfig.CielSettings config) {
        int samples = probeSamples(config);
        double clearance = Mth.clamp(config.takeoverAvoidanceClearance, 0.0D, 0.75D);
        AABB base = player.getBoundingBox();
        double previous = 0.0D;
        boolean tight = false;
        for (int sample = 1; sample <= samples; sample++) {
            double next = distance * sample / samples;
            Vec3 startOffset = direction.scale(previous);
            Vec3 segmentOffset = direction.scale(next - previous);
            AABB exact = base.move(startOffset).expandTowards(segmentOffset);
            // Clearance widens only X and Z, so it never demands extra headroom.
            AABB preferred = clearance > ROUTE_EPSILON ? exact.inflate(clearance, 0.0D, clearance) : exact;

            if (player.level().getWorldBorder().isWithinBounds(preferred)
                    && player.level().noCollision(player, preferred)) {
                previous = next;
                continue;
            }

            if (clearance > ROUTE_EPSILON
                    && player.level().getWorldBorder().isWithinBounds(exact)
                    && player.level().noCollision(player, exact)) {
                tight = true;
                previous = next;
                continue;
            }

            boolean blockObstacle = !player.level().noBlockCollision(player, exact);
            boolean entityObstacle = !player.level().getEntityCollisions(player, exact).isEmpty();
            return new RouteProbe(previous, false, blockObstacle, entityObstacle, tight);
        }
        return new RouteProbe(distance, true, false, false, tight);
    }

    /**
     * Same segmented sweep with the box lifted by the given height and no clearance; any border
     * breach or collision fails the lane.
     */
    private static boolean routeClearAtHeight(
            LocalPlayer player,
            Vec3 direction,
            double distance,
            double height,
            CielConfig.CielSettings config) {
        int samples = probeSamples(config);
        AABB base = player.getBoundingBox().move(0.0D, height, 0.0D);
        double previous = 0.0D;
        for (int sample = 1; sample <= samples; sample++) {
            double next = distance * sample / samples;
            AABB segment = base.move(direction.scale(previous)).expandTowards(direction.scale(next - previous));
            if (!player.level().getWorldBorder().isWithinBounds(segment)
                    || !player.level().noCollision(player, segment)) {
                return false;
            }
            previous = next;
        }
        return true;
    }

    private static int probeSamples(CielConfig.CielSettings config) {
        return Mth.clamp(config.takeoverAvoidanceProbeSamples, 1, MAX_PROBE_SAMPLES);
    }

    /**
     * Clear distance and the fully-clear bonus dominate; alignment, side and penalties break near
     * ties. With probe 3, a fully clear 30 degree preferred option scores about
     * 12+18+1.95+0.35-0.06 = 32.2, while a fully clear 135 degree option on the other side scores
     * about 12+18-1.59-0.27 = 28.1.
     */
    private static double scoreRoute(RouteOption option, Vec3 direct, double probeDistance, int preferredSide) {
        double score = option.clearDistance() * 4.0D;
        if (option.fullyClear()) {
            score += probeDistance * 6.0D;
        }
        score += direct.dot(option.direction()) * probeDistance * 0.75D;

        int side = option.angleDegrees() >= 0.0D ? 1 : -1;
        if (side == preferredSide) {
            score += 0.35D;
        }
        score -= Math.abs(option.angleDegrees()) * 0.002D;
        if (option.tight()) {
            score -= 0.2D;
        }
        if (option.jump()) {
            score -= 0.1D;
        }
        return score;
    }

    /**
     * Returns a unit vector in the XZ plane, or the zero vector when the points share a column.
     */
    private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
        double x = to.x - from.x;
        double z = to.z - from.z;
        double length = Math.sqrt(x * x + z * z);
        return length < DIRECTION_EPSILON ? Vec3.ZERO : new Vec3(x / length, 0.0D, z / length);
    }

    /**
     * Rotates within the XZ plane; (1,0,0) turned by 90 degrees becomes (0,0,1).
     */
    private static Vec3 rotateHorizontal(Vec3 direction, double degrees) {
        double radians = Math.toRadians(degrees);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return new Vec3(
                direction.x * cos - direction.z * sin,
                0.0D,
                direction.x * sin + direction.z * cos);
    }

    private static void resetAvoidance() {
        AVOIDANCE.reset();
    }

    private record Aim(float yaw, float pitch) {
    }

    /**
     * A zero direction means stand still.
     */
    private record MovementDecision(Vec3 direction, boolean jump) {
    }

    private record RouteProbe(
            double clearDistance,
            boolean fullyClear,
            boolean blockObstacle,
            boolean entityObstacle,
            boolean tight) {
    }

    /**
     * clearDistance equals the probed distance whenever fullyClear is true.
     */
    private record RouteOption(
            Vec3 direction,
            boolean jump,
            double clearDistance,
            boolean fullyClear,
            double angleDegrees,
            boolean tight) {
    }

    private static final class AvoidanceState {
        private int targetId = -1;
        /**
         * Always 1 or -1; the sign of the side tried first.
         */
        private int preferredSide = 1;
        /**
         * Detour heading, or zero while walking direct.
         */
        private Vec3 direction = Vec3.ZERO;
        private boolean detouring;
        private boolean jump;
        /**
         * Ticks left during which a clear detour is kept even though the direct lane is clear.
         */
        private int holdTicks;
        /**
         * Ticks left before a full route search is required.
         */
        private int repathCooldown;
        /**
         * Ticks since the last stuck check, with the position it measures from in progressX and
         * progressZ.
         */
        private int progressTicks;
        private double progressX;
        private double progressZ;

        /**
         * Clears everything, then binds to the new target with the given side and anchors progress
         * at the current position.
         */
        private void startTarget(int newTargetId, int side, Vec3 position) {
            reset();
            targetId = newTargetId;
            preferredSide = side;
            progressX = position.x;
            progressZ = position.z;
        }

        /**
         * Outside a detour the anchor follows the player, so the stuck check starts fresh when a
         * detour begins. During a detour, every interval ticks the horizontal displacement is
         * compared with the required distance; with interval 10 and required 0.5, moving only 0.3
         * flips the side, drops the detour and returns true.
         */
        private boolean tick(LocalPlayer player, CielConfig.CielSettings config) {
            if (repathCooldown > 0) {
                repathCooldown--;
            }
            if (holdTicks > 0) {
                holdTicks--;
            }
            if (!detouring) {
                progressTicks = 0;
                progressX = player.getX();
                progressZ = player.getZ();
                return false;
            }

            int interval = Mth.clamp(config.takeoverAvoidanceStuckCheckTicks, 2, 80);
            if (++progressTicks < interval) {
                return false;
            }

            double dx = player.getX() - progressX;
            double dz = player.getZ() - progressZ;
            double required = Mth.clamp(config.takeoverAvoidanceStuckMinimumDistance, 0.05D, 2.0D);
            progressTicks = 0;
            progressX = player.getX();
            progressZ = player.getZ();
            if (dx * dx + dz * dz >= required * required) {
                return false;
            }

            preferredSide = -preferredSide;
            direction = Vec3.ZERO;
            detouring = false;
            jump = false;
            holdTicks = 0;
            repathCooldown = 0;
            return true;
        }

        private void useDirect(boolean shouldJump, int cooldown, Vec3 position) {
            direction = Vec3.ZERO;
            detouring = false;
            jump = shouldJump;
            holdTicks = 0;
            repathCooldown = cooldown;
            progressTicks = 0;
            progressX = position.x;
            progressZ = position.z;
        }

        /**
         * The cooldown and hold restart on each call, but the progress anchor restarts only when a
         * detour begins or its side changes, so oscillating within one side cannot hide a lack of
         * progress.
         */
        private void useDetour(
                Vec3 newDirection,
                boolean shouldJump,
                int side,
                int hold,
                int cooldown,
                Vec3 position) {
            boolean changedSide = !detouring || preferredSide != side;
            direction = newDirection;
            detouring = true;
            jump = shouldJump;
            preferredSide = side;
            holdTicks = hold;
            repathCooldown = cooldown;
            if (changedSide) {
                // Restart the progress check when a new detour side is taken.
                progressTicks = 0;
                progressX = position.x;
                progressZ = position.z;
            }
        }

        private void reset() {
            targetId = -1;
            preferredSide = 1;
            direction = Vec3.ZERO;
            detouring = false;
            jump = false;
            holdTicks = 0;
            repathCooldown = 0;
            progressTicks = 0;
            progressX = 0.0D;
            progressZ = 0.0D;
        }
    }
}
