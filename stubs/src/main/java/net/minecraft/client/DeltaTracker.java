// Stand-in for Minecraft 1.21.1 (client timing): written from galroro's call sites.
package net.minecraft.client;

/** Frame timing: the partial tick (fraction of the game tick passed) and the real frame time in ticks. */
public interface DeltaTracker {
    /** Game ticks passed during the last frame (0 while paused). */
    float getGameTimeDeltaTicks();

    /** The partial tick; with runsNormally false it stays at its value from when the game paused. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** Real time of the last frame, in ticks. */
    float getRealtimeDeltaTicks();

    /** The client's timer; the stand-in sets it for each frame it renders. */
    final class Timer implements DeltaTracker {
        private float partialTick, pausedPartialTick, realtimeDeltaTicks = 1.0F;
        private boolean paused;

        public void set(float partialTick, float realtimeDeltaTicks) {
            this.partialTick = partialTick;
            this.realtimeDeltaTicks = realtimeDeltaTicks;
        }

        public void setPaused(boolean paused) {
            if (paused && !this.paused) pausedPartialTick = partialTick;
            this.paused = paused;
        }

        @Override
        public float getGameTimeDeltaTicks() { return paused ? 0.0F : realtimeDeltaTicks; }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return paused && !runsNormally ? pausedPartialTick : partialTick; }

        @Override
        public float getRealtimeDeltaTicks() { return realtimeDeltaTicks; }
    }
}
