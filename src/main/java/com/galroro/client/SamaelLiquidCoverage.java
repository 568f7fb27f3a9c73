/*
 * Tracks how far around an origin the liquid mesh is known to be complete, combining the highest
 * fully scanned spiral ring with the nearest column still pending. readyAge converts that radius
 * into the front age that reaches it.
 */
package com.galroro.client;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class SamaelLiquidCoverage {
    private final Map<Long, Double> pending = new HashMap<>();
    /**
     * Multiset of pending distances mapped to counts, so firstKey is the nearest unfinished
     * column.
     */
    private final TreeMap<Double, Integer> distances = new TreeMap<>();
    private final double originX;
    private final double originZ;
    private int completedRing = -1;

    public SamaelLiquidCoverage(double originX, double originZ) {
        this.originX = originX;
        this.originZ = originZ;
    }

    public void queue(int x, int z) {
        long key = key(x, z);
        if (pending.containsKey(key)) return;
        // Distance from the origin to the nearest point of the column's square.
        double dx = Math.max(0, Math.max(x - originX, originX - x - 1));
        double dz = Math.max(0, Math.max(z - originZ, originZ - z - 1));
        double distance = Math.hypot(dx, dz);
        pending.put(key, distance);
        distances.merge(distance, 1, Integer::sum);
    }

    public void complete(long key) {
        Double distance = pending.remove(key);
        if (distance == null) return;
        distances.computeIfPresent(distance, (ignored, count) -> count == 1 ? null : count - 1);
    }

    public void completedRing(int ring) {
        completedRing = Math.max(completedRing, ring);
    }

    public double readyRadius() {
        if (completedRing < 0) return 0;
        double fractionX = originX - Math.floor(originX);
        double fractionZ = originZ - Math.floor(originZ);
        // Ring k covers a disk of k plus the origin's distance to its block edge. Example: origin
        // (0.3, 0.5) and ring 2 give 2.3, and with nothing pending, 2.29.
        double scanned = completedRing + Math
                .min(Math.min(fractionX, 1 - fractionX), Math.min(fractionZ, 1 - fractionZ));
        return Math.max(0, Math.min(scanned, distances.isEmpty() ? Double.POSITIVE_INFINITY : distances.firstKey())
                - 0.01);
    }

    public static double readyAge(double radius, int duration, double readyRadius) {
        // Once the whole radius is ready the front is never held back.
        if (readyRadius >= radius) return Double.POSITIVE_INFINITY;
        double start = Math.min(radius, 1.4);
        if (readyRadius <= start) return 0;
        double fraction = Math.clamp((readyRadius - start) / (radius - start), 0, 1);
        return (1 - Math.sqrt(1 - fraction)) * Math.max(1, duration * .78) / 1.18;
    }

    public static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }
}
