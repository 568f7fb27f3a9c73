// Stand-in for Tensura (effects): written from galroro's call sites.
package io.github.manasmods.tensura.registry.effect;

import io.github.manasmods.tensura.effect.debuff.SleepEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Tensura's effects, registered in {@code BuiltInRegistries.MOB_EFFECT} as "tensura:<name>". */
public final class TensuraMobEffects {
    public static final Holder<MobEffect> FATAL_POISON = register("fatal_poison", new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x4E9331));
    public static final Holder<MobEffect> PARALYSIS = register("paralysis", new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xE6D84B));
    public static final Holder<MobEffect> PETRIFICATION = register("petrification", new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x8C8C8C));
    public static final Holder<MobEffect> SLEEP = register("sleep", new SleepEffect(MobEffectCategory.HARMFUL, 0x3A3A8C));
    public static final Holder<MobEffect> FEAR = register("fear", new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x2B1B3D));
    public static final Holder<MobEffect> MOVEMENT_INTERFERENCE = register("movement_interference", new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x6B6B9E));
    public static final Holder<MobEffect> LUST_EMBRACEMENT = register("lust_embracement", new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xDA79B5));
    public static final Holder<MobEffect> RAMPAGE = register("rampage", new TensuraMobEffect(MobEffectCategory.NEUTRAL, 0x911212));
    public static final Holder<MobEffect> HAKI_COAT = register("haki_coat", new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xC9A227));
    public static final Holder<MobEffect> INSTANT_REGENERATION = register("instant_regeneration", new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB));
    public static final Holder<MobEffect> MAGIC_BARRIER = register("magic_barrier", new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x5C7FCD));
    public static final Holder<MobEffect> PHYSICAL_BARRIER = register("physical_barrier", new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xA0A0A0));

    private TensuraMobEffects() {}

    /** The registry holder of an effect, as {@code LivingEntity.hasEffect/getEffect/removeEffect} take it. */
    public static Holder<MobEffect> getReference(Holder<MobEffect> effect) {
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect.value());
    }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.fromNamespaceAndPath("tensura", name), effect);
    }
}
