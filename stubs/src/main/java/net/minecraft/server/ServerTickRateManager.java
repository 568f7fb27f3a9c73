// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.server;

import net.minecraft.world.TickRateManager;

/** The server's tick rate manager: freezing, stepping while frozen, and sprinting. */
public class ServerTickRateManager extends TickRateManager {
    private long remainingSprintTicks;
    private final MinecraftServer server;

    public ServerTickRateManager(MinecraftServer server) { this.server = server; }

    public MinecraftServer server() { return server; }

    /** Runs the given number of ticks while frozen; false when not frozen. */
    public boolean stepGameIfPaused(int ticks) {
        if (!isFrozen()) return false;
        frozenTicksToRun = ticks;
        return true;
    }

    /** Stops a step in progress; false if none was. */
    public boolean stopStepping() {
        if (frozenTicksToRun <= 0) return false;
        frozenTicksToRun = 0;
        return true;
    }

    /** Runs the ticks as fast as possible (the stand-in's ticks are driven by its caller, so this only counts them). */
    public boolean requestGameToSprint(int ticks) {
        boolean was = remainingSprintTicks > 0;
        remainingSprintTicks = ticks;
        return was;
    }

    /** Ends a sprint; false if none was running. */
    public boolean stopSprinting() {
        if (remainingSprintTicks <= 0) return false;
        remainingSprintTicks = 0;
        return true;
    }

    public boolean isSprinting() { return remainingSprintTicks > 0; }

    @Override
    public void tick() {
        super.tick();
        if (remainingSprintTicks > 0) remainingSprintTicks--;
    }
}
