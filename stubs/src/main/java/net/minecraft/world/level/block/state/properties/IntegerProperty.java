// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.block.state.properties;

/** A whole-number block state property with an inclusive range. */
public final class IntegerProperty {
    private final String name;
    private final int min, max;

    private IntegerProperty(String name, int min, int max) { this.name = name; this.min = min; this.max = max; }

    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }

    public String getName() { return name; }
    public int min() { return min; }
    public int max() { return max; }

    @Override public String toString() { return name; }
}
