// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** The vanilla effects the mod uses, registered into BuiltInRegistries.MOB_EFFECT. */
public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8bafe0)
        .addAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.withDefaultNamespace("effect.slowness"), -0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    /** Heals 1 health every (50 >> amplifier) ticks. */
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 0xcd5cab) {
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return duration % Math.max(1, 50 >> amplifier) == 0; }
        @Override public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() < entity.getMaxHealth()) entity.heal(1.0F);
            return true;
        }
    });

    /** Deals 1 magic damage every (25 >> amplifier) ticks, never below 1 health. */
    public static final Holder<MobEffect> POISON = register("poison", new MobEffect(MobEffectCategory.HARMFUL, 0x87a363) {
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return duration % Math.max(1, 25 >> amplifier) == 0; }
        @Override public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() > 1.0F) entity.hurt(entity.damageSources().magic(), 1.0F);
            return true;
        }
    });

    /** Fire damage is ignored while active (checked in LivingEntity.hurt). */
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xff9900));

    /** Grants 4 absorption per level when it starts; ends once the absorption is used up. */
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552a5) {
        @Override public void onEffectStarted(LivingEntity entity, int amplifier) {
            entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 4.0F * (amplifier + 1)));
        }
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return true; }
        // Vanilla also returns true on the client side, so there the effect runs its full
        // duration; this stub returns false on either side once absorption reaches 0, which ends
        // the effect.
        @Override public boolean applyEffectTick(LivingEntity entity, int amplifier) { return entity.getAbsorptionAmount() > 0.0F; }
    }.addAttributeModifier(Attributes.MAX_ABSORPTION, ResourceLocation.withDefaultNamespace("effect.absorption"), 4.0D, AttributeModifier.Operation.ADD_VALUE));

    private MobEffects() {}

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), effect);
    }
}
