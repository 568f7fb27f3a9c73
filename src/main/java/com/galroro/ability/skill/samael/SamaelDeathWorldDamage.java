/*
 * Limits hits per target UUID: a target is ready once the tick reaches its stored next tick, and a
 * tryHit that is ready and touching liquid moves that tick 20 ahead.
 */
package com.galroro.ability.skill.samael;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SamaelDeathWorldDamage {
    public static final int INTERVAL_TICKS = 20;
    private final Map<UUID, Long> nextHit = new HashMap<>();

    public boolean ready(UUID target, long tick) {
        // A target with no entry defaults to Long.MIN_VALUE, so it is always ready.
        return tick >= nextHit.getOrDefault(target, Long.MIN_VALUE);
    }

    public boolean tryHit(UUID target, long tick, boolean touchingLiquid) {
        if (!touchingLiquid || !ready(target, tick)) return false;
        nextHit.put(target, tick + INTERVAL_TICKS);
        return true;
    }
}
