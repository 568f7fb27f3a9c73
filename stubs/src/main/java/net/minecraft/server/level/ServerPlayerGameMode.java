// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** A server player's game mode and its block actions: breaking a block and using an item on one. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean isCreative() { return gameModeForPlayer.isCreative(); }
    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }

    /** Sets the mode; false if it already was that mode. */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        return true;
    }

    /**
     * Breaks the block for the player: refused for spectators, in adventure mode without an item
     * allowed to break it, or when the held item cannot attack blocks; otherwise posts the break
     * event and, unless a listener cancels it, sets the position to air. No drops are made.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        ItemStack tool = player.getMainHandItem();
        if (gameModeForPlayer == GameType.SPECTATOR) return false;
        if (gameModeForPlayer == GameType.ADVENTURE && !player.mayBuild()
                && (tool.isEmpty() || !tool.canBreakBlockInAdventureMode(new BlockInWorld(level, pos, false)))) return false;
        if (!tool.isEmpty() && !tool.getItem().canAttackBlock(state, level, pos, player)) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        return level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Uses the stack on the hit block face: posts the right-click-block event (canceled: FAIL);
     * a block item places its block in the clicked position if that is replaceable, else next to
     * the clicked face, when the space is free of living entities (CONSUME, one item used unless
     * creative). Other items have no block use here (PASS).
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockPos clicked = hit.getBlockPos();
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, clicked, hit)).isCanceled()) return InteractionResult.FAIL;
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem blockItem)) return InteractionResult.PASS;
        if (gameModeForPlayer == GameType.ADVENTURE && !player.mayBuild()) return InteractionResult.PASS;
        BlockPos target = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(hit.getDirection());
        BlockState placed = blockItem.getBlock().defaultBlockState();
        if (!level.getBlockState(target).canBeReplaced() || !level.isInWorldBounds(target) || !level.mayInteract(player, target)
                || !level.isUnobstructed(placed, target, CollisionContext.of(player))) return InteractionResult.FAIL;
        level.setBlock(target, placed, 11);
        if (!isCreative()) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
