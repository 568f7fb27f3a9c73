// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/** A block that keeps a block entity; the level makes it when the block is set. */
public interface EntityBlock {
    @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
