package com.galroro.config;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class SamaelConfig {
    public static final ModConfigSpec.DoubleValue acquisitionMagiculeCost;
    public static final ModConfigSpec.DoubleValue poisonDamageMultiplier;
    public static final ModConfigSpec.DoubleValue poisonMinimumDamage;
    public static final ModConfigSpec.DoubleValue poisonFiveStackMinimumDamage;
    public static final ModConfigSpec.IntValue maxPoisonStacks;
    public static final ModConfigSpec.DoubleValue stackChance;
    public static final ModConfigSpec.IntValue poisonDurationTicks;
    public static final ModConfigSpec.IntValue poisonStackDurationTicks;
    public static final ModConfigSpec.DoubleValue analysisRange;
    public static final ModConfigSpec.IntValue analysisHoldTicks;
    public static final ModConfigSpec.IntValue analysisDurationTicks;
    public static final ModConfigSpec.DoubleValue analysisMpCost;
    public static final ModConfigSpec.DoubleValue analyzedPoisonMultiplier;
    public static final ModConfigSpec.IntValue deathWorldChargeTicks;
    public static final ModConfigSpec.IntValue deathWorldDurationTicks;
    public static final ModConfigSpec.IntValue deathWorldFadeTicks;
    public static final ModConfigSpec.DoubleValue deathWorldRadius;
    public static final ModConfigSpec.DoubleValue deathWorldMpCost;
    public static final ModConfigSpec.DoubleValue deathWorldDamage;
    public static final ModConfigSpec.IntValue deathWorldCooldownTicks;
    public static final ModConfigSpec.IntValue deathWorldBalanceRevision;
    public static final ModConfigSpec SPEC;

    private SamaelConfig() {}

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("samael");

        acquisitionMagiculeCost = builder.comment("Current magicules (MP) consumed after successfully acquiring Samael with mastered Poison and Merciless; both skills are retained.",
                "The acquisitionEpCost key is retained for compatibility only; it no longer spends EP, aura or permanent MP/AP capacity.")
                .defineInRange("acquisitionEpCost", 700000.0D, 0.0D, Double.MAX_VALUE);
        poisonDamageMultiplier = builder.comment("Multiplier applied to the base Poison skill damage.")
                .defineInRange("poisonDamageMultiplier", 2.0D, 0.0D, Double.MAX_VALUE);
        poisonMinimumDamage = builder.comment("Minimum ordinary poison damage per 20 ticks at one stack, before target mitigation. Set both minimum damage values to 0 to use only the base Poison formula.")
                .defineInRange("poisonMinimumDamage", 20.0D, 0.0D, Double.MAX_VALUE);
        poisonFiveStackMinimumDamage = builder.comment("Minimum ordinary poison damage per 20 ticks at five stacks. Intermediate stacks follow a quadratic curve; at least one-stack damage times the stack count is retained. Analysis multiplies the resulting damage.")
                .defineInRange("poisonFiveStackMinimumDamage", 250.0D, 0.0D, Double.MAX_VALUE);
        maxPoisonStacks = builder.comment("Maximum Samael poison stacks on one target.")
                .defineInRange("maxPoisonStacks", 5, 1, Integer.MAX_VALUE);
        stackChance = builder.comment("Chance for a successful poison hit to add another stack.")
                .defineInRange("stackChance", 0.05D, 0.0D, 1.0D);
        poisonDurationTicks = builder.comment("Base poison duration in ticks.")
                .defineInRange("poisonDurationTicks", 600, 1, Integer.MAX_VALUE);
        poisonStackDurationTicks = builder.comment("Additional poison duration in ticks when a stack is added.")
                .defineInRange("poisonStackDurationTicks", 600, 1, Integer.MAX_VALUE);
        analysisRange = builder.comment("Maximum distance in blocks for Weakness Identification.")
                .defineInRange("analysisRange", 32.0D, 1.0D, Double.MAX_VALUE);
        analysisHoldTicks = builder.comment("Ticks the target must remain visible while being analyzed.")
                .defineInRange("analysisHoldTicks", 60, 1, Integer.MAX_VALUE);
        analysisDurationTicks = builder.comment("Duration in ticks of a successful target analysis.")
                .defineInRange("analysisDurationTicks", 600, 1, Integer.MAX_VALUE);
        analysisMpCost = builder.comment("MP consumed when Weakness Identification completes.")
                .defineInRange("analysisMpCost", 2000.0D, 0.0D, Double.MAX_VALUE);
        analyzedPoisonMultiplier = builder.comment("Poison damage multiplier against the analyzed target.")
                .defineInRange("analyzedPoisonMultiplier", 2.0D, 0.0D, Double.MAX_VALUE);
        deathWorldChargeTicks = builder.comment("Ticks spent charging Death World before release.")
                .defineInRange("deathWorldChargeTicks", 100, 1, Integer.MAX_VALUE);
        deathWorldDurationTicks = builder.comment("Ticks Death World remains active after release.")
                .defineInRange("deathWorldDurationTicks", 200, 1, Integer.MAX_VALUE);
        deathWorldFadeTicks = builder.comment("Additional client-side fade-out ticks for Death World visuals.")
                .defineInRange("deathWorldFadeTicks", 30, 0, Integer.MAX_VALUE);
        deathWorldRadius = builder.comment("Radius in blocks affected by Death World.")
                .defineInRange("deathWorldRadius", 100.0D, 1.0D, Double.MAX_VALUE);
        deathWorldMpCost = builder.comment("MP consumed when Death World successfully releases after charging.")
                .defineInRange("deathWorldMpCost", 10000.0D, 0.0D, Double.MAX_VALUE);
        deathWorldCooldownTicks = builder.comment("Cooldown in ticks after Death World is activated.")
                .defineInRange("deathWorldCooldownTicks", 1200, 0, Integer.MAX_VALUE);
        deathWorldDamage = builder.comment("Damage per target every 20 ticks while actually touching the liquid, before ordinary damage mitigation. No instant execution.")
                .defineInRange("deathWorldDamage", 1000.0D, 0.0D, Float.MAX_VALUE);
        deathWorldBalanceRevision = builder.comment("Internal one-time migration marker for the old 400-tick cooldown. Do not edit.")
                .defineInRange("deathWorldBalanceRevision", 0, 0, Integer.MAX_VALUE);

        builder.pop();
        SPEC = builder.build();
    }

    public static int migratedDeathWorldCooldown(int configuredTicks, int revision) {
        return revision < 1 && configuredTicks == 400 ? 1200 : configuredTicks;
    }

    public static void onConfigLoaded(ModConfigEvent event) {
        if (event.getConfig().getSpec() == SPEC) migrateDeathWorldSettings();
    }

    public static void migrateDeathWorldSettings() {
        if (!SPEC.isLoaded() || deathWorldBalanceRevision.get() >= 1) return;
        int oldValue = deathWorldCooldownTicks.get();
        int newValue = migratedDeathWorldCooldown(oldValue, deathWorldBalanceRevision.get());
        if (newValue != oldValue) deathWorldCooldownTicks.set(newValue);
        deathWorldBalanceRevision.set(1);
        SPEC.save();
    }
}
