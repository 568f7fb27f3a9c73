// Stand-in for Tensura (configs): written from galroro's call sites.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class ExtraSkillConfig extends ManasConfig {
    /** The registered config (registered on first use). */
    public static final ExtraSkillConfig INSTANCE = ConfigRegistry.getConfig(ExtraSkillConfig.class);

    public Haki Haki = new Haki();
    public SacredHaki SacredHaki = new SacredHaki();
    public MultilayerBarrier MultilayerBarrier = new MultilayerBarrier();
    public ThoughtAcceleration ThoughtAcceleration = new ThoughtAcceleration();

    public String getFileName() { return "tensura/extra_skills"; }

    public static class Haki extends ManasSubConfig {
        public float hakiRadius = 10.0F;
        public int fearDuration = 100;
        public double speedMultiplier = 1.2D;
        public double speedMultiplierMastered = 1.4D;
        /** Cooldowns in seconds. */
        public int cooldown = 10;
        public int cooldownMastered = 5;
    }

    public static class SacredHaki extends ManasSubConfig {
        public double magiculeCost = 1000.0D;
        public double magiculeCostCoat = 500.0D;
        /** Haki coat duration in ticks. */
        public int coatDuration = 1200;
        public float epDifferenceMultiplier = 2.0F;
        public float healHP = 2.0F;
    }

    public static class MultilayerBarrier extends ManasSubConfig {
        /** Seconds. */
        public int cooldown = 30;
        /** Barrier points per point of the caster's (or ally's) maximum health. */
        public double pointMultiplier = 1.0D;
        public double allyPointMultiplier = 0.5D;
    }

    public static class ThoughtAcceleration extends ManasSubConfig {
        public double chantSpeed = 0.5D;
        public double dodgeInvulnerability = 10.0D;
        public double attackSpeed = 1.0D;
    }
}
