/*
 * Declares a beneficial mob effect whose movement, attack and chant speed bonuses are read from
 * the Velgrynd config once, at construction. All three modifiers share one id, which is allowed
 * because each sits on a different attribute.
 */
package com.galroro.effect;

import com.galroro.config.VelgryndConfig;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class VelgryndExcitationEffect extends TensuraMobEffect {
    private static final ResourceLocation EXCITATION =
            ResourceLocation.fromNamespaceAndPath("galroro", "velgrynd_excitation");

    public VelgryndExcitationEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(230, 60, 30).getRGB());

        // When VelgryndConfig.get() returns null, a newly constructed settings object supplies its
        // default values, so building the effect never dereferences a null config.
        VelgryndConfig cfg = VelgryndConfig.get();
        VelgryndConfig.VelgryndSettings c = cfg == null
                ? new VelgryndConfig.VelgryndSettings()
                : cfg.Velgrynd;

        // ADD_MULTIPLIED_TOTAL scales the final attribute value by one plus the bonus, so a bonus
        // of 0.2 turns a speed of 0.1 into 0.12.
        addAttributeModifier(
                Attributes.MOVEMENT_SPEED,
                EXCITATION,
                c.excitationMovementSpeedBonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );

        addAttributeModifier(
                Attributes.ATTACK_SPEED,
                EXCITATION,
                c.excitationAttackSpeedBonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );

        // Chant speed instead adds the bonus as a flat amount to the attribute's value rather than
        // scaling it.
        addAttributeModifier(
                TensuraAttributes.CHANT_SPEED,
                EXCITATION,
                c.excitationChantSpeedBonus,
                AttributeModifier.Operation.ADD_VALUE
        );
    }
}
