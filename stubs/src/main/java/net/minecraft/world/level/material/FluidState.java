// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** The fluid in a block: an amount of 0 (none) to 8 (a source). */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(0);

    private final int amount;

    public FluidState(int amount) { this.amount = amount; }

    public boolean isEmpty() { return amount == 0; }
    public boolean isSource() { return amount == 8; }
    public int getAmount() { return amount; }
    public float getOwnHeight() { return amount / 9.0F; }
    public float getHeight(Level level, BlockPos pos) { return getOwnHeight(); }
}
