/*
 * Drives client-side automatic movement: it walks the player toward a target entity, or, with no
 * target, probes for a way out of an enclosed spot. Each tick, tick() checks the session and takes
 * any finished plan. It then scans a bounded box of blocks a budgeted number of cells at a time,
 * and hands the frozen WorldSnapshot to one background thread. That thread builds a graph of
 * standing spots, floods it to test confinement and runs an A* search. Results come back through
 * an atomic slot tagged with a generation counter, so stale plans are dropped. When the player is
 * confined with no route, the terrain escape asks the server to place a pillar block or break a
 * block, then replans.
 */
package com.galroro.client.ciel;

import com.galroro.ability.skill.ciel.CielTakeoverTerrainTags;
import com.galroro.config.CielConfig;
import com.galroro.network.RequestCielTerrainActionPayload;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Owns all client-selected Ciel Takeover motion. The caller supplies the current gameplay state once per tick; the
 * navigator builds a bounded world snapshot over several client ticks, plans a route on a worker thread and applies
 * completed routes on the client tick.
 */
public final class CielTakeoverNavigator {
    /**
     * Target id used when no target entity is given; it switches the goal test, heuristic and
     * route handling to escape probing.
     */
    private static final int NO_TARGET = -1;
    /**
     * Per-cell bit flags stored in the snapshot and combined with OR; an unloaded cell is stored
     * as BLOCKED | UNLOADED, which is 9.
     */
    private static final byte BLOCKED = 1;
    private static final byte FLUID = 2;
    private static final byte BREAKABLE = 4;
    private static final byte UNLOADED = 8;
    /**
     * Margin that shrinks collision boxes, so faces that only touch never count as overlap.
     */
    private static final double EPSILON = 1.0E-4;
    /**
     * Horizontal cost of a diagonal step, about 1.414, against 1.0 for a cardinal step.
     */
    private static final double DIAGONAL_COST = Math.sqrt(2.0D);
    /**
     * Tiny extra cost for changing direction. Among paths of equal length, the search prefers
     * straighter ones, which reconstruct can merge into fewer waypoints.
     */
    private static final double TURN_PENALTY = 0.001D;
    /**
     * Pairs of (dx, dz) read two at a time: the four cardinal neighbours first, then the four
     * diagonals.
     */
    private static final int[] NEIGHBOR_OFFSETS = {1, 0, -1, 0, 0, 1, 0, -1, 1, 1, 1, -1, -1, 1, -1, -1};
    /**
     * Cap on nodes walked back from the destination in reconstruct; a longer parent chain yields
     * an empty route.
     */
    private static final int MAX_ROUTE_POINTS = 128;
    /**
     * A single worker thread, so at most one plan runs at once. As a daemon it does not keep the
     * process alive, and its low priority keeps it behind the game threads.
     */
    private static final ExecutorService PATH_EXECUTOR =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "FoxAblaze-Ciel-Pathfinder");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
    /**
     * Hand-off slot between threads: the worker sets it, and the client thread takes it with
     * getAndSet(null).
     */
    private static final AtomicReference<PlanResult> COMPLETED = new AtomicReference<>();
    /**
     * Bumped on every plan request and cancellation. The worker and SnapshotBuilder compare their
     * own copy with it to detect stale work; it is volatile because the worker thread reads it.
     */
    private static volatile int generation;
    /**
     * Future of the submitted plan. Only the client thread reads or writes it.
     */
    private static Future<?> inFlight;
    private static SnapshotBuilder snapshotBuilder;
    private static LocalPlayer activePlayer;
    private static ClientLevel activeLevel;
    private static ResourceLocation dimension;
    /**
     * Integer.MIN_VALUE marks "no session", which is distinct from NO_TARGET, a session with no
     * target.
     */
    private static int targetId = Integer.MIN_VALUE;
    /**
     * Target position captured when the last plan was requested. Once the target moves 2 blocks
     * away from it (squared distance 4), a replan starts.
     */
    private static Vec3 plannedTarget = Vec3.ZERO;
    private static List<Waypoint> route = List.of();
    private static int routeIndex;
    /**
     * True only for a route from a target-less probe that reached the escape goal. Such routes are
     * followed even when the server is not advancing, and they time out.
     */
    private static boolean escapeRoute;
    /**
     * Whether the last accepted plan found the player unable to leave the confinement radius;
     * together with an empty route it feeds the escape countdown.
     */
    private static boolean lastPlanConfined;
    private static BlockPos lastBreakSuggestion;
    private static int nextPlanTick;
    /**
     * Counts ticks spent confined with no route and no planning under way; it is compared against
     * the escape detection threshold.
     */
    private static int failedPlanTicks;
    /**
     * Lets repeated calls within the same player tick return cachedCommand without repeating any
     * work.
     */
    private static int lastProcessedTick = Integer.MIN_VALUE;
    private static NavigationCommand cachedCommand = NavigationCommand.UNHANDLED;
    /**
     * Position and tick count for stall detection; ten ticks without enough horizontal progress
     * force a replan.
     */
    private static Vec3 progressAnchor;
    private static int progressTicks;
    /**
     * Tick when the current route was adopted, used by the escape route timeout in followRoute.
     */
    private static int routeStartedTick;
    /**
     * For a few ticks after a route ends or an escape fails, tick() returns an idle command,
     * sneaking when settleSneaking is set.
     */
    private static int settleUntilTick;
    private static boolean settleSneaking;
    private static TerrainMode terrainMode = TerrainMode.NONE;
    private static PillarPhase pillarPhase = PillarPhase.CENTERING;
    private static BlockPos terrainPosition;
    /**
     * Earliest tick for the next server request during pillaring or breaking; it throttles
     * repeated requests.
     */
    private static int nextTerrainActionTick;
    private static int terrainAttempts;
    private static int terrainTicks;
    private static int pillarStableTicks;
    /**
     * Cooldown tick before another terrain escape may begin after a failure or a suspend.
     */
    private static int terrainRetryAfterTick;

    private CielTakeoverNavigator() {
    }

    /**
     * Returns the motion for this tick. Session identity is checked before the per-tick cache, so
     * a new player, level, dimension or target never receives an old cached command. Finished
     * plans are accepted before the snapshot advances and progress updates, so a fresh route is
     * followed in the same tick. If serverAdvancing is false, a target does not cause route
     * following, but target-less probing still runs.
     */
    public static NavigationCommand tick(
            LocalPlayer player, LivingEntity target, boolean serverAdvancing) {
        ClientLevel currentLevel = player.clientLevel;
        ResourceLocation currentDimension = currentLevel.dimension().location();
        int currentTargetId = target == null ? NO_TARGET : target.getId();
        boolean identityChanged = player != activePlayer || currentLevel != activeLevel;
        // Only a dimension change with the same player and level cancels a server-side break; a
        // new player or level resets without sending anything.
        if (identityChanged || !currentDimension.equals(dimension)) {
            resetSession(player, currentDimension, currentTargetId, !identityChanged);
        } else if (currentTargetId != targetId) {
            retarget(player, currentTargetId);
        }
        // A second call in the same player tick returns the earlier answer unchanged.
        if (lastProcessedTick == player.tickCount) {
            return cachedCommand;
        }
        lastProcessedTick = player.tickCount;
        // Non-finite coordinates, a player outside build height or a dead target suspend all
        // planning and terrain work for 20 ticks.
        if (!isPlanningPositionValid(player, target)) {
            suspendPlanning(player);
            cachedCommand = NavigationCommand.HANDLED_IDLE;
            return cachedCommand;
        }

        acceptCompletedPlan(player, currentTargetId);
        advanceSnapshot(player);
        updateProgress(player);
        CielConfig.CielSettings config = CielConfig.settings();
        // True when two or fewer waypoints remain. For example, size 5 with routeIndex 3 leaves 2.
        boolean routeAlmostDone = !route.isEmpty() && route.size() - routeIndex <= 2;
        boolean targetMoved = target != null
                && plannedTarget.distanceToSqr(target.position()) >= 4.0D;
        boolean needsNavigation = serverAdvancing && target != null;
        boolean waitingForTerrainRoute = terrainMode == TerrainMode.WAITING_FOR_ROUTE;
        // With no target the code always probes for escape. With a target it plans only while the
        // server is advancing.
        boolean shouldProbeEscape = waitingForTerrainRoute || target == null || needsNavigation;
        // Requests a plan when no terrain action is running (or one is waiting for a route), the
        // replan tick has come, and the route is empty, nearly done, stale because the target
        // moved, or stalled for 10 ticks. requestPlan returns false only when snapshot creation
        // threw.
        if ((terrainMode == TerrainMode.NONE || waitingForTerrainRoute)
                && shouldProbeEscape
                && player.tickCount >= nextPlanTick
                && (route.isEmpty() || routeAlmostDone || targetMoved || progressTicks >= 10)
                && !requestPlan(player, target, config)) {
            cachedCommand = NavigationCommand.HANDLED_IDLE;
            return cachedCommand;
        }
        // Any terrain mode overrides route following until it finishes or fails.
        if (terrainMode != TerrainMode.NONE) {
            cachedCommand = tickTerrain(player, config);
            return cachedCommand;
        }
        if (player.tickCount < settleUntilTick) {
            cachedCommand = NavigationCommand.idle(settleSneaking);
            return cachedCommand;
        }

        // A chase route is followed only while the server is advancing toward a target; an escape
        // route is always followed.
        boolean mayFollowRoute = !route.isEmpty() && (needsNavigation || escapeRoute);
        if (mayFollowRoute) {
            NavigationCommand command = followRoute(player, config);
            // An unhandled command means the route was just invalidated, so control falls through
            // to the confinement check.
            if (command.handled) {
                failedPlanTicks = 0;
                cachedCommand = command;
                return command;
            }
        }
        // Escape counting runs only when the last plan was confined, no route exists and nothing
        // is pending. The threshold is clamped to 5..200 ticks, so a configured value of 3 waits 5
        // ticks.
        if (lastPlanConfined && route.isEmpty() && !planningActive()) {
            failedPlanTicks++;
            if (player.tickCount >= terrainRetryAfterTick
                    && failedPlanTicks
                            >= Mth.clamp(config.takeoverEscapeDetectionTicks, 5, 200)) {
                beginTerrainEscape(player, config);
                if (terrainMode != TerrainMode.NONE) {
                    cachedCommand = tickTerrain(player, config);
                    return cachedCommand;
                }
            }
        } else if (!lastPlanConfined) {
            failedPlanTicks = 0;
        }
        cachedCommand = NavigationCommand.UNHANDLED;
        return cachedCommand;
    }

    public static void reset() {
        reset(true);
    }

    /**
     * Clears all navigation state. When {@code notifyServer} is set, an active block break is cancelled on the
     * server.
     */
    public static void reset(boolean notifyServer) {
        // When nothing is active, returns without bumping the generation or sending a packet.
        if (dimension == null && targetId == Integer.MIN_VALUE && snapshotBuilder == null
                && inFlight == null && terrainMode == TerrainMode.NONE) {
            return;
        }
        // A cancel is sent only while a break is in progress, so the server stops mining.
        if (notifyServer && terrainMode == TerrainMode.BREAKING) {
            sendTerrainAction(RequestCielTerrainActionPayload.Action.CANCEL_BREAK, BlockPos.ZERO);
        }
        // Cancelling before fields are cleared makes any plan result still in flight fail the
        // generation check.
        cancelPlanning();
        activePlayer = null;
        activeLevel = null;
        dimension = null;
        targetId = Integer.MIN_VALUE;
        plannedTarget = Vec3.ZERO;
        route = List.of();
        routeIndex = 0;
        escapeRoute = false;
        lastPlanConfined = false;
        lastBreakSuggestion = null;
        nextPlanTick = 0;
        failedPlanTicks = 0;
        progressAnchor = null;
        progressTicks = 0;
        routeStartedTick = 0;
        settleUntilTick = 0;
        settleSneaking = false;
        terrainRetryAfterTick = 0;
        clearTerrainState();
        lastProcessedTick = Integer.MIN_VALUE;
        cachedCommand = NavigationCommand.UNHANDLED;
    }

    /**
     * Like reset, but binds the new player, level, dimension and target, so tick() can keep going
     * in the same call.
     */
    private static void resetSession(
            LocalPlayer player,
            ResourceLocation newDimension,
            int newTargetId,
            boolean notifyServer) {
        if (notifyServer && terrainMode == TerrainMode.BREAKING) {
            sendTerrainAction(RequestCielTerrainActionPayload.Action.CANCEL_BREAK, BlockPos.ZERO);
        }
        cancelPlanning();
        activePlayer = player;
        activeLevel = player.clientLevel;
        dimension = newDimension;
        targetId = newTargetId;
        route = List.of();
        routeIndex = 0;
        escapeRoute = false;
        lastPlanConfined = false;
        lastBreakSuggestion = null;
        nextPlanTick = 0;
        failedPlanTicks = 0;
        progressAnchor = null;
        progressTicks = 0;
        routeStartedTick = 0;
        settleUntilTick = 0;
        settleSneaking = false;
        terrainRetryAfterTick = 0;
        clearTerrainState();
        lastProcessedTick = Integer.MIN_VALUE;
        cachedCommand = NavigationCommand.UNHANDLED;
    }

    /**
     * Bumping the generation makes isCancelled true for a running worker and matches false for the
     * pending snapshot. cancel(true) interrupts the worker thread, which isCancelled also checks.
     * A result the worker publishes after this still carries the old generation, and
     * acceptCompletedPlan drops it.
     */
    private static void cancelPlanning() {
        generation++;
        if (inFlight != null) {
            inFlight.cancel(true);
        }
        inFlight = null;
        snapshotBuilder = null;
        COMPLETED.set(null);
    }

    /**
     * Keeps any terrain mode running so an escape in progress goes on. Confinement data is cleared
     * only when no terrain mode runs, because it was measured against the old goal. nextPlanTick
     * is set to now so the new target is planned for at once.
     */
    private static void retarget(LocalPlayer player, int newTargetId) {
        cancelPlanning();
        targetId = newTargetId;
        plannedTarget = Vec3.ZERO;
        route = List.of();
        routeIndex = 0;
        escapeRoute = false;
        progressAnchor = player.position();
        progressTicks = 0;
        routeStartedTick = 0;
        nextPlanTick = player.tickCount;
        if (terrainMode == TerrainMode.NONE) {
            lastPlanConfined = false;
            lastBreakSuggestion = null;
            failedPlanTicks = 0;
        }
        lastProcessedTick = Integer.MIN_VALUE;
        cachedCommand = NavigationCommand.UNHANDLED;
    }

    /**
     * True while a snapshot is being scanned, the worker is running, or a finished result has not
     * yet been taken.
     */
    private static boolean planningActive() {
        return snapshotBuilder != null
                || inFlight != null && !inFlight.isDone()
                || COMPLETED.get() != null;
    }

    /**
     * Rejects non-finite coordinates or boxes, a player box wholly outside build height, a feet
     * cell outside world bounds, and a target that is non-finite or dead. A null target is
     * allowed.
     */
    private static boolean isPlanningPositionValid(LocalPlayer player, LivingEntity target) {
        try {
            if (!isFiniteEntityState(player)) {
                return false;
            }
            ClientLevel level = player.clientLevel;
            int minBuildHeight = level.getMinBuildHeight();
            int maxBuildHeight = level.getMaxBuildHeight();
            AABB playerBox = player.getBoundingBox();
            // Covers levels whose build range is empty as well as a player box entirely below or
            // above it.
            if (maxBuildHeight <= minBuildHeight
                    || playerBox.maxY <= minBuildHeight
                    || playerBox.minY >= maxBuildHeight) {
                return false;
            }
            if (!level.isInWorldBounds(feetCell(player))) {
                return false;
            }
            // && binds tighter than ||, so a present target must be both finite and alive.
            return target == null || isFiniteEntityState(target) && target.isAlive();
        } catch (RuntimeException exception) {
            // Any failure while reading the world counts as an invalid position.
            return false;
        }
    }

    private static boolean isFiniteEntityState(Entity entity) {
        return entity != null
                && Double.isFinite(entity.getX())
                && Double.isFinite(entity.getY())
                && Double.isFinite(entity.getZ())
                && isFiniteBox(entity.getBoundingBox());
    }

    /**
     * Also rejects inverted boxes whose minimum exceeds their maximum on any axis.
     */
    private static boolean isFiniteBox(AABB box) {
        return box != null
                && Double.isFinite(box.minX)
                && Double.isFinite(box.minY)
                && Double.isFinite(box.minZ)
                && Double.isFinite(box.maxX)
                && Double.isFinite(box.maxY)
                && Double.isFinite(box.maxZ)
                && box.minX <= box.maxX
                && box.minY <= box.maxY
                && box.minZ <= box.maxZ;
    }

    /**
     * Drops every route, plan and terrain action, and delays both replanning and terrain retries
     * by 20 ticks.
     */
    private static void suspendPlanning(LocalPlayer player) {
        if (terrainMode == TerrainMode.BREAKING) {
            sendTerrainAction(RequestCielTerrainActionPayload.Action.CANCEL_BREAK, BlockPos.ZERO);
        }
        cancelPlanning();
        route = List.of();
        routeIndex = 0;
        escapeRoute = false;
        lastPlanConfined = false;
        lastBreakSuggestion = null;
        plannedTarget = Vec3.ZERO;
        progressAnchor = null;
        progressTicks = 0;
        failedPlanTicks = 0;
        routeStartedTick = player.tickCount;
        // Both delays are measured from now, so planning and escape attempts resume together.
        nextPlanTick = player.tickCount + 20;
        terrainRetryAfterTick = player.tickCount + 20;
        clearTerrainState();
    }

    /**
     * Returns true when planning is already under way or has just started. It returns false only
     * when building the snapshot threw, and in that case planning has been suspended.
     */
    private static boolean requestPlan(
            LocalPlayer player, LivingEntity target, CielConfig.CielSettings config) {
        if (snapshotBuilder != null) {
            return true;
        }
        // A finished future whose result has not yet been taken still counts as busy. Once the
        // result is taken or dropped, the future is cleared and a new request may start.
        if (inFlight != null) {
            if (!inFlight.isDone() || COMPLETED.get() != null) {
                return true;
            }
            inFlight = null;
        }
        // Pre-increment so this snapshot's generation differs from that of every earlier request.
        int requestedGeneration = ++generation;
        try {
            snapshotBuilder = SnapshotBuilder.create(player, target, config, requestedGeneration);
        } catch (RuntimeException exception) {
            suspendPlanning(player);
            return false;
        }
        plannedTarget = target == null ? player.position() : target.position();
        // Idle probes repeat every 10..200 ticks; chase replans repeat every 5..100 ticks.
        int interval = target == null
                ? Mth.clamp(config.takeoverClientIdleProbeTicks, 10, 200)
                : Mth.clamp(config.takeoverClientPathReplanTicks, 5, 100);
        nextPlanTick = player.tickCount + interval;
        return true;
    }

    /**
     * Scans up to budget cells per tick. With radius 16 and vertical range 12 the box is 33 x 25 x
     * 33 = 27225 cells, so a budget of 1024 takes 27 ticks.
     */
    private static void advanceSnapshot(LocalPlayer player) {
        if (snapshotBuilder == null) {
            return;
        }
        // A snapshot begun for another generation, player, level, target or dimension is discarded
        // unfinished.
        if (!snapshotBuilder.matches(player, targetId, dimension)) {
            snapshotBuilder = null;
            return;
        }
        int budget = Mth.clamp(CielConfig.settings().takeoverClientSnapshotBudget, 128, 8192);
        if (!snapshotBuilder.advance(player, budget)) {
            return;
        }
        WorldSnapshot snapshot = snapshotBuilder.finish();
        snapshotBuilder = null;
        // The worker reads only the snapshot and the generation counter, and publishes only if the
        // plan is still current.
        inFlight = PATH_EXECUTOR.submit(() -> {
            PlanResult result = plan(snapshot);
            if (result != null && !isCancelled(snapshot)) {
                COMPLETED.set(result);
            }
        });
    }

    /**
     * Takes the finished plan at most once, and applies it only if it still matches this session
     * and the player has stayed near where the scan began.
     */
    private static void acceptCompletedPlan(LocalPlayer player, int currentTargetId) {
        PlanResult result = COMPLETED.getAndSet(null);
        if (result == null) {
            return;
        }
        // A plan is discarded when the generation, target or dimension changed, or when the player
        // has moved more than 3 blocks (squared distance 9) from the snapshot start.
        if (result.generation != generation
                || result.targetId != currentTargetId
                || !result.dimension.equals(player.level().dimension().location())
                || player.position().distanceToSqr(result.start) > 9.0D) {
            return;
        }
        inFlight = null;
        // Graph building or the confinement test ran out of time; the old route is kept and a
        // retry starts in 5 ticks.
        if (!result.complete) {
            nextPlanTick = player.tickCount + 5;
            return;
        }
        route = result.waypoints;
        routeIndex = 0;
        lastPlanConfined = result.confined;
        lastBreakSuggestion = result.breakSuggestion;
        // A target-less result becomes a route only when it reached the escape goal; otherwise it
        // only updates the confinement and break data.
        escapeRoute = currentTargetId == NO_TARGET && result.reachedGoal && !route.isEmpty();
        if (currentTargetId == NO_TARGET && !escapeRoute) {
            route = List.of();
        }
        // With a target, a confined search that never reached the goal yields a route into the
        // enclosure only, so it is dropped.
        if (currentTargetId != NO_TARGET && result.confined && !result.reachedGoal) {
            route = List.of();
        }
        routeStartedTick = player.tickCount;
        progressAnchor = player.position();
        progressTicks = 0;
        // The rest applies only after a pillar or break, while the terrain mode waits for this
        // plan.
        if (terrainMode != TerrainMode.WAITING_FOR_ROUTE) {
            return;
        }
        CielConfig.CielSettings config = CielConfig.settings();
        // A route ends the escape. No route while not confined means the spot is open, so the code
        // settles and starts the cooldown. Still confined means the next pillar or break begins.
        if (!route.isEmpty()) {
            clearTerrainState();
        } else if (!result.confined) {
            clearTerrainState();
            settleUntilTick = player.tickCount + 3;
            settleSneaking = true;
            failedPlanTicks = 0;
            terrainRetryAfterTick = player.tickCount
                    + Mth.clamp(config.takeoverEscapeRetryCooldownTicks, 20, 600);
        } else {
            startTerrainAction(player, config);
        }
    }

    private static NavigationCommand followRoute(
            LocalPlayer player, CielConfig.CielSettings config) {
        // Escape routes give up after 20..400 ticks from adoption.
        if (escapeRoute
                && player.tickCount - routeStartedTick
                        > Mth.clamp(config.takeoverEscapeRouteTimeoutTicks, 20, 400)) {
            invalidateRoute(player);
            return NavigationCommand.HANDLED_IDLE;
        }
        double feetY = player.getBoundingBox().minY;
        // Skips waypoints already reached, meaning within 0.30 blocks horizontally and 0.60 blocks
        // of the feet height.
        while (routeIndex < route.size()) {
            Waypoint waypoint = route.get(routeIndex);
            double horizontal = horizontalDistance(player.position(), waypoint.position);
            if (horizontal > 0.30D || Math.abs(feetY - waypoint.position.y) > 0.60D) {
                break;
            }
            // Jump, fall and final waypoints only count as reached once the player has landed.
            boolean landingWaypoint = waypoint.kind == MoveKind.JUMP
                    || waypoint.kind == MoveKind.FALL
                    || routeIndex == route.size() - 1;
            if (!landingWaypoint || player.onGround()) {
                routeIndex++;
            } else {
                break;
            }
        }
        // Route finished: a replan is due at once, after a 3-tick settle that sneaks only after an
        // escape route.
        if (routeIndex >= route.size()) {
            boolean wasEscapeRoute = escapeRoute;
            route = List.of();
            routeIndex = 0;
            escapeRoute = false;
            nextPlanTick = player.tickCount;
            settleUntilTick = player.tickCount + 3;
            settleSneaking = wasEscapeRoute;
            return NavigationCommand.idle(wasEscapeRoute);
        }
        Waypoint waypoint = route.get(routeIndex);
        // The path to the current waypoint and standing room at it and at the next one are
        // re-checked against the live world; any change invalidates the route.
        if (!routeSegmentClear(player, waypoint)
                || !waypointClear(player, waypoint)
                || routeIndex + 1 < route.size()
                        && !waypointClear(player, route.get(routeIndex + 1))) {
            invalidateRoute(player);
            return NavigationCommand.UNHANDLED;
        }
        // Steers horizontally only; a near-zero offset gives no direction, and the command then
        // reports not moving.
        Vec3 delta = waypoint.position.subtract(player.position());
        Vec3 direction = new Vec3(delta.x, 0.0D, delta.z);
        if (direction.lengthSqr() < 1.0E-7D) {
            direction = Vec3.ZERO;
        } else {
            direction = direction.normalize();
        }
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Jumps only on the ground and within 1.05 blocks of a JUMP waypoint, so the jump happens
        // at the ledge rather than early.
        boolean jumping = waypoint.kind == MoveKind.JUMP && player.onGround() && horizontal <= 1.05D;
        // Sprinting is allowed only on chase routes and only toward walk or step waypoints.
        return new NavigationCommand(true, !direction.equals(Vec3.ZERO), direction,
                jumping, false, !escapeRoute && waypoint.kind != MoveKind.JUMP
                        && waypoint.kind != MoveKind.FALL);
    }

    /**
     * Setting progressTicks to 10 satisfies the stall clause in tick(), which forces a replan on
     * the next tick whatever the route state.
     */
    private static void invalidateRoute(LocalPlayer player) {
        route = List.of();
        routeIndex = 0;
        escapeRoute = false;
        nextPlanTick = player.tickCount;
        progressTicks = 10;
    }

    /**
     * A box the size of the player standing at the waypoint, shrunk by EPSILON, must lie inside
     * the world border and hit no block or entity.
     */
    private static boolean waypointClear(LocalPlayer player, Waypoint waypoint) {
        double halfWidth = player.getBbWidth() * 0.5D - EPSILON;
        AABB standing = new AABB(
                waypoint.position.x - halfWidth,
                waypoint.position.y + EPSILON,
                waypoint.position.z - halfWidth,
                waypoint.position.x + halfWidth,
                waypoint.position.y + player.getBbHeight() - EPSILON,
                waypoint.position.z + halfWidth);
        return player.level().getWorldBorder().isWithinBounds(standing)
                && player.level().noBlockCollision(player, standing)
                && player.level().getEntityCollisions(player, standing).isEmpty();
    }

    /**
     * Checks a horizontal sweep at the higher of the two feet heights, then a vertical column for
     * the height change. When rising, the column is at the player's position; when dropping, it is
     * at the waypoint. Climbing from y 64 to 65, for example, sweeps at 65 and tests the column
     * above the player from 64 up to 65 plus the player's height.
     */
    private static boolean routeSegmentClear(LocalPlayer player, Waypoint waypoint) {
        double halfWidth = player.getBbWidth() * 0.5D - EPSILON;
        double feetY = Math.max(player.getBoundingBox().minY, waypoint.position.y) + EPSILON;
        double minX = Math.min(player.getX(), waypoint.position.x) - halfWidth;
        double maxX = Math.max(player.getX(), waypoint.position.x) + halfWidth;
        double minZ = Math.min(player.getZ(), waypoint.position.z) - halfWidth;
        double maxZ = Math.max(player.getZ(), waypoint.position.z) + halfWidth;
        AABB swept = new AABB(minX, feetY, minZ, maxX, feetY + player.getBbHeight() - EPSILON, maxZ);
        if (!player.level().getWorldBorder().isWithinBounds(swept)
                || !player.level().noBlockCollision(player, swept)
                || !player.level().getEntityCollisions(player, swept).isEmpty()) {
            return false;
        }
        double currentFeetY = player.getBoundingBox().minY;
        if (Math.abs(currentFeetY - waypoint.position.y) <= EPSILON) {
            return true;
        }
        double verticalX = waypoint.position.y > currentFeetY ? player.getX() : waypoint.position.x;
        double verticalZ = waypoint.position.y > currentFeetY ? player.getZ() : waypoint.position.z;
        AABB vertical = new AABB(
                verticalX - halfWidth,
                Math.min(currentFeetY, waypoint.position.y) + EPSILON,
                verticalZ - halfWidth,
                verticalX + halfWidth,
                Math.max(currentFeetY, waypoint.position.y) + player.getBbHeight() - EPSILON,
                verticalZ + halfWidth);
        return player.level().getWorldBorder().isWithinBounds(vertical)
                && player.level().noBlockCollision(player, vertical)
                && player.level().getEntityCollisions(player, vertical).isEmpty();
    }

    /**
     * Counts a tick as stalled only while the last command was moving. The anchor moves forward
     * once the player has gone the required distance (at least 0.05 blocks) from it, so slow but
     * steady motion still resets the count.
     */
    private static void updateProgress(LocalPlayer player) {
        if (progressAnchor == null || !cachedCommand.moving) {
            progressAnchor = player.position();
            progressTicks = 0;
            return;
        }
        double required = Math.max(0.05D, CielConfig.settings().takeoverEscapeMinimumProgress);
        if (horizontalDistance(progressAnchor, player.position()) >= required) {
            progressAnchor = player.position();
            progressTicks = 0;
        } else {
            progressTicks++;
        }
    }

    /**
     * Does nothing when terrain escape is disabled or the cooldown has not passed.
     */
    private static void beginTerrainEscape(LocalPlayer player, CielConfig.CielSettings config) {
        if (!config.takeoverTerrainEscape || player.tickCount < terrainRetryAfterTick) {
            return;
        }
        cancelPlanning();
        startTerrainAction(player, config);
    }

    /**
     * Placing a pillar under the player is preferred, using the feet cell. Breaking is tried only
     * when pillaring is unavailable and the last plan suggested a block. With neither option, the
     * escape fails into the cooldown.
     */
    private static void startTerrainAction(LocalPlayer player, CielConfig.CielSettings config) {
        route = List.of();
        routeIndex = 0;
        escapeRoute = false;
        if (config.takeoverEscapePlaceBlocks && hasPillarBlock(player)) {
            terrainMode = TerrainMode.PILLARING;
            pillarPhase = PillarPhase.CENTERING;
            terrainPosition = feetCell(player);
        } else if (config.takeoverEscapeBreakBlocks && lastBreakSuggestion != null) {
            terrainMode = TerrainMode.BREAKING;
            terrainPosition = lastBreakSuggestion;
        } else {
            failTerrainEscape(player, config);
            return;
        }
        nextTerrainActionTick = player.tickCount;
        terrainAttempts = 0;
        terrainTicks = 0;
        pillarStableTicks = 0;
    }

    /**
     * Any terrain action ends after 40..1200 ticks, cancelling a break in progress before it
     * fails.
     */
    private static NavigationCommand tickTerrain(
            LocalPlayer player, CielConfig.CielSettings config) {
        terrainTicks++;
        if (terrainTicks > Mth.clamp(config.takeoverEscapeMaximumTicks, 40, 1200)) {
            if (terrainMode == TerrainMode.BREAKING) {
                sendTerrainAction(
                        RequestCielTerrainActionPayload.Action.CANCEL_BREAK, BlockPos.ZERO);
            }
            failTerrainEscape(player, config);
            return NavigationCommand.HANDLED_IDLE;
        }
        return switch (terrainMode) {
            case PILLARING -> tickPillar(player, config);
            case BREAKING -> tickBreaking(player, config);
            case WAITING_FOR_ROUTE -> NavigationCommand.idle(true);
            case NONE -> NavigationCommand.UNHANDLED;
        };
    }

    /**
     * A state machine: center over the feet cell, hold still, jump, then request a block under the
     * feet until the player stands on it. Success is a solid block at the cell with the feet at
     * least 0.9 above its base; the replan waits until the player lands.
     */
    private static NavigationCommand tickPillar(
            LocalPlayer player, CielConfig.CielSettings config) {
        if (terrainPosition == null) {
            clearTerrainState();
            return NavigationCommand.UNHANDLED;
        }
        BlockState placed = player.level().getBlockState(terrainPosition);
        if (!placed.getCollisionShape(player.level(), terrainPosition).isEmpty()
                && player.getBoundingBox().minY >= terrainPosition.getY() + 0.9D) {
            if (player.onGround()) {
                return beginTerrainReplan(player);
            }
            return NavigationCommand.idle(true);
        }

        double centerX = terrainPosition.getX() + 0.5D;
        double centerZ = terrainPosition.getZ() + 0.5D;
        Vec3 centerDelta = new Vec3(centerX - player.getX(), 0.0D, centerZ - player.getZ());
        // Tolerance is clamped to 0.05..0.28 blocks, so the player's box stays over the target
        // cell.
        double tolerance = Mth.clamp(config.takeoverEscapePillarCenterTolerance, 0.05D, 0.28D);
        if (centerDelta.length() > tolerance) {
            pillarPhase = PillarPhase.CENTERING;
            pillarStableTicks = 0;
            // Moves toward the cell center while sneaking. Leaving the tolerance at any phase
            // restarts centering.
            return new NavigationCommand(true, true, centerDelta.normalize(), false, true, false);
        }

        double horizontalSpeed = Math.sqrt(player.getDeltaMovement().x * player.getDeltaMovement().x
                + player.getDeltaMovement().z * player.getDeltaMovement().z);
        double motionTolerance = Mth.clamp(config.takeoverEscapePillarMotionTolerance, 0.01D, 0.20D);
        // Requires two stable ticks in a row, on the ground and below the speed tolerance, before
        // jumping.
        if (pillarPhase == PillarPhase.CENTERING) {
            if (!player.onGround() || horizontalSpeed > motionTolerance) {
                pillarStableTicks = 0;
                return NavigationCommand.idle(true);
            }
            if (++pillarStableTicks < 2) {
                return NavigationCommand.idle(true);
            }
            pillarPhase = PillarPhase.JUMPING;
        }
        // Keeps jumping until the feet have risen a full block above the cell, so there is room to
        // place a block underneath.
        if (pillarPhase == PillarPhase.JUMPING
                && player.getBoundingBox().minY < terrainPosition.getY() + 1.0D) {
            return new NavigationCommand(true, false, Vec3.ZERO, true, true, false);
        }

        // Requests a placement at most once per interval of 1..40 ticks.
        pillarPhase = PillarPhase.WAITING_FOR_BLOCK;
        if (player.tickCount >= nextTerrainActionTick) {
            sendTerrainAction(RequestCielTerrainActionPayload.Action.PLACE_PILLAR, terrainPosition);
            terrainAttempts++;
            nextTerrainActionTick = player.tickCount
                    + Mth.clamp(config.takeoverEscapeActionIntervalTicks, 1, 40);
        }
        // After 3 unanswered requests and one more interval, falls back to breaking the suggested
        // block if allowed, or fails the escape.
        if (terrainAttempts >= 3 && player.tickCount >= nextTerrainActionTick) {
            if (config.takeoverEscapeBreakBlocks && lastBreakSuggestion != null) {
                terrainMode = TerrainMode.BREAKING;
                terrainPosition = lastBreakSuggestion;
                terrainAttempts = 0;
                terrainTicks = 0;
                nextTerrainActionTick = player.tickCount;
                return tickBreaking(player, config);
            }
            failTerrainEscape(player, config);
            return NavigationCommand.HANDLED_IDLE;
        }
        // Landing back in the cell without a block restarts the whole sequence from centering.
        if (player.onGround() && player.getBoundingBox().minY < terrainPosition.getY() + 0.9D) {
            pillarPhase = PillarPhase.CENTERING;
            pillarStableTicks = 0;
        }
        return NavigationCommand.idle(true);
    }

    /**
     * The block counts as gone once its collision shape is empty. The start request is re-sent
     * every 20 ticks until then.
     */
    private static NavigationCommand tickBreaking(
            LocalPlayer player, CielConfig.CielSettings config) {
        if (terrainPosition == null) {
            clearTerrainState();
            return NavigationCommand.UNHANDLED;
        }
        BlockState state = player.level().getBlockState(terrainPosition);
        if (state.getCollisionShape(player.level(), terrainPosition).isEmpty()) {
            sendTerrainAction(RequestCielTerrainActionPayload.Action.CANCEL_BREAK, terrainPosition);
            return beginTerrainReplan(player);
        }
        if (player.tickCount >= nextTerrainActionTick) {
            sendTerrainAction(RequestCielTerrainActionPayload.Action.START_BREAK, terrainPosition);
            nextTerrainActionTick = player.tickCount + 20;
        }
        return NavigationCommand.idle(true);
    }

    /**
     * Hands control back to tick(), whose replan condition accepts WAITING_FOR_ROUTE;
     * acceptCompletedPlan then decides whether the escape ends or goes on.
     */
    private static NavigationCommand beginTerrainReplan(LocalPlayer player) {
        cancelPlanning();
        terrainMode = TerrainMode.WAITING_FOR_ROUTE;
        terrainPosition = null;
        nextTerrainActionTick = 0;
        terrainAttempts = 0;
        terrainTicks = 0;
        pillarStableTicks = 0;
        failedPlanTicks = 0;
        nextPlanTick = player.tickCount;
        return NavigationCommand.idle(true);
    }

    /**
     * Discards any plan, waits 20..600 ticks before the next escape, and sneaks in place for 3
     * ticks.
     */
    private static void failTerrainEscape(LocalPlayer player, CielConfig.CielSettings config) {
        cancelPlanning();
        clearTerrainState();
        failedPlanTicks = 0;
        nextPlanTick = player.tickCount;
        terrainRetryAfterTick = player.tickCount
                + Mth.clamp(config.takeoverEscapeRetryCooldownTicks, 20, 600);
        settleUntilTick = player.tickCount + 3;
        settleSneaking = true;
    }

    /**
     * Outer loop follows the tag priority order, checking the main inventory slots and then the
     * offhand for each tag. Items whose blocks have block entities never count.
     */
    private static boolean hasPillarBlock(LocalPlayer player) {
        Inventory inventory = player.getInventory();
        for (TagKey<Item> priority : CielTakeoverTerrainTags.PILLAR_PRIORITY) {
            for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
                if (isPillarStack(inventory.getItem(slot), priority)) {
                    return true;
                }
            }
            if (isPillarStack(inventory.getItem(Inventory.SLOT_OFFHAND), priority)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPillarStack(ItemStack stack, TagKey<Item> priority) {
        return !stack.isEmpty()
                && stack.is(priority)
                && stack.getItem() instanceof BlockItem blockItem
                && !(blockItem.getBlock() instanceof EntityBlock);
    }

    private static void sendTerrainAction(
            RequestCielTerrainActionPayload.Action action, BlockPos position) {
        NetworkManager.sendToServer(new RequestCielTerrainActionPayload(action, position));
    }

    private static void clearTerrainState() {
        terrainMode = TerrainMode.NONE;
        pillarPhase = PillarPhase.CENTERING;
        terrainPosition = null;
        nextTerrainActionTick = 0;
        terrainAttempts = 0;
        terrainTicks = 0;
        pillarStableTicks = 0;
    }

    /**
     * Adds 0.01 so feet resting exactly on a block top, such as y 64.0, map to cell 64 even with a
     * tiny rounding error below it.
     */
    private static BlockPos feetCell(LocalPlayer player) {
        return BlockPos.containing(player.getX(), player.getBoundingBox().minY + 0.01D, player.getZ());
    }

    /**
     * Runs on the worker. It returns null when cancelled, and an incomplete result when graph
     * building or the confinement flood runs out of time.
     */
    private static PlanResult plan(WorldSnapshot snapshot) {
        if (isCancelled(snapshot)) {
            return null;
        }
        long deadline = System.nanoTime() + snapshot.timeBudgetNanos;
        Graph graph = buildGraph(snapshot, deadline);
        if (graph == null) {
            return isCancelled(snapshot) ? null : PlanResult.incomplete(snapshot);
        }
        // No standing node near the start, so the player is treated as confined with no route, and
        // a break is suggested from an approximate node at the start position.
        if (graph.startIndex < 0) {
            NavNode approximate = new NavNode(
                    Mth.floor(snapshot.start.x), Mth.floor(snapshot.start.z), snapshot.start.y);
            return new PlanResult(snapshot.generation, snapshot.targetId, snapshot.dimension,
                    snapshot.start, true, List.of(), true, false,
                    suggestBreak(snapshot, approximate));
        }

        Boolean confinedResult = isConfined(snapshot, graph, deadline);
        if (confinedResult == null) {
            return isCancelled(snapshot) ? null : PlanResult.incomplete(snapshot);
        }
        boolean confined = confinedResult;
        SearchResult search = search(snapshot, graph, deadline);
        if (isCancelled(snapshot)) {
            return null;
        }
        List<Waypoint> waypoints = reconstruct(snapshot, graph, search);
        BlockPos breakSuggestion = suggestBreak(snapshot, graph.nodes.get(graph.startIndex));
        // A plan is incomplete only when it is not confined, the search timed out with open nodes
        // left and no waypoints could be built.
        boolean complete = confined || search.reachedGoal || !search.incomplete || !waypoints.isEmpty();
        return new PlanResult(snapshot.generation, snapshot.targetId, snapshot.dimension,
                snapshot.start, complete, waypoints, confined, search.reachedGoal, breakSuggestion);
    }

    private static boolean isCancelled(WorldSnapshot snapshot) {
        return Thread.currentThread().isInterrupted() || snapshot.generation != generation;
    }

    /**
     * Each column's distinct box tops under the column center become candidate floors; those the
     * player can stand on become nodes. columns holds node indices per column at localX * sizeZ +
     * localZ, or null when a column has none.
     */
    private static Graph buildGraph(WorldSnapshot snapshot, long deadline) {
        List<NavNode> nodes = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<Integer>[] columns = new List[snapshot.sizeX * snapshot.sizeZ];
        for (int localX = 0; localX < snapshot.sizeX; localX++) {
            if (isCancelled(snapshot) || System.nanoTime() >= deadline) {
                return null;
            }
            int x = snapshot.minX + localX;
            for (int localZ = 0; localZ < snapshot.sizeZ; localZ++) {
                int z = snapshot.minZ + localZ;
                int columnIndex = localX * snapshot.sizeZ + localZ;
                List<Double> heights = snapshot.surfaceHeights(x, z);
                if (heights.isEmpty()) {
                    continue;
                }
                List<Integer> column = new ArrayList<>();
                for (double height : heights) {
                    if (!snapshot.canStandAt(x + 0.5D, height, z + 0.5D)) {
                        continue;
                    }
                    int nodeIndex = nodes.size();
                    nodes.add(new NavNode(x, z, height));
                    column.add(nodeIndex);
                }
                if (!column.isEmpty()) {
                    columns[columnIndex] = List.copyOf(column);
                }
            }
        }

        // Start is the node within 1.25 blocks (per axis) that minimizes twice the horizontal
        // offset plus the vertical offset. A node 0.5 away and one block lower scores 2.0.
        int startIndex = -1;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int index = 0; index < nodes.size(); index++) {
            NavNode node = nodes.get(index);
            double horizontal = Math.max(
                    Math.abs(node.x + 0.5D - snapshot.start.x), Math.abs(node.z + 0.5D - snapshot.start.z));
            if (horizontal > 1.25D) {
                continue;
            }
            double distance = horizontal * 2.0D + Math.abs(node.y - snapshot.start.y);
            if (distance < bestDistance) {
                bestDistance = distance;
                startIndex = index;
            }
        }
        return new Graph(List.copyOf(nodes), columns, startIndex);
    }

    /**
     * Breadth-first flood limited to a square of confinedRadius around the start. Dequeuing any
     * node at that radius or farther means the player can leave, so the result is false. A null
     * result means time ran out or the plan was cancelled; time is checked every 64 nodes.
     */
    private static Boolean isConfined(WorldSnapshot snapshot, Graph graph, long deadline) {
        int radius = snapshot.confinedRadius;
        boolean[] visited = new boolean[graph.nodes.size()];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        visited[graph.startIndex] = true;
        queue.add(graph.startIndex);
        NavNode start = graph.nodes.get(graph.startIndex);
        int visitedCount = 0;
        while (!queue.isEmpty()) {
            if ((visitedCount++ & 63) == 0
                    && (isCancelled(snapshot) || System.nanoTime() >= deadline)) {
                return null;
            }
            int currentIndex = queue.removeFirst();
            NavNode current = graph.nodes.get(currentIndex);
            if (Math.abs(current.x - start.x) >= radius
                    || Math.abs(current.z - start.z) >= radius) {
                return false;
            }
            for (int neighbor : neighbors(snapshot, graph, currentIndex)) {
                NavNode node = graph.nodes.get(neighbor);
                if (Math.abs(node.x - start.x) > radius
                        || Math.abs(node.z - start.z) > radius
                        || visited[neighbor]) {
                    continue;
                }
                visited[neighbor] = true;
                queue.addLast(neighbor);
            }
        }
        return true;
    }

    /**
     * A* with lazy deletion: duplicate queue entries are skipped once closed. It stops at the
     * first goal node; otherwise it stops on the node budget or deadline and returns the node with
     * the lowest heuristic. incomplete is true when nodes were left unexplored.
     */
    private static SearchResult search(WorldSnapshot snapshot, Graph graph, long deadline) {
        int size = graph.nodes.size();
        double[] costs = new double[size];
        Arrays.fill(costs, Double.POSITIVE_INFINITY);
        int[] parents = new int[size];
        Arrays.fill(parents, -1);
        boolean[] closed = new boolean[size];
        PriorityQueue<OpenNode> open = new PriorityQueue<>(Comparator.comparingDouble(
                OpenNode::score));
        costs[graph.startIndex] = 0.0D;
        open.add(new OpenNode(graph.startIndex, heuristic(snapshot, graph.nodes.get(graph.startIndex))));
        int bestIndex = graph.startIndex;
        double bestHeuristic = heuristic(snapshot, graph.nodes.get(bestIndex));
        int visited = 0;

        while (!open.isEmpty() && visited < snapshot.maxVisitedNodes) {
            if ((visited & 63) == 0 && (isCancelled(snapshot) || System.nanoTime() >= deadline)) {
                break;
            }
            OpenNode entry = open.poll();
            int currentIndex = entry.index;
            if (closed[currentIndex]) {
                continue;
            }
            closed[currentIndex] = true;
            visited++;
            NavNode current = graph.nodes.get(currentIndex);
            double currentHeuristic = heuristic(snapshot, current);
            if (currentHeuristic < bestHeuristic) {
                bestHeuristic = currentHeuristic;
                bestIndex = currentIndex;
            }
            if (isGoal(snapshot, graph.nodes.get(graph.startIndex), current)) {
                bestIndex = currentIndex;
                return new SearchResult(bestIndex, parents, true, false);
            }
            for (int neighborIndex : neighbors(snapshot, graph, currentIndex)) {
                if (closed[neighborIndex]) {
                    continue;
                }
                NavNode neighbor = graph.nodes.get(neighborIndex);
                double candidate = costs[currentIndex] + movementCost(current, neighbor)
                        + turnPenalty(graph, parents[currentIndex], currentIndex, neighborIndex);
                // Ignores candidates that do not beat the stored cost by more than 1e-7, so float
                // noise does not requeue nodes.
                if (candidate + 1.0E-7D >= costs[neighborIndex]) {
                    continue;
                }
                costs[neighborIndex] = candidate;
                parents[neighborIndex] = currentIndex;
                open.add(new OpenNode(neighborIndex, candidate + heuristic(snapshot, neighbor)));
            }
        }
        return new SearchResult(bestIndex, parents, false, !open.isEmpty());
    }

    /**
     * For each of the eight neighbouring columns, every floor within the jump height above or the
     * drop height below counts, provided the player's box can cross between them.
     */
    private static int[] neighbors(WorldSnapshot snapshot, Graph graph, int nodeIndex) {
        NavNode from = graph.nodes.get(nodeIndex);
        int[] buffer = new int[32];
        int count = 0;
        for (int offsetIndex = 0; offsetIndex < NEIGHBOR_OFFSETS.length; offsetIndex += 2) {
            int localX = from.x + NEIGHBOR_OFFSETS[offsetIndex] - snapshot.minX;
            int localZ = from.z + NEIGHBOR_OFFSETS[offsetIndex + 1] - snapshot.minZ;
            if (localX < 0 || localX >= snapshot.sizeX || localZ < 0 || localZ >= snapshot.sizeZ) {
                continue;
            }
            List<Integer> column = graph.columns[localX * snapshot.sizeZ + localZ];
            if (column == null) {
                continue;
            }
            for (int candidateIndex : column) {
                NavNode candidate = graph.nodes.get(candidateIndex);
                double deltaY = candidate.y - from.y;
                if (deltaY > snapshot.maxJump + EPSILON || deltaY < -snapshot.maxFall - EPSILON) {
                    continue;
                }
                if (!transitionClear(snapshot, from, candidate)) {
                    continue;
                }
                if (count == buffer.length) {
                    buffer = Arrays.copyOf(buffer, count * 2);
                }
                buffer[count++] = candidateIndex;
            }
        }
        return Arrays.copyOf(buffer, count);
    }

    /**
     * Sweeps a player-sized box at the higher of the two floors across both column centers; this
     * covers the climb-then-move or move-then-drop clearance.
     */
    private static boolean transitionClear(WorldSnapshot snapshot, NavNode from, NavNode to) {
        double halfWidth = snapshot.playerWidth * 0.5D - EPSILON;
        double travelY = Math.max(from.y, to.y) + EPSILON;
        double minX = Math.min(from.x + 0.5D, to.x + 0.5D) - halfWidth;
        double maxX = Math.max(from.x + 0.5D, to.x + 0.5D) + halfWidth;
        double minZ = Math.min(from.z + 0.5D, to.z + 0.5D) - halfWidth;
        double maxZ = Math.max(from.z + 0.5D, to.z + 0.5D) + halfWidth;
        return !snapshot.collides(minX, travelY, minZ, maxX, travelY + snapshot.playerHeight - EPSILON, maxZ);
    }

    /**
     * Rises cost 0.45 per block and drops cost 0.12. A diagonal rise of 1 costs 1.414 + 0.45 =
     * 1.864; a straight drop of 2 costs 1 + 0.24 = 1.24.
     */
    private static double movementCost(NavNode from, NavNode to) {
        double delta = to.y - from.y;
        double horizontal = from.x != to.x && from.z != to.z ? DIAGONAL_COST : 1.0D;
        return horizontal + Math.max(0.0D, delta) * 0.45D + Math.max(0.0D, -delta) * 0.12D;
    }

    /**
     * Compares only the sign of each axis step, so any change between cardinal and diagonal counts
     * as a turn.
     */
    private static double turnPenalty(Graph graph, int previousIndex, int currentIndex, int nextIndex) {
        if (previousIndex < 0) {
            return 0.0D;
        }
        NavNode previous = graph.nodes.get(previousIndex);
        NavNode current = graph.nodes.get(currentIndex);
        NavNode next = graph.nodes.get(nextIndex);
        int incomingX = Integer.compare(current.x, previous.x);
        int incomingZ = Integer.compare(current.z, previous.z);
        int outgoingX = Integer.compare(next.x, current.x);
        int outgoingZ = Integer.compare(next.z, current.z);
        return incomingX == outgoingX && incomingZ == outgoingZ ? 0.0D : TURN_PENALTY;
    }

    /**
     * Horizontal distance to the goal plus a quarter of the height gap. For a target inside the
     * box the stop distance is subtracted first. With stop distance 3, a node 5 blocks away and 1
     * lower scores 2 + 0.25 = 2.25.
     */
    private static double heuristic(WorldSnapshot snapshot, NavNode node) {
        double dx = node.x + 0.5D - snapshot.goal.x;
        double dz = node.z + 0.5D - snapshot.goal.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (snapshot.targetId != NO_TARGET && snapshot.targetInsideBounds) {
            horizontal = Math.max(0.0D, horizontal - snapshot.stopDistance);
        }
        return horizontal + Math.abs(node.y - snapshot.goal.y) * 0.25D;
    }

    /**
     * Without a target the goal is any node at least 0.75 above the start and at least
     * confinedRadius away per axis. A target inside the box is reached within the stop distance
     * and 2 blocks of height. A target outside it is reached within 1 block of the clamped goal at
     * the box edge.
     */
    private static boolean isGoal(WorldSnapshot snapshot, NavNode start, NavNode node) {
        if (snapshot.targetId == NO_TARGET) {
            double horizontal = Math.max(Math.abs(node.x - start.x), Math.abs(node.z - start.z));
            return node.y >= start.y + 0.75D && horizontal >= snapshot.confinedRadius;
        }
        double dx = node.x + 0.5D - snapshot.goal.x;
        double dz = node.z + 0.5D - snapshot.goal.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (snapshot.targetInsideBounds) {
            return horizontal <= snapshot.stopDistance && Math.abs(node.y - snapshot.goal.y) <= 2.0D;
        }
        return horizontal <= 1.0D;
    }

    /**
     * Walks parents back from the destination. A chain that does not reach the start within 128
     * nodes gives an empty route. Inner nodes of straight cardinal walks are dropped: four flat
     * steps east yield a single waypoint at the last one.
     */
    private static List<Waypoint> reconstruct(
            WorldSnapshot snapshot, Graph graph, SearchResult search) {
        if (snapshot.targetId == NO_TARGET && !search.reachedGoal) {
            return List.of();
        }
        if (search.destination < 0 || search.destination == graph.startIndex) {
            return List.of();
        }
        List<Integer> reversed = new ArrayList<>();
        int cursor = search.destination;
        while (cursor >= 0 && cursor != graph.startIndex && reversed.size() < MAX_ROUTE_POINTS) {
            reversed.add(cursor);
            cursor = search.parents[cursor];
        }
        // The loop also stops at the cap or at a missing parent; either way no complete path to
        // the start exists.
        if (cursor != graph.startIndex) {
            return List.of();
        }
        List<NavNode> path = new ArrayList<>(reversed.size() + 1);
        path.add(graph.nodes.get(graph.startIndex));
        for (int index = reversed.size() - 1; index >= 0; index--) {
            path.add(graph.nodes.get(reversed.get(index)));
        }
        List<Waypoint> result = new ArrayList<>(path.size() - 1);
        for (int index = 1; index < path.size(); index++) {
            NavNode previous = path.get(index - 1);
            NavNode node = path.get(index);
            MoveKind kind = moveKind(snapshot, previous, node);
            boolean finalNode = index == path.size() - 1;
            boolean straightWalkContinues = !finalNode
                    && kind == MoveKind.WALK
                    && moveKind(snapshot, node, path.get(index + 1)) == MoveKind.WALK
                    && sameCardinalDirection(previous, node, path.get(index + 1));
            if (!straightWalkContinues) {
                result.add(new Waypoint(new Vec3(node.x + 0.5D, node.y, node.z + 0.5D), kind));
            }
        }
        return List.copyOf(result);
    }

    /**
     * With a step height of 0.6, a rise of 1.0 is JUMP, a rise of 0.5 is STEP, a drop of 1.0 is
     * FALL and a level move is WALK.
     */
    private static MoveKind moveKind(WorldSnapshot snapshot, NavNode from, NavNode to) {
        double deltaY = to.y - from.y;
        if (deltaY > snapshot.maxStep + EPSILON) {
            return MoveKind.JUMP;
        }
        if (deltaY < -snapshot.maxStep - EPSILON) {
            return MoveKind.FALL;
        }
        return Math.abs(deltaY) > EPSILON ? MoveKind.STEP : MoveKind.WALK;
    }

    /**
     * True only for two equal cardinal steps in a row; diagonals never merge.
     */
    private static boolean sameCardinalDirection(NavNode first, NavNode second, NavNode third) {
        int incomingX = Integer.compare(second.x, first.x);
        int incomingZ = Integer.compare(second.z, first.z);
        return (incomingX == 0 || incomingZ == 0)
                && incomingX == Integer.compare(third.x, second.x)
                && incomingZ == Integer.compare(third.z, second.z);
    }

    /**
     * Tries the cell at head height in the start column, then the four cardinal columns ordered by
     * how closely they face the goal, each from feet to head. With height 1.8 and floor 64, feetY
     * is 64 and headY is 65.
     */
    private static BlockPos suggestBreak(WorldSnapshot snapshot, NavNode start) {
        int feetY = Mth.floor(start.y + 0.01D);
        int headY = Mth.floor(start.y + snapshot.playerHeight - 0.01D);
        BlockPos overhead = new BlockPos(start.x, headY, start.z);
        if (snapshot.isBreakable(overhead)) {
            return overhead;
        }
        double goalX = snapshot.goal.x - (start.x + 0.5D);
        double goalZ = snapshot.goal.z - (start.z + 0.5D);
        List<int[]> directions = new ArrayList<>(List.of(
                new int[] {1, 0}, new int[] {-1, 0}, new int[] {0, 1}, new int[] {0, -1}));
        directions.sort(Comparator.comparingDouble(
                direction -> -(direction[0] * goalX + direction[1] * goalZ)));
        for (int[] direction : directions) {
            int x = start.x + direction[0];
            int z = start.z + direction[1];
            for (int y = feetY; y <= headY; y++) {
                BlockPos candidate = new BlockPos(x, y, z);
                if (snapshot.isBreakable(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * handled false leaves movement to the caller. UNHANDLED still allows sprinting; every handled
     * idle command forbids it.
     */
    public record NavigationCommand(
            boolean handled,
            boolean moving,
            Vec3 direction,
            boolean jumping,
            boolean sneaking,
            boolean allowSprinting) {
        public static final NavigationCommand UNHANDLED =
                new NavigationCommand(false, false, Vec3.ZERO, false, false, true);
        public static final NavigationCommand HANDLED_IDLE =
                new NavigationCommand(true, false, Vec3.ZERO, false, false, false);

        private static NavigationCommand idle(boolean sneaking) {
            return new NavigationCommand(true, false, Vec3.ZERO, false, sneaking, false);
        }
    }

    private enum TerrainMode {
        NONE,
        PILLARING,
        BREAKING,
        WAITING_FOR_ROUTE
    }

    private enum PillarPhase {
        CENTERING,
        JUMPING,
        WAITING_FOR_BLOCK
    }

    private enum MoveKind {
        WALK,
        STEP,
        JUMP,
        FALL
    }

    private record Waypoint(Vec3 position, MoveKind kind) {
    }

    /**
     * Column coordinates plus the floor height, which may be fractional, for example 64.5 on a
     * slab.
     */
    private record NavNode(int x, int z, double y) {
    }

    /**
     * score is the path cost plus the heuristic; one node may appear several times with different
     * scores.
     */
    private record OpenNode(int index, double score) {
    }

    private record SearchResult(
            int destination, int[] parents, boolean reachedGoal, boolean incomplete) {
    }

    /**
     * startIndex is -1 when no node lies near the start position.
     */
    private record Graph(List<NavNode> nodes, List<Integer>[] columns, int startIndex) {
    }

    private record PlanResult(
            int generation,
            int targetId,
            ResourceLocation dimension,
            Vec3 start,
            boolean complete,
            List<Waypoint> waypoints,
            boolean confined,
            boolean reachedGoal,
            BlockPos breakSuggestion) {
        /**
         * Carries the snapshot identity so acceptCompletedPlan can still match it, with no route,
         * so the caller schedules a retry.
         */
        private static PlanResult incomplete(WorldSnapshot snapshot) {
            return new PlanResult(snapshot.generation, snapshot.targetId, snapshot.dimension,
                    snapshot.start, false, List.of(), false, false, null);
        }
    }

    /**
     * Captures world state on the client thread, spread across ticks. All settings are clamped
     * when it is built, so the worker works from fixed values.
     */
    private static final class SnapshotBuilder {
        private final LocalPlayer player;
        private final ClientLevel level;
        private final int generation;
        private final int targetId;
        private final ResourceLocation dimension;
        private final Vec3 start;
        private final Vec3 goal;
        private final boolean targetInsideBounds;
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int sizeX;
        private final int sizeY;
        private final int sizeZ;
        /**
         * One byte of flags per cell, indexed as in WorldSnapshot.index.
         */
        private final byte[] flags;
        /**
         * World-space collision boxes per cell, six doubles per box; null means an empty cell.
         */
        private final double[][] boxes;
        /**
         * Entity boxes captured once at construction, not refreshed during the scan.
         */
        private final double[][] entityBoxes;
        private final CollisionContext collisionContext;
        private final double playerWidth;
        private final double playerHeight;
        private final double maxStep;
        private final double maxJump;
        private final double maxFall;
        private final double borderMinX;
        private final double borderMaxX;
        private final double borderMinZ;
        private final double borderMaxZ;
        private final double stopDistance;
        private final int confinedRadius;
        private final int maxVisitedNodes;
        private final long timeBudgetNanos;
        private final double maximumBreakHardness;
        /**
         * Next cell index to scan; advance resumes from it each tick.
         */
        private int cursor;

        private SnapshotBuilder(
                LocalPlayer player,
                LivingEntity target,
                CielConfig.CielSettings config,
                int generation) {
            ClientLevel level = player.clientLevel;
            // Horizontal radius 3..16 and vertical range 3..12 blocks around the feet cell.
            int radius = Mth.clamp(config.takeoverEscapeRouteSearchRadius, 3, 16);
            int vertical = Mth.clamp(config.takeoverClientPathVerticalRange, 3, 12);
            BlockPos feet = feetCell(player);
            this.player = player;
            this.level = level;
            this.generation = generation;
            this.targetId = target == null ? NO_TARGET : target.getId();
            this.dimension = level.dimension().location();
            this.start = new Vec3(player.getX(), player.getBoundingBox().minY, player.getZ());
            // Without a target, the goal is along the look direction at the search radius, and at
            // least 2 blocks up so the probe prefers climbing out.
            Vec3 requestedGoal = target == null
                    ? start.add(player.getLookAngle().x * radius, Math.max(2.0D, player.getLookAngle().y * radius),
                            player.getLookAngle().z * radius)
                    : target.position();
            this.minX = feet.getX() - radius;
            this.minZ = feet.getZ() - radius;
            int worldMinY = level.getMinBuildHeight();
            int worldMaxY = Math.max(worldMinY, level.getMaxBuildHeight() - 1);
            int boundedFeetY = Mth.clamp(feet.getY(), worldMinY, worldMaxY);
            // Long arithmetic keeps the offset from overflowing int near extreme heights.
            this.minY = (int) Math.max(worldMinY, (long) boundedFeetY - vertical);
            int maxY = (int) Math.min(worldMaxY, (long) boundedFeetY + vertical);
            this.sizeX = radius * 2 + 1;
            this.sizeZ = radius * 2 + 1;
            this.sizeY = Math.max(1, maxY - minY + 1);
            // Goal is clamped to the box's outermost cell centers; targetInsideBounds records
            // whether clamping changed the real target.
            double clampedX = Mth.clamp(requestedGoal.x, minX + 0.5D, minX + sizeX - 0.5D);
            double clampedZ = Mth.clamp(requestedGoal.z, minZ + 0.5D, minZ + sizeZ - 0.5D);
            double clampedY = Mth.clamp(requestedGoal.y, minY, minY + sizeY - 1.0D);
            this.goal = new Vec3(clampedX, clampedY, clampedZ);
            this.targetInsideBounds = requestedGoal.x >= minX && requestedGoal.x < minX + sizeX
                    && requestedGoal.z >= minZ && requestedGoal.z < minZ + sizeZ
                    && requestedGoal.y >= minY && requestedGoal.y < minY + sizeY
                    && level.getWorldBorder().isWithinBounds(requestedGoal);
            this.flags = new byte[sizeX * sizeY * sizeZ];
            this.boxes = new double[flags.length][];
            this.collisionContext = CollisionContext.of(player);
            this.playerWidth = player.getBbWidth();
            this.playerHeight = player.getBbHeight();
            // Jump height lies between the step height and 1.25; the drop height lies in 0..8
            // blocks.
            this.maxStep = Mth.clamp(player.maxUpStep(), 0.0D, 1.25D);
            this.maxJump = Mth.clamp(config.takeoverMaximumAutoJumpHeight, maxStep, 1.25D);
            this.maxFall = Mth.clamp(config.takeoverClientMaximumDropHeight, 0.0D, 8.0D);
            this.borderMinX = level.getWorldBorder().getMinX();
            this.borderMaxX = level.getWorldBorder().getMaxX();
            this.borderMinZ = level.getWorldBorder().getMinZ();
            this.borderMaxZ = level.getWorldBorder().getMaxZ();
            this.stopDistance = Math.max(1.0D, config.takeoverMeleeStopDistance);
            // The confinement radius never exceeds the scanned radius.
            this.confinedRadius = Mth.clamp(config.takeoverEscapeSearchRadius, 2, radius);
            this.maxVisitedNodes = Mth.clamp(config.takeoverClientPathMaxVisitedNodes, 256, 16384);
            this.timeBudgetNanos =
                    Mth.clamp(config.takeoverClientPathTimeBudgetMillis, 2, 50) * 1_000_000L;
            this.maximumBreakHardness =
                    Mth.clamp(config.takeoverEscapeMaximumBreakHardness, 0.0D, 100.0D);
            AABB snapshotBounds = new AABB(minX, minY, minZ, minX + sizeX, minY + sizeY, minZ + sizeZ);
            List<double[]> dynamic = new ArrayList<>();
            for (Entity entity : level.getEntities(player,
                    snapshotBounds.inflate(1.0E-7D),
                    entity -> entity != target && !entity.isSpectator() && player.canCollideWith(entity))) {
                dynamic.add(copyBox(entity.getBoundingBox()));
            }
            this.entityBoxes = dynamic.toArray(double[][]::new);
        }

        private static SnapshotBuilder create(
                LocalPlayer player,
                LivingEntity target,
                CielConfig.CielSettings config,
                int generation) {
            return new SnapshotBuilder(player, target, config, generation);
        }

        private boolean matches(
                LocalPlayer player, int currentTargetId, ResourceLocation currentDimension) {
            return generation == CielTakeoverNavigator.generation
                    && this.player == player
                    && level == player.clientLevel
                    && targetId == currentTargetId
                    && dimension.equals(currentDimension)
                    && dimension.equals(player.level().dimension().location());
        }

        /**
         * Returns true once every cell has been scanned. Cells run with x fastest, then z, then y.
         * For example, with sizeX = sizeZ = 7, index 60 is localX 4, localZ 1, localY 1.
         */
        private boolean advance(LocalPlayer player, int budget) {
            if (this.player != player || level != player.clientLevel) {
                return false;
            }
            ClientLevel level = this.level;
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            int end = Math.min(flags.length, cursor + budget);
            while (cursor < end) {
                int index = cursor++;
                int localX = index % sizeX;
                int remainder = index / sizeX;
                int localZ = remainder % sizeZ;
                int localY = remainder / sizeZ;
                int x = minX + localX;
                int y = minY + localY;
                int z = minZ + localZ;
                mutable.set(x, y, z);
                // True only when the whole cell lies outside the world border.
                boolean outsideBorder = x + 1.0D <= borderMinX || x >= borderMaxX
                        || z + 1.0D <= borderMinZ || z >= borderMaxZ;
                // Cells outside the world, the border or loaded chunks count as full solid cubes,
                // and UNLOADED stops them from ever being broken.
                if (!level.isInWorldBounds(mutable) || outsideBorder || !level.hasChunkAt(mutable)) {
                    flags[index] = BLOCKED | UNLOADED;
                    boxes[index] = new double[] {x, y, z, x + 1.0D, y + 1.0D, z + 1.0D};
                    continue;
                }
                BlockState state = level.getBlockState(mutable);
                VoxelShape shape = state.getCollisionShape(level, mutable, collisionContext);
                if (!shape.isEmpty()) {
                    flags[index] |= BLOCKED;
                    List<AABB> localBoxes = shape.toAabbs();
                    double[] copied = new double[localBoxes.size() * 6];
                    int offset = 0;
                    for (AABB box : localBoxes) {
                        copied[offset++] = box.minX + x;
                        copied[offset++] = box.minY + y;
                        copied[offset++] = box.minZ + z;
                        copied[offset++] = box.maxX + x;
                        copied[offset++] = box.maxY + y;
                        copied[offset++] = box.maxZ + z;
                    }
                    boxes[index] = copied;
                }
                if (!state.getFluidState().isEmpty()) {
                    flags[index] |= FLUID;
                }
                // Negative hardness marks unbreakable blocks; blocks with block entities are never
                // breakable.
                if (!state.isAir() && !(state.getBlock() instanceof EntityBlock)) {
                    float hardness = state.getDestroySpeed(level, mutable);
                    if (hardness >= 0.0F && hardness <= maximumBreakHardness) {
                        flags[index] |= BREAKABLE;
                    }
                }
            }
            return cursor >= flags.length;
        }

        /**
         * The break hardness limit and collision context are not passed on; they are already
         * applied to the flags and boxes.
         */
        private WorldSnapshot finish() {
            return new WorldSnapshot(generation, targetId, dimension, start, goal, targetInsideBounds,
                    minX, minY, minZ, sizeX, sizeY, sizeZ, flags, boxes, entityBoxes, playerWidth,
                    playerHeight, maxStep, maxJump, maxFall, borderMinX, borderMaxX, borderMinZ,
                    borderMaxZ, stopDistance, confinedRadius, maxVisitedNodes, timeBudgetNanos);
        }

        private static double[] copyBox(AABB box) {
            return new double[] {box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ};
        }
    }

    /**
     * Plain data read only by the worker once finish has built it.
     */
    private static final class WorldSnapshot {
        private final int generation;
        private final int targetId;
        private final ResourceLocation dimension;
        private final Vec3 start;
        private final Vec3 goal;
        private final boolean targetInsideBounds;
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int sizeX;
        private final int sizeY;
        private final int sizeZ;
        private final byte[] flags;
        private final double[][] boxes;
        private final double[][] entityBoxes;
        private final double playerWidth;
        private final double playerHeight;
        private final double maxStep;
        private final double maxJump;
        private final double maxFall;
        private final double borderMinX;
        private final double borderMaxX;
        private final double borderMinZ;
        private final double borderMaxZ;
        private final double stopDistance;
        private final int confinedRadius;
        private final int maxVisitedNodes;
        private final long timeBudgetNanos;

        private WorldSnapshot(
                int generation,
                int targetId,
                ResourceLocation dimension,
                Vec3 start,
                Vec3 goal,
                boolean targetInsideBounds,
                int minX,
                int minY,
                int minZ,
                int sizeX,
                int sizeY,
                int sizeZ,
                byte[] flags,
                double[][] boxes,
                double[][] entityBoxes,
                double playerWidth,
                double playerHeight,
                double maxStep,
                double maxJump,
                double maxFall,
                double borderMinX,
                double borderMaxX,
                double borderMinZ,
                double borderMaxZ,
                double stopDistance,
                int confinedRadius,
                int maxVisitedNodes,
                long timeBudgetNanos) {
            this.generation = generation;
            this.targetId = targetId;
            this.dimension = dimension;
            this.start = start;
            this.goal = goal;
            this.targetInsideBounds = targetInsideBounds;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.flags = flags;
            this.boxes = boxes;
            this.entityBoxes = entityBoxes;
            this.playerWidth = playerWidth;
            this.playerHeight = playerHeight;
            this.maxStep = maxStep;
            this.maxJump = maxJump;
            this.maxFall = maxFall;
            this.borderMinX = borderMinX;
            this.borderMaxX = borderMaxX;
            this.borderMinZ = borderMinZ;
            this.borderMaxZ = borderMaxZ;
            this.stopDistance = stopDistance;
            this.confinedRadius = confinedRadius;
            this.maxVisitedNodes = maxVisitedNodes;
            this.timeBudgetNanos = timeBudgetNanos;
        }

        /**
         * Collects the tops of every box covering the column center, merges tops within 0.001 and
         * sorts them upward. A bottom slab at y 64 gives 64.5.
         */
        private List<Double> surfaceHeights(int x, int z) {
            List<Double> heights = new ArrayList<>();
            double centerX = x + 0.5D;
            double centerZ = z + 0.5D;
            for (int y = minY; y < minY + sizeY; y++) {
                double[] cell = cellBoxes(x, y, z);
                if (cell == null) {
                    continue;
                }
                for (int offset = 0; offset < cell.length; offset += 6) {
                    if (cell[offset] - EPSILON > centerX
                            || cell[offset + 3] + EPSILON < centerX
                            || cell[offset + 2] - EPSILON > centerZ
                            || cell[offset + 5] + EPSILON < centerZ) {
                        continue;
                    }
                    double height = cell[offset + 4];
                    boolean duplicate = heights.stream().anyMatch(
                            existing -> Math.abs(existing - height) < 0.001D);
                    if (!duplicate) {
                        heights.add(height);
                    }
                }
            }
            heights.sort(Double::compareTo);
            return heights;
        }

        /**
         * The body box must be clear, something must lie within 0.08 below the feet, and the body
         * must touch no fluid.
         */
        private boolean canStandAt(double centerX, double feetY, double centerZ) {
            double halfWidth = playerWidth * 0.5D - EPSILON;
            if (collides(centerX - halfWidth, feetY + EPSILON, centerZ - halfWidth,
                    centerX + halfWidth, feetY + playerHeight - EPSILON, centerZ + halfWidth)) {
                return false;
            }
            if (!collides(centerX - halfWidth, feetY - 0.08D, centerZ - halfWidth,
                    centerX + halfWidth, feetY + EPSILON, centerZ + halfWidth)) {
                return false;
            }
            return !containsFluid(centerX - halfWidth, feetY + EPSILON, centerZ - halfWidth,
                    centerX + halfWidth, feetY + playerHeight - EPSILON, centerZ + halfWidth);
        }

        /**
         * Anything past the world border or outside the snapshot counts as a collision, so paths
         * never leave scanned space.
         */
        private boolean collides(
                double minBoxX,
                double minBoxY,
                double minBoxZ,
                double maxBoxX,
                double maxBoxY,
                double maxBoxZ) {
            if (minBoxX < borderMinX || maxBoxX > borderMaxX
                    || minBoxZ < borderMinZ || maxBoxZ > borderMaxZ) {
                return true;
            }
            int fromX = Mth.floor(minBoxX + EPSILON);
            int toX = Mth.floor(maxBoxX - EPSILON);
            int fromY = Mth.floor(minBoxY + EPSILON);
            int toY = Mth.floor(maxBoxY - EPSILON);
            int fromZ = Mth.floor(minBoxZ + EPSILON);
            int toZ = Mth.floor(maxBoxZ - EPSILON);
            for (int x = fromX; x <= toX; x++) {
                for (int y = fromY; y <= toY; y++) {
                    for (int z = fromZ; z <= toZ; z++) {
                        if (!inBounds(x, y, z)) {
                            return true;
                        }
                        double[] cell = cellBoxes(x, y, z);
                        if (cell == null) {
                            continue;
                        }
                        for (int offset = 0; offset < cell.length; offset += 6) {
                            if (intersects(cell, offset, minBoxX, minBoxY, minBoxZ,
                                    maxBoxX, maxBoxY, maxBoxZ)) {
                                return true;
                            }
                        }
                    }
                }
            }
            for (double[] entity : entityBoxes) {
                if (intersects(entity, 0, minBoxX, minBoxY, minBoxZ,
                        maxBoxX, maxBoxY, maxBoxZ)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Cells outside the snapshot count as fluid, so standing there is rejected.
         */
        private boolean containsFluid(
                double minBoxX,
                double minBoxY,
                double minBoxZ,
                double maxBoxX,
                double maxBoxY,
                double maxBoxZ) {
            for (int x = Mth.floor(minBoxX); x <= Mth.floor(maxBoxX - EPSILON); x++) {
                for (int y = Mth.floor(minBoxY); y <= Mth.floor(maxBoxY - EPSILON); y++) {
                    for (int z = Mth.floor(minBoxZ); z <= Mth.floor(maxBoxZ - EPSILON); z++) {
                        int index = index(x, y, z);
                        if (index < 0 || (flags[index] & FLUID) != 0) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Requires a solid, breakable cell that was loaded when scanned.
         */
        private boolean isBreakable(BlockPos position) {
            int index = index(position.getX(), position.getY(), position.getZ());
            return index >= 0
                    && (flags[index] & (BLOCKED | UNLOADED | BREAKABLE)) == (BLOCKED | BREAKABLE);
        }

        private double[] cellBoxes(int x, int y, int z) {
            int index = index(x, y, z);
            return index < 0 ? null : boxes[index];
        }

        /**
         * Returns -1 outside the box; the layout puts x fastest, then z, then y.
         */
        private int index(int x, int y, int z) {
            int localX = x - minX;
            int localY = y - minY;
            int localZ = z - minZ;
            if (localX < 0 || localX >= sizeX || localY < 0 || localY >= sizeY
                    || localZ < 0 || localZ >= sizeZ) {
                return -1;
            }
            return (localY * sizeZ + localZ) * sizeX + localX;
        }

        private boolean inBounds(int x, int y, int z) {
            return index(x, y, z) >= 0;
        }

        private static boolean intersects(
                double[] box,
                int offset,
                double minX,
                double minY,
                double minZ,
                double maxX,
                double maxY,
                double maxZ) {
            // Overlap must exceed EPSILON on every axis, so boxes that merely touch do not
            // intersect.
            return box[offset + 3] > minX + EPSILON && box[offset] < maxX - EPSILON
                    && box[offset + 4] > minY + EPSILON && box[offset + 1] < maxY - EPSILON
                    && box[offset + 5] > minZ + EPSILON && box[offset + 2] < maxZ - EPSILON;
        }
    }
}
