// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.block.state.properties;

/** Shared block state properties. */
public final class BlockStateProperties {
    public static final IntegerProperty AGE_7 = IntegerProperty.create("age", 0, 7);

    private BlockStateProperties() {}
}
