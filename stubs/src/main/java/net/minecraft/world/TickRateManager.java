// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * The tick rate and the frozen state of a level. While frozen, game elements (entities other than
 * players, game time, weather) only run for the ticks left to step.
 */
public class TickRateManager {
    protected float tickrate = 20.0F;
    protected boolean isFrozen;
    protected int frozenTicksToRun;
    protected boolean runGameElements = true;

    public void setTickRate(float rate) { tickrate = Math.max(rate, 1.0F); }
    public float tickrate() { return tickrate; }
    public long nanosecondsPerTick() { return (long) (1.0E9 / tickrate); }

    public int frozenTicksToRun() { return frozenTicksToRun; }
    public boolean runsNormally() { return runGameElements; }
    public boolean isSteppingForward() { return frozenTicksToRun > 0; }
    public void setFrozenTicksToRun(int ticks) { frozenTicksToRun = ticks; }
    public void setFrozen(boolean frozen) { isFrozen = frozen; }
    public boolean isFrozen() { return isFrozen; }

    /** Once per server tick, before the levels tick. */
    public void tick() {
        runGameElements = !isFrozen || frozenTicksToRun > 0;
        if (frozenTicksToRun > 0) frozenTicksToRun--;
    }

    public boolean isEntityFrozen(Entity entity) { return !runsNormally() && !(entity instanceof Player); }
}
