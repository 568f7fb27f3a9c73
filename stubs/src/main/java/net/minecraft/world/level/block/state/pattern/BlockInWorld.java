// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.block.state.pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block position in a level, its state read on first use. */
public class BlockInWorld {
    private final Level level;
    private final BlockPos pos;
    private BlockState state;

    public BlockInWorld(Level level, BlockPos pos, boolean loadChunks) { this.level = level; this.pos = pos.immutable(); }

    public BlockState getState() { if (state == null) state = level.getBlockState(pos); return state; }
    public BlockPos getPos() { return pos; }
    public Level getLevel() { return level; }
}
