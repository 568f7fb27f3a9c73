// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block. There is one instance per block and property values, so == compares states. */
public final class BlockState {
    private final Block block;
    private final Map<IntegerProperty, Integer> values;
    private final FluidState fluid;

    public BlockState(Block block, Map<IntegerProperty, Integer> values) {
        this.block = block;
        this.values = values;
        this.fluid = block.fluidAmount() == 0 ? FluidState.EMPTY : new FluidState(block.fluidAmount());
    }

    public Block getBlock() { return block; }
    public Holder<Block> getBlockHolder() { return block.builtInRegistryHolder(); }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }
    public boolean is(Holder<Block> holder) { return holder.value() == block; }

    public boolean isAir() { return block.isAir(); }
    public boolean canBeReplaced() { return block.isReplaceable(); }
    public FluidState getFluidState() { return fluid; }
    public boolean requiresCorrectToolForDrops() { return block.requiresCorrectToolForDrops(); }

    public boolean hasProperty(IntegerProperty p) { return values.containsKey(p); }

    public Integer getValue(IntegerProperty p) {
        Integer v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return v;
    }

    public BlockState setValue(IntegerProperty p, int value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        if (value < p.min() || value > p.max()) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + block);
        Map<IntegerProperty, Integer> copy = new LinkedHashMap<>(values);
        copy.put(p, value);
        return block.stateOf(copy);
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(Level level, BlockPos pos, CollisionContext context) { return block.getCollisionShape(this, level, pos, context); }

    /**
     * Compares by reference to Shapes.block(), while Minecraft compares geometry, so an equal full
     * cube built separately fails here.
     */
    public boolean isCollisionShapeFullBlock(Level level, BlockPos pos) { return getCollisionShape(level, pos) == Shapes.block(); }

    /** Whether the face covers the whole side of the block (only full-block shapes do here). */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        // The face is ignored and only a box covering the whole cube counts, so a bottom slab's
        // down face isn't sturdy here, unlike Minecraft.
        for (AABB box : getCollisionShape(level, pos).toAabbs()) {
            if (box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1) return true;
        }
        return false;
    }

    /** The hardness; -1 for unbreakable blocks. */
    public float getDestroySpeed(Level level, BlockPos pos) { return block.defaultDestroyTime(); }

    /** The share of the block a player's main-hand item breaks per tick (1 or more breaks it at once). */
    public float getDestroyProgress(Player player, Level level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        if (hardness == -1.0F) return 0.0F;
        ItemStack tool = player.getMainHandItem();
        boolean correct = !requiresCorrectToolForDrops() || (!tool.isEmpty() && tool.isCorrectToolForDrops(this));
        // Only the held item's speed counts here; Minecraft's player speed also applies
        // efficiency, haste, mining fatigue and underwater or off-ground slowdowns.
        float speed = tool.isEmpty() ? 1.0F : tool.getDestroySpeed(this);
        return speed / hardness / (correct ? 30.0F : 100.0F);
    }

    public void attack(Level level, BlockPos pos, Player player) { block.attack(this, level, pos, player); }

    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
