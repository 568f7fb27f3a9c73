// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.flag;

/** A set of feature flags as a bit mask; the stand-in's levels enable every feature. */
public final class FeatureFlagSet {
    public static final FeatureFlagSet EMPTY = new FeatureFlagSet(0L);
    public static final FeatureFlagSet ALL = new FeatureFlagSet(-1L);

    private final long mask;

    private FeatureFlagSet(long mask) { this.mask = mask; }

    public boolean isSubsetOf(FeatureFlagSet other) { return (mask & ~other.mask) == 0L; }
}
