// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A crop that grows through ages 0 to 7. */
public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(List<IntegerProperty> builder) { builder.add(AGE); }

    public int getMaxAge() { return AGE.max(); }
    public int getAge(BlockState state) { return state.getValue(AGE); }
    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }
    /**
     * Clamps the age into range, whereas Minecraft's getStateForAge throws
     * IllegalArgumentException for an age outside 0..7.
     */
    public BlockState getStateForAge(int age) { return stateOf(Map.of(AGE, Math.min(Math.max(age, 0), getMaxAge()))); }
}
