/*
 * Implements a harmful poison tied to a source entity, along with a per-target analysis record
 * that changes how it behaves. markAnalyzed writes an expiring, dimension-bound entry keyed by the
 * source's UUID into the target's persistent data, and isAnalyzed reads it back. attach stacks the
 * effect by raising the amplifier and extending the duration; for unanalyzed targets it first
 * checks that an ordinary fatal poison would be accepted. isBlockedBySamael classifies incoming
 * effects and lets this poison through only when its source has analyzed the target. Damage ticks
 * pick their damage type and multiplier from that same analysis state.
 */
package com.galroro.effect;

import com.galroro.ability.skill.samael.SamaelPoisonDamage;
import com.galroro.config.SamaelConfig;
import com.galroro.registry.GalroRoMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.ability.skill.CommonSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.CommonHooks;

public final class SamaelPoisonEffect extends TensuraMobEffect {
    /**
     * Persistent-data key for a compound holding one sub-compound per source UUID string, each
     * with an "until" game time and a "dimension" id.
     */
    private static final String ANALYSIS = "FoxSamaelAnalysis";
    /**
     * Damage type used in place of fatal poison when the target is analyzed by the effect's
     * source.
     */
    private static final ResourceKey<DamageType> ADAPTATION = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("galroro", "samael_adaptation"));
    /**
     * Casts to the Tensura instance type to reach the source and source-ability fields; the cast
     * throws if an instance is not of that type.
     */
    private static TensuraMobEffectInstance data(MobEffectInstance e) { return (TensuraMobEffectInstance) e; }

    public SamaelPoisonEffect() { super(MobEffectCategory.HARMFUL, 0x6c208c); }

    /**
     * Prunes expired entries first, then records or overwrites this source's entry. Example: game
     * time 1000 and durationTicks 200 store until 1200, so isAnalyzed holds through time 1199.
     */
    public static void markAnalyzed(LivingEntity samael, LivingEntity target, int durationTicks) {
        CompoundTag all = target.getPersistentData().getCompound(ANALYSIS);
        long now = target.level().getGameTime();
        // Iterates over a copy because removing keys from the live key set during iteration would
        // modify it mid-loop.
        for (String key : Set.copyOf(all.getAllKeys())) {
            if (all.getCompound(key).getLong("until") <= now) {
                all.remove(key);
            }
        }
        CompoundTag current = new CompoundTag();
        current.putLong("until", now + durationTicks);
        current.putString("dimension", target.level().dimension().location().toString());
        all.put(samael.getUUID().toString(), current);
        // Written back because getCompound hands out a new, unattached compound when the key is
        // absent, so the first entry would otherwise be lost.
        target.getPersistentData().put(ANALYSIS, all);
    }

    /**
     * False for a null source or a missing entry, whose "until" reads as 0. Expiry is exclusive,
     * and the target must still be in the dimension where it was marked.
     */
    public static boolean isAnalyzed(LivingEntity target, UUID source) {
        if (source == null) {
            return false;
        }
        CompoundTag analysis = target.getPersistentData().getCompound(ANALYSIS).getCompound(source.toString());
        return analysis.getLong("until") > target.level().getGameTime()
                && target.level().dimension().location().toString().equals(analysis.getString("dimension"));
    }

    /**
     * Returns true when the effect should be blocked. This poison is blocked unless its own source
     * has analyzed the target. Vanilla poison and fatal poison are always blocked. Any other
     * effect in the tensura namespace whose id contains poison, venom or toxin is also blocked.
     */
    public static boolean isBlockedBySamael(LivingEntity entity, MobEffectInstance effect) {
        if (effect.is(GalroRoMobEffects.SAMAEL_POISON)) {
            return !isAnalyzed(entity, data(effect).tensura$getSource());
        }
        if (effect.is(MobEffects.POISON) || effect.is(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON))) {
            return true;
        }
        String id = effect.getEffect().unwrapKey().map(key -> key.location().toString()).orElse("");
        return id.startsWith("tensura:") && (id.contains("poison") || id.contains("venom") || id.contains("toxin"));
    }

    /**
     * current is the stack count after this hit. Example: an existing amplifier of 2 gives current
     * 3. If 3 reaches maxPoisonStacks, or the random roll is not below stackChance, nothing
     * changes. Otherwise the amplifier becomes 3 and the duration grows by
     * poisonStackDurationTicks. A first application skips both the cap and the roll, using
     * amplifier 0 and poisonDurationTicks.
     */
    public static void attach(LivingEntity samael, LivingEntity target, ManasSkill skill) {
        MobEffectInstance existing = target.getEffect(GalroRoMobEffects.SAMAEL_POISON);
        int current = existing == null ? 1 : existing.getAmplifier() + 1;
        if (existing != null && (current >= SamaelConfig.maxPoisonStacks.get()
                || samael.getRandom().nextDouble() >= SamaelConfig.stackChance.get())) {
            return;
        }
        int duration = existing == null
                ? SamaelConfig.poisonDurationTicks.get()
                : (int) Math.min(Integer.MAX_VALUE, existing.getDuration() + (long) SamaelConfig.poisonStackDurationTicks.get());
        // Unanalyzed targets must pass the ordinary-poison probe; analyzed targets skip it.
        if (!isAnalyzed(target, samael.getUUID()) && !canReceiveOrdinaryPoison(samael, target, duration, skill)) {
            return;
        }
        MobEffectInstance instance = new MobEffectInstance(GalroRoMobEffects.SAMAEL_POISON, duration, existing == null ? 0 : current, false, true, true);
        data(instance).tensura$setSource(samael.getUUID());
        data(instance).tensura$setSourceAbility(skill, 0);
        // When the effect already exists, the platform updates the stored instance rather than
        // keeping the new one, so the source fields are copied onto whatever instance is stored.
        if (target.addEffect(instance, samael)) {
            MobEffectInstance applied = target.getEffect(GalroRoMobEffects.SAMAEL_POISON);
            if (applied != null) {
                data(applied).tensura$setSource(samael.getUUID());
                data(applied).tensura$setSourceAbility(skill, 0);
            }
        }
    }

    /**
     * Builds a fatal-poison probe with the same duration and source, and it is never actually
     * applied. Any interactable learned skill that rejects it in onEffectAdded vetoes the poison.
     * After that, the platform's applicability hook decides.
     */
    private static boolean canReceiveOrdinaryPoison(LivingEntity samael, LivingEntity target, int duration, ManasSkill skill) {
        MobEffectInstance poison = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON), duration);
        data(poison).tensura$setSource(samael.getUUID());
        data(poison).tensura$setSourceAbility(skill, 0);
        Changeable<MobEffectInstance> mutable = Changeable.of(poison);
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (learned.canInteractSkill(target) && !learned.onEffectAdded(target, samael, mutable)) {
                return false;
            }
        }
        return CommonHooks.canMobEffectBeApplied(target, poison, samael);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Fires whenever the remaining duration is a multiple of 20, so once per second at 20
        // ticks per second.
        return duration % 20 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Returning true keeps the effect active even when no damage is dealt, which happens on
        // the client and for dead entities.
        if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive()) {
            return true;
        }
        // The stored instance is fetched because only it carries the source UUID and ability that
        // the damage source needs.
        MobEffectInstance effect = entity.getEffect(GalroRoMobEffects.SAMAEL_POISON);
        if (effect == null) {
            return true;
        }
        boolean analyzed = isAnalyzed(entity, data(effect).tensura$getSource());
        ResourceKey<DamageType> damageType = analyzed ? ADAPTATION : TensuraDamageTypes.FATAL_POISON;
        DamageSource source = TensuraDamageHelper.getUUIDDamageSource(damageType, level, data(effect).tensura$getSource(), data(effect).tensura$getSourceAbility());
        ((TensuraDamageSource) source).tensura$setDodgeBypass();
        int poisonLevel = ConfigRegistry.getConfig(CommonSkillConfig.class).Poison.poisonLevel;
        // The analyzed multiplier applies only while the source's analysis is active; otherwise
        // the factor is 1.0.
        float base = SamaelPoisonDamage.calculate(poisonLevel, SamaelConfig.poisonDamageMultiplier.get(), amplifier, SamaelConfig.poisonMinimumDamage.get(), SamaelConfig.poisonFiveStackMinimumDamage.get(), analyzed ? SamaelConfig.analyzedPoisonMultiplier.get() : 1.0);
        entity.hurt(source, base);
        return true;
    }
}
