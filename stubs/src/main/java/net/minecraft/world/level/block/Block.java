// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A kind of block: its hardness, collision and fluid, and its states (one per property combination). */
public class Block {
    private final Properties properties;
    private final List<IntegerProperty> stateProperties;
    private final Map<Map<IntegerProperty, Integer>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        List<IntegerProperty> list = new ArrayList<>();
        createBlockStateDefinition(list);
        this.stateProperties = List.copyOf(list);
        Map<IntegerProperty, Integer> values = new LinkedHashMap<>();
        for (IntegerProperty p : stateProperties) values.put(p, p.min());
        this.defaultState = stateOf(values);
    }

    /** Subclasses add the properties their states have. */
    protected void createBlockStateDefinition(List<IntegerProperty> builder) {}

    public BlockState defaultBlockState() { return defaultState; }

    public List<IntegerProperty> getStateProperties() { return stateProperties; }

    /** The one state of this block with these property values. */
    public BlockState stateOf(Map<IntegerProperty, Integer> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    public Holder<Block> builtInRegistryHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(this); }

    public boolean isEnabled(FeatureFlagSet enabled) { return FeatureFlagSet.EMPTY.isSubsetOf(enabled); }

    public float defaultDestroyTime() { return properties.destroyTime; }
    public float getExplosionResistance() { return properties.explosionResistance; }
    public boolean hasCollision() { return properties.hasCollision; }
    public boolean isAir() { return properties.air; }
    public boolean isReplaceable() { return properties.replaceable; }
    public boolean requiresCorrectToolForDrops() { return properties.requiresCorrectTool; }
    public int fluidAmount() { return properties.fluidAmount; }

    public VoxelShape getCollisionShape(BlockState state, Level level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? Shapes.block() : Shapes.empty();
    }

    /** Called when a player starts hitting the block; plain blocks do nothing. */
    public void attack(BlockState state, Level level, BlockPos pos, Player player) {}

    /** Drops the stack as an item entity in the middle of the block (server side only). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // The game also skips the drop when doTileDrops is off and sets the default pickup delay
        // on the item entity; neither happens here.
        if (level.isClientSide() || stack.isEmpty()) return;
        double x = pos.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5 - 0.125;
        double z = pos.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack));
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    /** How a block behaves; set once when the block is made. */
    public static class Properties {
        float destroyTime, explosionResistance;
        boolean hasCollision = true, air, replaceable, requiresCorrectTool;
        int fluidAmount;

        public static Properties of() { return new Properties(); }

        /**
         * The resistance is stored as given, while the game clamps a negative explosion resistance
         * to 0.
         */
        public Properties strength(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; this.explosionResistance = explosionResistance; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties noCollission() { hasCollision = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { air = true; return noCollission().replaceable(); }
        public Properties requiresCorrectToolForDrops() { requiresCorrectTool = true; return this; }
        /** A fluid source block: no collision, replaceable, holding a full fluid. */
        public Properties liquid() { fluidAmount = 8; return noCollission().replaceable(); }
    }
}
