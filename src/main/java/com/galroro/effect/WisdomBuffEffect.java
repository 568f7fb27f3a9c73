package com.galroro.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * The buff that eating a Wisdom Crystal gives. A beneficial marker effect with no attribute
 * modifiers or tick logic of its own.
 */
public final class WisdomBuffEffect extends MobEffect {
    public WisdomBuffEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x7fd3ff);
    }
}
