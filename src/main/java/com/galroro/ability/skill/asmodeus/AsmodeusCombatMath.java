package com.galroro.ability.skill.asmodeus;

/** Pure arithmetic for the Asmodeus drain, blessing and recovery mechanics.
 *  Non-finite or negative inputs are treated as zero. */
public final class AsmodeusCombatMath {
    private AsmodeusCombatMath() {}

    public enum BlessingTier {
        /** Invalid input: a non-finite or negative target maximum, or a non-positive owner maximum. */
        NONE,
        /** The target/owner ratio is below the execution ratio. */
        EXECUTION,
        /** The ratio lies between the execution ratio and the strong ratio. */
        MIDDLE,
        /** The ratio is at or above the strong ratio. */
        STRONG
    }

    /** Recovered energy split into magicules and aura. */
    public record Recovery(double magicules, double aura) { }

    /**
     * NaN and both infinities become 0, as do negatives, so -3 and +Infinity both yield 0.
     */
    public static double nonnegative(double value) { return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D; }
    /**
     * Clamps into [0, 1], so 1.5 becomes 1 and NaN becomes 0.
     */
    public static double fraction(double value) { return Math.min(1.0D, nonnegative(value)); }

    /** The amount actually removable from the current pool, either a fixed amount
     *  or a fraction of the pool, never more than the pool holds. */
    public static double actualDrain(double pool, double amount, boolean percentage) {
        double available = nonnegative(pool);
        double requested = percentage ? available * fraction(amount) : nonnegative(amount);
        return Math.min(available, requested);
    }

    /**
     * The percentage applies only to what the fixed drain leaves, so the total never exceeds the
     * pool. Pool 100, fixed 20, percentage 0.5 gives 20 + 40 = 60.
     */
    public static double fixedThenPercentage(double pool, double fixed, double percentage) {
        double first = actualDrain(pool, fixed, false);
        double remaining = nonnegative(pool) - first;
        return first + actualDrain(remaining, percentage, true);
    }

    /** Classifies the target by the ratio of its maximum to the owner's maximum.
     *  The strong gate is never lower than the execution threshold. */
    public static BlessingTier blessingTier(double target, double owner, double threshold, double strongRatio) {
        if (!Double.isFinite(target) || !Double.isFinite(owner) || target < 0.0D || owner <= 0.0D) {
            return BlessingTier.NONE;
        }
        double ratio = target / owner;
        double execution = nonnegative(threshold);
        // Raising the strong gate to the execution ratio can make the MIDDLE band empty. With
        // threshold 0.5 and gate 0.3, a ratio of 0.4 is EXECUTION and 0.6 is STRONG.
        double strongGate = Math.max(execution, nonnegative(strongRatio));
        if (ratio < execution) return BlessingTier.EXECUTION;
        if (ratio < strongGate) return BlessingTier.MIDDLE;
        return BlessingTier.STRONG;
    }

    /** Only the recovered portion returns, each half capped by its remaining space. */
    public static Recovery recovery(double explicitRecovery, double magiculeRatio,
                                    double maxMagicules, double maxAura,
                                    double cap, double currentMagicules, double currentAura) {
        double recovered = nonnegative(explicitRecovery);
        double magiculeShare = fraction(magiculeRatio);
        double limit = fraction(cap);
        // This is the space left under cap times max, floored at 0. Max 1000, cap 0.8 and current
        // 700 leave 100; current 900 leaves 0.
        double magicules = Math.max(0.0D, nonnegative(maxMagicules) * limit - nonnegative(currentMagicules));
        double aura = Math.max(0.0D, nonnegative(maxAura) * limit - nonnegative(currentAura));
        // Any excess beyond a half's space is discarded, never moved to the other half.
        return new Recovery(
                Math.min(recovered * magiculeShare, magicules),
                Math.min(recovered * (1.0D - magiculeShare), aura));
    }
}
