/*
 * Automates terrain actions for a player who is in emergency takeover and has permanent Ciel.
 * handleIntent takes requests sent through RequestCielTerrainActionPayload: it throttles each
 * player by game time, places a pillar block at once, or checks a break target, fires the
 * start-break hooks and records a BreakState. onPlayerTick then advances that break every tick
 * until progress reaches 1, and destroys the block through the player's game mode. Per-player
 * state lives in three static maps keyed by UUID, and reset clears them on logout and dimension
 * change. Tools and pillar items are used by swapping their slot into the main hand for the length
 * of one action.
 */
package com.galroro.ability.skill.ciel;

import com.galroro.config.CielConfig;
import com.galroro.network.RequestCielTerrainActionPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "galroro")
public final class CielTakeoverTerrainHandler {
    /**
     * The break in progress for each player. There is at most one per player, because a new entry
     * is put only after clearBreak has removed the old one.
     */
    private static final Map<UUID, BreakState> BREAKING = new HashMap<>();
    /**
     * Game time before which another PLACE_PILLAR request from this player is ignored.
     */
    private static final Map<UUID, Long> NEXT_PLACE_TIME = new HashMap<>();
    /**
     * Game time before which another break request is ignored. It is set two ticks ahead on each
     * request that reaches the throttle, so it is stamped even when the target is then rejected.
     */
    private static final Map<UUID, Long> NEXT_BREAK_REQUEST_TIME = new HashMap<>();

    private CielTakeoverTerrainHandler() {
    }

    /**
     * CANCEL_BREAK, or losing the takeover conditions, aborts any current break. PLACE_PILLAR
     * cancels any break and then runs at most once per clamped interval. Any other action starts a
     * break at the position, unless that same position is already being broken.
     */
    public static void handleIntent(ServerPlayer player, RequestCielTerrainActionPayload.Action action,
                                    BlockPos suppliedPosition) {
        if (action == null || suppliedPosition == null) {
            return;
        }
        if (action == RequestCielTerrainActionPayload.Action.CANCEL_BREAK) {
            clearBreak(player);
            return;
        }
        if (!canAutomateTerrain(player)) {
            clearBreak(player);
            return;
        }
        // The position is kept in BreakState across ticks, so a possibly mutable BlockPos from the
        // caller is pinned with immutable().
        BlockPos position = suppliedPosition.immutable();
        CielConfig.CielSettings config = CielConfig.settings();
        if (action == RequestCielTerrainActionPayload.Action.PLACE_PILLAR) {
            clearBreak(player);
            long now = player.level().getGameTime();
            if (now < NEXT_PLACE_TIME.getOrDefault(player.getUUID(), 0L)) {
                return;
            }
            // The interval is clamped to 1..40 ticks. For example, a configured 0 becomes 1, so a
            // placement at game time 100 blocks further placements until time 101.
            NEXT_PLACE_TIME.put(player.getUUID(), now + clamp(
                    config.takeoverEscapeActionIntervalTicks, 1, 40));
            tryPlacePillar(player, position, config);
            return;
        }
        BreakState current = BREAKING.get(player.getUUID());
        // A repeated request for the block already being broken returns here, so its accumulated
        // progress is not reset.
        if (current != null && current.position.equals(position)) {
            return;
        }
        long now = player.level().getGameTime();
        if (now < NEXT_BREAK_REQUEST_TIME.getOrDefault(player.getUUID(), 0L)) {
            return;
        }
        NEXT_BREAK_REQUEST_TIME.put(player.getUUID(), now + 2L);
        if (!config.takeoverTerrainEscape || !config.takeoverEscapeBreakBlocks
                || !isValidBreakTarget(player, position, config)) {
            clearBreak(player);
            return;
        }
        BlockState initialBlock = player.level().getBlockState(position);
        // -1 means no inventory slot can break this block in the player's current game mode.
        int initialToolSlot = findBestToolSlot(player, initialBlock, position);
        if (initialToolSlot == -1
                || !fireStartBreakHooks(player, position, initialBlock, initialToolSlot)) {
            clearBreak(player);
            return;
        }
        // The start hooks can change the block. If they did, no new break is recorded, and an
        // existing break for another position is left as it is.
        if (!player.level().getBlockState(position).equals(initialBlock)) {
            return;
        }
        // The previous break is cleared, firing its abort hook, only once the new one is certain.
        // The first tool rescan is due 10 ticks after the start.
        clearBreak(player);
        BREAKING.put(player.getUUID(),
                new BreakState(position, initialBlock, initialToolSlot, now + 10L));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        BreakState state = BREAKING.get(player.getUUID());
        if (state == null) {
            return;
        }
        CielConfig.CielSettings config = CielConfig.settings();
        if (!canAutomateTerrain(player) || !config.takeoverTerrainEscape
                || !config.takeoverEscapeBreakBlocks
                || !isValidBreakTarget(player, state.position, config)) {
            clearBreak(player);
            return;
        }
        BlockState block = player.level().getBlockState(state.position);
        if (!block.equals(state.initialBlock)) {
            clearBreak(player);
            return;
        }
        long now = player.level().getGameTime();
        // The inventory may change while breaking, so the best tool is rescanned every 10 ticks,
        // or immediately if no slot was known.
        if (state.toolSlot == -1 || now >= state.nextToolScanTime) {
            state.toolSlot = findBestToolSlot(player, block, state.position);
            state.nextToolScanTime = now + 10L;
        }
        int toolSlot = state.toolSlot;
        if (toolSlot == -1) {
            clearBreak(player);
            return;
        }
        // Creative mode finishes in one tick. Otherwise the per-tick destroy progress is measured
        // with the tool swapped into the main hand, without an inventory sync, because the swap is
        // undone straight after.
        float progress = player.gameMode.isCreative() ? 1.0F : withMainHandSlot(player, toolSlot, false,
                () -> block.getDestroyProgress(player, player.level(), state.position));
        // The multiplier is clamped to 0.05..20. For example, a raw progress of 0.05 per tick with
        // multiplier 2 gives 0.1, so the block breaks after 10 ticks.
        progress *= (float) clamp(config.takeoverEscapeBreakSpeedMultiplier, 0.05D, 20.0D);
        state.progress += Math.max(0.0F, progress);
        // The crack stage is progress × 10, capped at 9. For example, progress 0.57 shows stage 5.
        player.level().destroyBlockProgress(player.getId(), state.position,
                Math.min(9, (int) (state.progress * 10.0F)));
        // The arm swings every fifth tick to show the ongoing break.
        if (player.tickCount % 5 == 0) {
            player.swing(InteractionHand.MAIN_HAND, true);
        }
        if (state.progress < 1.0F) {
            return;
        }

        // Finishing fires the STOP_DESTROY_BLOCK hook, and a canceled stop leaves the block in
        // place. The state is cleared either way, and the abort hook is sent only when the stop
        // was canceled.
        boolean stopAccepted = withMainHandSlot(player, toolSlot, true, () -> CielEmergencyController
                .runAutomatedBoolean(() -> {
                    PlayerInteractEvent.LeftClickBlock stop = CommonHooks.onLeftClickBlock(
                            player, state.position, Direction.UP,
                            ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK);
                    if (stop.isCanceled()) {
                        return false;
                    }
                    player.gameMode.destroyBlock(state.position);
                    return true;
                }));
        clearBreak(player, !stopAccepted);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reset(player);
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reset(player);
        }
    }

    /**
     * Drops the current break (firing its abort hook) and both request throttles.
     */
    static void reset(ServerPlayer player) {
        clearBreak(player);
        NEXT_PLACE_TIME.remove(player.getUUID());
        NEXT_BREAK_REQUEST_TIME.remove(player.getUUID());
    }

    /**
     * Every terrain action requires all four conditions, and they are checked again on each tick
     * of a break.
     */
    private static boolean canAutomateTerrain(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && CielState.isEmergencyTakeover(player)
                && CielPassiveHandler.hasPermanentCiel(player);
    }

    /**
     * Places a block at the position directly under the player's feet by simulating a sneaking
     * right-click on the top face of the block below it. It returns true only when the expected
     * block is actually at the position afterwards.
     */
    private static boolean tryPlacePillar(ServerPlayer player, BlockPos position, CielConfig.CielSettings config) {
        if (!config.takeoverTerrainEscape || !config.takeoverEscapePlaceBlocks
                || !isReachableAction(player, position)
                || !isPillarBelowPlayer(player, position)) {
            return false;
        }
        int slot = findPillarSlot(player, position);
        if (slot == -1) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        ItemStack source = player.getInventory().getItem(slot);
        // The placement is refused for block-entity blocks, a position that cannot be replaced or
        // already has a block entity, or a block below with no collision to rest on.
        if (!(source.getItem() instanceof BlockItem blockItem)
                || blockItem.getBlock() instanceof EntityBlock
                || !level.getBlockState(position).canBeReplaced()
                || level.getBlockEntity(position) != null
                || level.getBlockState(position.below()).getCollisionShape(
                level, position.below()).isEmpty()) {
            return false;
        }
        // This check keeps the block from being placed into space occupied by an entity.
        if (!level.isUnobstructed(blockItem.getBlock().defaultBlockState(), position,
                CollisionContext.of(player))
                || !level.mayInteract(player, position)
                || !player.mayUseItemAt(position, Direction.UP, source)) {
            return false;
        }
        BlockPos support = position.below();
        BlockHitResult hit = new BlockHitResult(new Vec3(
                position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D),
                Direction.UP, support, false);
        InteractionResult result;
        // Shift is held so that useItemOn places the item instead of triggering the support
        // block's own use action. The earlier shift state is restored in finally, even if the
        // action throws.
        boolean previousShift = player.isShiftKeyDown();
        try {
            player.setShiftKeyDown(true);
            result = withMainHandSlot(player, slot, true, () -> CielEmergencyController
                    .runAutomatedAction(() -> player.gameMode.useItemOn(player, level,
                            player.getMainHandItem(), InteractionHand.MAIN_HAND, hit)));
        } finally {
            player.setShiftKeyDown(previousShift);
        }
        // A consumed action alone is not enough; the placed block must also be present at the
        // position.
        if (result.consumesAction() && level.getBlockState(position).is(blockItem.getBlock())) {
            player.swing(InteractionHand.MAIN_HAND, true);
            return true;
        }
        return false;
    }

    /**
     * The target must be reachable, beside or within the player's body, solid, free of a block
     * entity, and no harder than the configured maximum (clamped to 0..100). Negative hardness,
     * which marks unbreakable blocks, is refused.
     */
    private static boolean isValidBreakTarget(ServerPlayer player, BlockPos position, CielConfig.CielSettings config) {
        if (!isReachableAction(player, position) || !isEscapeBreakPosition(player, position)
                || !player.level().mayInteract(player, position)) {
            return false;
        }
        BlockState state = player.level().getBlockState(position);
        if (state.isAir() || state.getCollisionShape(player.level(), position).isEmpty()
                || player.level().getBlockEntity(position) != null) {
            return false;
        }
        float hardness = state.getDestroySpeed(player.level(), position);
        return hardness >= 0.0F && hardness <= clamp(
                config.takeoverEscapeMaximumBreakHardness, 0.0D, 100.0D);
    }

    /**
     * The target must pass the world bounds, the world border and the vanilla interaction range
     * with 1 block of slack. It then also has to fit a tighter box: horizontal Chebyshev distance
     * from the block centre at most 2, and vertical distance from the eyes at most 4. For example,
     * a player at x 10.3 and a block at x 12 give a centre offset of 2.2, which is rejected.
     */
    private static boolean isReachableAction(ServerPlayer player, BlockPos position) {
        if (!player.level().isInWorldBounds(position)
                || !player.level().getWorldBorder().isWithinBounds(position)
                || !player.canInteractWithBlock(position, 1.0D)) {
            return false;
        }
        double horizontal = Math.max(Math.abs(position.getX() + 0.5D - player.getX()),
                Math.abs(position.getZ() + 0.5D - player.getZ()));
        double vertical = Math.abs(position.getY() + 0.5D - player.getEyeY());
        return horizontal <= 2.0D && vertical <= 4.0D;
    }

    /**
     * The block centre must be within 0.8 horizontally, and the player's feet 0.9..1.5 above the
     * block's base. For example, feet at y 65.0 and a block at y 64 give 1.0, which is accepted; a
     * block at y 63 gives 2.0, which is rejected.
     */
    private static boolean isPillarBelowPlayer(ServerPlayer player, BlockPos position) {
        double horizontal = Math.max(Math.abs(position.getX() + 0.5D - player.getX()),
                Math.abs(position.getZ() + 0.5D - player.getZ()));
        double heightAbovePosition = player.getBoundingBox().minY - position.getY();
        return horizontal <= 0.8D && heightAbovePosition >= 0.9D && heightAbovePosition <= 1.5D;
    }

    /**
     * The allowed positions are the feet column and its four orthogonal neighbours, with diagonals
     * excluded by the dx/dz test. They span the feet level up to the block holding the top of the
     * bounding box. For example, minY 64.0 and maxY 65.8 allow levels 64..65.
     */
    private static boolean isEscapeBreakPosition(ServerPlayer player, BlockPos position) {
        BlockPos feet = BlockPos.containing(player.getX(), player.getBoundingBox().minY + 0.01D,
                player.getZ());
        int dx = Math.abs(position.getX() - feet.getX());
        int dz = Math.abs(position.getZ() - feet.getZ());
        int minimumY = feet.getY();
        int maximumY = Mth.floor(player.getBoundingBox().maxY + 0.0001D);
        return dx <= 1 && dz <= 1 && (dx == 0 || dz == 0)
                && position.getY() >= minimumY && position.getY() <= maximumY;
    }

    /**
     * Tag priority is the outer loop, so a dirt-tagged stack anywhere beats a stone-tagged stack
     * in the selected slot. Within one tag the order is the selected slot, then slots from 0
     * upward, then the offhand. The result is -1 if nothing matches.
     */
    private static int findPillarSlot(ServerPlayer player, BlockPos position) {
        Inventory inventory = player.getInventory();
        for (TagKey<Item> priority : CielTakeoverTerrainTags.PILLAR_PRIORITY) {
            int selected = inventory.selected;
            if (isUsablePillarStack(player, inventory.getItem(selected), priority, position)) {
                return selected;
            }
            for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
                if (slot != selected && isUsablePillarStack(
                        player, inventory.getItem(slot), priority, position)) {
                    return slot;
                }
            }
            if (isUsablePillarStack(player, inventory.getItem(Inventory.SLOT_OFFHAND),
                    priority, position)) {
                return Inventory.SLOT_OFFHAND;
            }
        }
        return -1;
    }

    /**
     * Only full-cube, feature-enabled block items that the player may use at the position qualify.
     */
    private static boolean isUsablePillarStack(ServerPlayer player, ItemStack stack,
                                               TagKey<Item> priority, BlockPos position) {
        if (stack.isEmpty() || !stack.is(priority)
                || !(stack.getItem() instanceof BlockItem blockItem)
                || blockItem.getBlock() instanceof EntityBlock) {
            return false;
        }
        BlockState state = blockItem.getBlock().defaultBlockState();
        return state.isCollisionShapeFullBlock(player.level(), player.blockPosition())
                && blockItem.getBlock().isEnabled(player.level().enabledFeatures())
                && player.mayUseItemAt(position, Direction.UP, stack);
    }

    /**
     * The search starts from the selected slot, and only a strictly higher score replaces the
     * best. On ties the selected slot is kept, otherwise the earliest slot, with the offhand
     * checked last. If every slot scores negative infinity, the result is -1.
     */
    private static int findBestToolSlot(ServerPlayer player, BlockState state, BlockPos position) {
        Inventory inventory = player.getInventory();
        int bestSlot = inventory.selected;
        double bestScore = toolScore(player, inventory.getItem(bestSlot), state, position);
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            double score = toolScore(player, inventory.getItem(slot), state, position);
            if (score > bestScore) {
                bestScore = score;
                bestSlot = slot;
            }
        }
        double offhandScore = toolScore(player, inventory.getItem(Inventory.SLOT_OFFHAND),
                state, position);
        if (offhandScore > bestScore) {
            bestScore = offhandScore;
            bestSlot = Inventory.SLOT_OFFHAND;
        }
        return Double.isFinite(bestScore) ? bestSlot : -1;
    }

    /**
     * Being the correct tool for drops adds 1000. For example, a correct tool with speed 1 scores
     * 1001 and beats a wrong tool with speed 8, which scores 8. An empty hand scores 1, and
     * negative infinity marks a slot that cannot break the block.
     */
    private static double toolScore(ServerPlayer player, ItemStack stack, BlockState state,
                                    BlockPos position) {
        if (!stack.isEmpty() && !stack.getItem().canAttackBlock(state, player.level(),
                position, player)) {
            return Double.NEGATIVE_INFINITY;
        }
        if (!canBreakInCurrentMode(player, stack, position)) {
            return Double.NEGATIVE_INFINITY;
        }
        if (stack.isEmpty()) {
            return 1.0D;
        }
        return stack.getDestroySpeed(state)
                + (stack.isCorrectToolForDrops(state) ? 1000.0D : 0.0D);
    }

    /**
     * Modes without placing restrictions, or a player allowed to build, always pass. In a
     * restricted mode, breaking needs a non-empty stack whose can-break predicate accepts the
     * block, and spectators never qualify.
     */
    private static boolean canBreakInCurrentMode(ServerPlayer player, ItemStack stack,
                                                 BlockPos position) {
        GameType mode = player.gameMode.getGameModeForPlayer();
        if (!mode.isBlockPlacingRestricted() || player.mayBuild()) {
            return true;
        }
        return mode != GameType.SPECTATOR && !stack.isEmpty() && stack.canBreakBlockInAdventureMode(
                new BlockInWorld(player.level(), position, false));
    }

    /**
     * Emulates the start of a left-click. It fires the START_DESTROY_BLOCK hook and returns false
     * if that is canceled. Otherwise it applies the main-hand item's on-hit enchantment effects,
     * then calls block.attack unless the event set block use to FALSE.
     */
    private static boolean fireStartBreakHooks(ServerPlayer player, BlockPos position,
                                               BlockState block, int toolSlot) {
        return withMainHandSlot(player, toolSlot, true, () -> CielEmergencyController
                .runAutomatedAction(() -> {
                    PlayerInteractEvent.LeftClickBlock leftClick = CommonHooks.onLeftClickBlock(
                            player, position, Direction.UP,
                            ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK);
                    if (leftClick.isCanceled()) {
                        return false;
                    }
                    EnchantmentHelper.onHitBlock(player.serverLevel(), player.getMainHandItem(),
                            player, player, EquipmentSlot.MAINHAND, Vec3.atCenterOf(position),
                            block, stack -> player.onEquippedItemBroken(stack, EquipmentSlot.MAINHAND));
                    if (leftClick.getUseBlock() != TriState.FALSE) {
                        block.attack(player.level(), position, player);
                    }
                    return true;
                }));
    }

    // Temporarily swaps the given slot into the main hand while the action runs.
    private static <T> T withMainHandSlot(ServerPlayer player, int slot, boolean synchronize,
                                          Supplier<T> action) {
        Inventory inventory = player.getInventory();
        int selected = inventory.selected;
        // When the slot is already selected, no swap happens, but the optional sync still runs in
        // finally.
        if (slot == selected) {
            try {
                return action.get();
            } finally {
                if (synchronize) {
                    synchronizeInventory(player);
                }
            }
        }
        ItemStack originalMainHand = inventory.getItem(selected);
        ItemStack selectedStack = inventory.getItem(slot);
        inventory.setItem(selected, selectedStack);
        inventory.setItem(slot, originalMainHand);
        try {
            return action.get();
        } finally {
            // Both slots are read back after the action, so a stack the action damaged or replaced
            // follows the swap back to its source slot.
            ItemStack changedSelectedStack = inventory.getItem(selected);
            ItemStack changedSourceStack = inventory.getItem(slot);
            inventory.setItem(slot, changedSelectedStack);
            inventory.setItem(selected, changedSourceStack);
            if (synchronize) {
                synchronizeInventory(player);
            }
        }
    }

    /**
     * Marks the inventory changed and broadcasts the player's inventory menu, plus any other open
     * container, so the client sees the swaps.
     */
    private static void synchronizeInventory(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        if (player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    private static void clearBreak(ServerPlayer player) {
        clearBreak(player, true);
    }

    /**
     * Removes the player's break state. When notifyAbort is set, it fires the ABORT_DESTROY_BLOCK
     * hook with the tool swapped in, falling back to the selected slot when no tool slot was
     * known. It clears the crack overlay with stage -1 in either case.
     */
    private static void clearBreak(ServerPlayer player, boolean notifyAbort) {
        BreakState removed = BREAKING.remove(player.getUUID());
        if (removed != null) {
            if (notifyAbort) {
                withMainHandSlot(player, removed.toolSlot == -1 ? player.getInventory().selected
                        : removed.toolSlot, true, () -> CielEmergencyController
                        .runAutomatedAction(() -> CommonHooks.onLeftClickBlock(player,
                                removed.position, Direction.UP,
                                ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK)));
            }
            player.level().destroyBlockProgress(player.getId(), removed.position, -1);
        }
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Progress of one automated break. The position and initial block are fixed at the start,
     * progress adds up each tick, and the tool slot and next scan time are refreshed by
     * onPlayerTick.
     */
    private static final class BreakState {
        private final BlockPos position;
        private final BlockState initialBlock;
        private float progress;
        private int toolSlot;
        private long nextToolScanTime;

        private BreakState(BlockPos position, BlockState initialBlock, int toolSlot,
                           long nextToolScanTime) {
            this.position = position;
            this.initialBlock = initialBlock;
            this.toolSlot = toolSlot;
            this.nextToolScanTime = nextToolScanTime;
        }
    }
}
