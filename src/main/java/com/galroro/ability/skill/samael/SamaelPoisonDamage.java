package com.galroro.ability.skill.samael;

/** Samael poison damage formula. */
public final class SamaelPoisonDamage {
    private SamaelPoisonDamage() {}

    /**
     * @param poisonLevel Samael's poison level, treated as at least one
     * @param poisonMultiplier Samael poison coefficient
     * @param poisonAmplifier zero-based POISON amplifier
     * @param minimumPerStackLevelOne minimum damage at one stack
     * @param minimumPerStackLevelFive minimum damage at five stacks
     * @param analysisMultiplier final multiplier; the result is still clamped to the float range
     */
    public static float calculate(int poisonLevel, double poisonMultiplier, int poisonAmplifier,
            double minimumPerStackLevelOne, double minimumPerStackLevelFive, double analysisMultiplier) {
        // A negative amplifier still counts as one stack.
        double stacks = Math.max(1.0D, poisonAmplifier + 1.0D);
        // The minimum passes through the one-stack value at one stack and the five-stack value at five.
        double linearMinimumPerStack = minimumPerStackLevelOne;
        // The minimum is L1*s + e*s*(s - 1). Solving for the value L5 at s = 5 gives e = L5/20 -
        // L1/4. With L1 = 1 and L5 = 10, e is 0.25. When L5 < 5*L1, e is clamped to 0 and the
        // minimum stays linear.
        double extraMinimumPerStackPerLoad = Math.max(0.0D,
                minimumPerStackLevelFive / 20.0D - minimumPerStackLevelOne / 4.0D);
        double linearMinimum = linearMinimumPerStack * stacks;
        double quadraticExtra = extraMinimumPerStackPerLoad * stacks * (stacks - 1.0D);

        double ordinary = 2.0D * Math.max(1, poisonLevel) * poisonMultiplier * stacks;
        double loadMinimum = linearMinimum + quadraticExtra;
        // The larger of the ordinary damage and the minimum wins.
        double damage = Math.min(Float.MAX_VALUE, Math.max(ordinary, loadMinimum));
        return (float) Math.min(Float.MAX_VALUE, damage * analysisMultiplier);
    }
}
