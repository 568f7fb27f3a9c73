// Stand-in for Tensura (the sleep effect): written from galroro's call sites.
package io.github.manasmods.tensura.effect.debuff;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/** Forced sleep: an entity under this effect sleeps whatever else it does. */
public class SleepEffect extends TensuraMobEffect {
    public SleepEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /** True while the entity is put to sleep by the effect. */
    public static boolean isForcedSleeping(LivingEntity entity) {
        return entity.hasEffect(TensuraMobEffects.SLEEP);
    }

    /** True while the entity sleeps, by the effect or in a bed. */
    public static boolean isSleeping(LivingEntity entity) {
        return isForcedSleeping(entity) || entity.isSleeping();
    }
}
