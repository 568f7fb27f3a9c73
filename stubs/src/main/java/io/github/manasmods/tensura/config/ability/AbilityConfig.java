// Stand-in for Tensura (configs): written from galroro's call sites.
package io.github.manasmods.tensura.config.ability;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/** General ability settings. */
public class AbilityConfig extends ManasConfig {
    /** The registered config (registered on first use). */
    public static final AbilityConfig INSTANCE = ConfigRegistry.getConfig(AbilityConfig.class);

    public Mastery Mastery = new Mastery();

    public String getFileName() { return "tensura/ability"; }

    public static class Mastery extends ManasSubConfig {
        /** A held skill gains a mastery point every this many held ticks. */
        public int masteryHoldTick = 20;
        /** An active skill gains a mastery point every this many active ticks. */
        public int masteryActivateTime = 20;
    }
}
