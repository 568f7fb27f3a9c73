// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.util;

import java.util.Random;

/** A random number source (backed by java.util.Random). */
public interface RandomSource {
    /**
     * This stub lacks vanilla's createThreadSafe and positional forking (forkPositional); only
     * these plain sources exist.
     */
    static RandomSource create() { return new JavaRandom(new Random()); }
    static RandomSource create(long seed) { return new JavaRandom(new Random(seed)); }

    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    default int nextInt(int min, int max) { return min + nextInt(max - min); }
    default int nextIntBetweenInclusive(int min, int max) { return min + nextInt(max - min + 1); }
    default double triangle(double mid, double spread) { return mid + spread * (nextDouble() - nextDouble()); }
    default RandomSource fork() { return create(nextLong()); }

    record JavaRandom(Random random) implements RandomSource {
        @Override public void setSeed(long seed) { random.setSeed(seed); }
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
