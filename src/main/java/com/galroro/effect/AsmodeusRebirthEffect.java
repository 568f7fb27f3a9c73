/*
 * Defines a beneficial mob effect tinted 0xda79b5 whose cure set is the platform's default cures
 * minus the totem cure, so using a totem of undying does not clear it.
 */
package com.galroro.effect;

import java.util.Set;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.common.EffectCure;
import net.neoforged.neoforge.common.EffectCures;

public final class AsmodeusRebirthEffect extends MobEffect {
    public AsmodeusRebirthEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xda79b5);
    }

    @Override
    public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effectInstance) {
        cures.addAll(EffectCures.DEFAULT_CURES);
        cures.remove(EffectCures.PROTECTED_BY_TOTEM);
    }
}
