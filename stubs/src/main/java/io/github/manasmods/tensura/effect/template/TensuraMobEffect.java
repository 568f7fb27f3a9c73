// Stand-in for Tensura (base class of its effects): written from galroro's call sites.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class TensuraMobEffect extends MobEffect {
    public TensuraMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /**
     * Records {@code source} and the skill/mode on the instance, then adds it to {@code target}.
     * Returns whether the target accepted it.
     */
    public static boolean addEffect(LivingEntity target, MobEffectInstance instance, Entity source, ManasSkill skill, int mode) {
        TensuraMobEffectInstance data = (TensuraMobEffectInstance) instance;
        if (source != null) data.tensura$setSource(source.getUUID());
        data.tensura$setSourceAbility(skill, mode);
        return target.addEffect(instance, source);
    }
}
