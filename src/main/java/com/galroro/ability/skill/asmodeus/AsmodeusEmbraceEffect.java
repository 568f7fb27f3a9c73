/*
 * Defines a neutral effect that sets movement, flying and jump strength to zero and adds full
 * knockback resistance through attribute modifiers, and draws lightning visuals every fifth
 * duration tick.
 */
package com.galroro.ability.skill.asmodeus;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Holds the target in place: movement, flying and jumping are cancelled and
 *  knockback is fully resisted. */
public final class AsmodeusEmbraceEffect extends MobEffect {
    public AsmodeusEmbraceEffect() {
        super(MobEffectCategory.NEUTRAL, 0xFFF900);
        // All four modifiers share one id; each sits on a different attribute, so they don't
        // clash, and the game removes them together when the effect ends.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("galroro", "asmodeus_embrace");
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + -1.0), so a speed of 0.1 becomes 0
        // whatever other modifiers apply.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, id, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.FLYING_SPEED, id, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.JUMP_STRENGTH, id, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // A flat +1.0 reaches the attribute's full resistance of 1 from any starting value of 0 or
        // more.
        addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, id, 1.0D, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        AsmodeusVisuals.lightning(entity);
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The duration > 0 guard skips zero and negative durations, which the modulo test alone
        // would accept at 0; e.g. 10 fires, 0 does not.
        return duration > 0 && duration % 5 == 0;
    }
}
