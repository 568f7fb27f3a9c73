/*
 * Runs the server-side support side of the Asmodeus skill: an aimed heal while the skill is held,
 * a rebirth effect cast on the owner or an owned pet, a toggled self-regeneration cycle, periodic
 * healing of nearby pets, and consuming that rebirth effect to stop a death. The held heal,
 * regeneration and pet cycles are throttled by pulseDue, which keeps the game time of each cycle's
 * last pulse in the skill instance's tag; the toggle and cleanup hooks reset or remove those
 * stamps. Health and spiritual health are restored through healPaid and healSpiritualPaid, which
 * cap the request at missing health and at what the caster's magicules can pay, charge first,
 * apply the heal, then refund what went unused. Their Healing result reports the amount restored
 * and whether magicules ran short, and callers use that flag to end the hold, switch regeneration
 * off or stop healing pets.
 */
package com.galroro.ability.skill.asmodeus;

import com.galroro.config.AsmodeusConfig;
import com.galroro.registry.GalroRoMobEffects;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.neoforged.neoforge.common.EffectCures;

/// Server-side support cycles for Asmodeus.
public final class AsmodeusSupportHandler {
    /**
     * Tag keys, one per throttled cycle, each holding the game time of that cycle's last pulse;
     * pulseDue reads and writes them, and the toggle and cleanup hooks reset or remove them.
     */
    private static final String LAST_HEAL_PULSE = "AsmodeusLastHealingPulse";
    private static final String LAST_REGEN_PULSE = "AsmodeusLastRegenerationPulse";
    private static final String LAST_PET_PULSE = "AsmodeusLastPetPulse";

    private AsmodeusSupportHandler() {}

    /**
     * Returns false to end the hold when the skill cannot be maintained, nothing living is aimed
     * at, or either heal ran out of magicules; between pulses it returns true so the hold carries
     * on.
     */
    public static boolean onHeld(ManasSkillInstance instance, LivingEntity owner, int heldTicks) {
        if (!canMaintain(instance, owner, AsmodeusSkill.MODE_LIFE_BESTOWAL)) {
            return false;
        }
        AsmodeusConfig.AsmodeusSettings settings = AsmodeusConfig.settings();
        LivingEntity target = AsmodeusTargets.aimedLiving(owner, settings.healingRange);
        if (target == null) {
            return false;
        }

        // Clamping to 1 makes a zero or negative configured interval pulse on every tick instead
        // of breaking the elapsed-time check.
        int interval = Math.max(1, settings.healingPulseIntervalTicks);
        if (!pulseDue(instance, LAST_HEAL_PULSE, owner.level().getGameTime(), interval)) {
            return true;
        }

        double healthRate = AsmodeusTargets.nonnegative(settings.healingHealthPerPulse);
        // The per-health price is the magicules per pulse divided by the health per pulse, so 10
        // health for 50 magicules costs 5 per point; a zero rate skips the heal and avoids
        // dividing by zero.
        Healing vital = healthRate > 0
                ? healPaid(owner, target, healthRate,
                AsmodeusTargets.nonnegative(settings.healingMagiculePerPulse) / healthRate)
                : new Healing(0, false);
        // Spiritual healing is only attempted when enabled, and it is priced the same way with its
        // own per-pulse values.
        double spiritualRate = settings.healingSpiritualEnabled
                ? AsmodeusTargets.nonnegative(settings.healingSpiritualHealthPerPulse) : 0;
        Healing spiritual = spiritualRate > 0
                ? healSpiritualPaid(owner, target, spiritualRate,
                AsmodeusTargets.nonnegative(settings.healingSpiritualMagiculePerPulse) / spiritualRate)
                : new Healing(0, false);

        // Mastery and visuals are only granted when either kind of health actually rose, so
        // healing a full-health target gives nothing.
        if (vital.restored() > 0 || spiritual.restored() > 0) {
            instance.addMasteryPoint(owner);
            AsmodeusVisuals.lifeBestowal(owner, target);
        }
        return !vital.insufficient() && !spiritual.insufficient();
    }

    public static void castRebirth(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Because && binds tighter than ||, this stops when the skill cannot be maintained, or
        // when it is on cooldown and the cooldown cannot be ignored.
        if (!canMaintain(instance, owner, mode) || instance.onCoolDown(mode)
                && !instance.canIgnoreCoolDown(owner, mode)) {
            return;
        }
        AsmodeusConfig.AsmodeusSettings settings = AsmodeusConfig.settings();
        LivingEntity target;
        int duration;
        Entity aimed = AsmodeusTargets.aimedEntity(owner, settings.rebirthRange);
        // An aimed owned pet takes priority; the owner is the target only when nothing at all is
        // aimed and self-casting is allowed, and any other aimed entity is rejected.
        if (aimed instanceof LivingEntity living && AsmodeusTargets.isOwnedPet(owner, living)) {
            target = living;
            // A configured -1 passes through unchanged, which Minecraft treats as an infinite
            // effect duration; other values are raised to at least one tick.
            duration = settings.rebirthPetDurationTicks == -1
                    ? -1 : Math.max(1, settings.rebirthPetDurationTicks);
        } else if (aimed == null && settings.rebirthAllowSelf) {
            target = owner;
            duration = Math.max(1, settings.rebirthDurationTicks);
        } else {
            // The message key tells the player whether any target but a pet was acceptable.
            owner.sendSystemMessage(Component.translatable(settings.rebirthAllowSelf
                    ? "galroro.asmodeus.rebirth.invalid_target"
                    : "galroro.asmodeus.rebirth.requires_pet")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // The price is a fraction of the caster's maximum magicules, so 10000 maximum at 0.25
        // costs 2500, and it is paid before the effect is added.
        double cost = AsmodeusTargets.nonnegative(EnergyHelper.getMaxMagicule(owner))
                * AsmodeusTargets.nonnegative(settings.rebirthMagiculeFraction);
        if (!AsmodeusTargets.payMagicules(owner, cost)) {
            fail(owner);
            return;
        }
        MobEffectInstance effect = new MobEffectInstance(GalroRoMobEffects.ASMODEUS_REBIRTH,
                duration, 0, false, true, true);
        // When the effect cannot be added the payment is returned, so a failed cast costs nothing
        // and sets no cooldown.
        if (!TensuraMobEffect.addEffect(target, effect, owner, instance.getSkill(), mode)) {
            refundMagicules(owner, cost);
            fail(owner);
            return;
        }

        // Cooldown, mastery and the dirty mark are only applied once both payment and effect
        // succeeded.
        int cooldown = Math.max(0, settings.rebirthCooldownSeconds);
        instance.setCoolDown(cooldown, mode);
        instance.addMasteryPoint(owner);
        instance.markDirty();
        healingParticles(target);
    }

    public static void tick(ManasSkillInstance instance, LivingEntity owner) {
        if (!canMaintain(instance, owner, AsmodeusSkill.MODE_LIFE_BESTOWAL)) {
            return;
        }
        AsmodeusConfig.AsmodeusSettings settings = AsmodeusConfig.settings();
        long now = owner.level().getGameTime();
        // Regeneration needs the skill toggled on, while pet protection runs whenever it is
        // enabled; because of short-circuiting, a cycle's stamp only advances when its other
        // conditions hold.
        if (instance.isToggled() && settings.regenerationEnabled
                && pulseDue(instance, LAST_REGEN_PULSE, now,
                Math.max(1, settings.regenerationIntervalTicks))) {
            regenerate(instance, owner, settings);
        }
        if (settings.petProtectionEnabled
                && pulseDue(instance, LAST_PET_PULSE, now,
                Math.max(1, settings.petHealIntervalTicks))) {
            healPets(instance, owner, settings);
        }
    }

    private static void regenerate(ManasSkillInstance instance, LivingEntity owner,
                                   AsmodeusConfig.AsmodeusSettings settings) {
        // Stronger regeneration takes over completely, so no magicules are spent while it is
        // present.
        if (hasHigherRegeneration(owner)) {
            return;
        }
        double cost = instance.isMastered(owner)
                ? settings.regenerationMagiculePerHealthMastered
                : settings.regenerationMagiculePerHealth;
        // All missing health is requested at once, and healPaid trims it to what the owner can
        // pay.
        Healing result = healPaid(owner, owner, missingHealth(owner), cost);
        if (result.restored() > 0) {
            healingParticles(owner);
        }
        if (result.insufficient()) {
            // Running short switches the toggle off and marks both the instance and the owner's
            // skill storage dirty so the change is saved and synced.
            instance.setToggled(false);
            instance.markDirty();
            SkillAPI.getSkillsFrom(owner).markDirty();
            owner.sendSystemMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off",
                    instance.getChatDisplayName(true)).withStyle(ChatFormatting.RED));
        }
    }

    /// Allows Asmodeus to replace only base-level instant regeneration.
    public static boolean replacesBaseRegeneration(LivingEntity owner, int amplifier) {
        // True only on the server for an amplifier of 0, with regeneration enabled, no stronger
        // regeneration present, and a toggled Asmodeus instance the owner can still maintain.
        return amplifier == 0 && !owner.level().isClientSide()
                && AsmodeusConfig.settings().regenerationEnabled
                && !hasHigherRegeneration(owner)
                && SkillAPI.getSkillsFrom(owner)
                .getSkill(GalroRoSkills.ASMODEUS.get())
                .filter(ManasSkillInstance::isToggled)
                .filter(skill -> canMaintain(skill, owner, AsmodeusSkill.MODE_LIFE_BESTOWAL))
                .isPresent();
    }

    /**
     * Stronger regeneration means instant regeneration at amplifier 1 or more, or a toggled
     * Infinite Regeneration skill.
     */
    private static boolean hasHigherRegeneration(LivingEntity owner) {
        MobEffectInstance instant = owner.getEffect(TensuraMobEffects.getReference(
                TensuraMobEffects.INSTANT_REGENERATION));
        if (instant != null && instant.getAmplifier() >= 1) {
            return true;
        }
        return SkillAPI.getSkillsFrom(owner)
                .getSkill(ExtraSkills.INFINITE_REGENERATION.get())
                .filter(ManasSkillInstance::isToggled)
                .isPresent();
    }

    private static void healPets(ManasSkillInstance instance, LivingEntity owner,
                                 AsmodeusConfig.AsmodeusSettings settings) {
        // The radius is kept between 0 and 256, and a zero radius ends the pulse before any entity
        // search.
        double radius = Math.min(256, AsmodeusTargets.nonnegative(instance.isMastered(owner)
                ? settings.petHealRadiusMastered : settings.petHealRadius));
        if (radius == 0) {
            return;
        }
        double radiusSquared = radius * radius;
        // Each pet asks for a capped fraction of its maximum health, so 40 maximum at 0.25 asks
        // for 10, which healPaid then trims to the missing health.
        double targetFraction = Math.min(1, AsmodeusTargets.nonnegative(
                settings.petHealHealthFraction));
        double cost = instance.isMastered(owner)
                ? settings.petHealMagiculePerHealthMastered : settings.petHealMagiculePerHealth;
        // The box search is narrowed by squared distance so only pets inside a sphere of the
        // radius are healed, and pets already at full health are dropped.
        List<LivingEntity> pets = owner.level().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(radius),
                entity -> AsmodeusTargets.isOwnedPet(owner, entity)
                        && owner.distanceToSqr(entity) <= radiusSquared
                        && missingHealth(entity) > 0);
        // The lowest health ratio is healed first, with UUID breaking ties so the order stays the
        // same between pulses.
        pets.sort(Comparator.comparingDouble((LivingEntity e) -> e.getHealth() / e.getMaxHealth())
                .thenComparing(Entity::getUUID));
        for (LivingEntity pet : pets) {
            Healing healed = healPaid(owner, pet, pet.getMaxHealth() * targetFraction, cost);
            if (healed.restored() > 0) {
                healingParticles(pet);
            }
            // Once magicules run short the loop stops, so pets later in the order are not tried
            // this pulse.
            if (healed.insufficient()) {
                break;
            }
        }
    }

    public static void onToggleOn(ManasSkillInstance instance, LivingEntity owner) {
        if (owner.level().isClientSide()) {
            return;
        }
        // Stamping the current time makes the first regeneration pulse wait a full interval after
        // toggling on instead of firing at once.
        instance.getOrCreateTag().putLong(LAST_REGEN_PULSE, owner.level().getGameTime());
        instance.markDirty();
    }

    public static void onToggleOff(ManasSkillInstance instance, LivingEntity owner) {
        if (owner.level().isClientSide()) {
            return;
        }
        // The regeneration stamp is dropped while the toggle is off; turning it back on writes a
        // fresh one.
        instance.getOrCreateTag().remove(LAST_REGEN_PULSE);
        instance.markDirty();
    }

    public static void cleanup(ManasSkillInstance instance, LivingEntity owner) {
        if (owner.level().isClientSide()) {
            return;
        }
        // All three stamps are removed so no leftover pulse time carries over to a later use of
        // this instance.
        instance.getOrCreateTag().remove(LAST_HEAL_PULSE);
        instance.getOrCreateTag().remove(LAST_REGEN_PULSE);
        instance.getOrCreateTag().remove(LAST_PET_PULSE);
        instance.markDirty();
    }

    /// Consumes the protective effect only when a valid infusion can be applied.
    public static boolean tryRebirth(LivingEntity living, DamageSource source) {
        // Rebirth only applies on the server to a present entity that is dying from a source that
        // does not bypass invulnerability, and only while it has the rebirth effect.
        if (living.level().isClientSide() || living.isRemoved()
                || !living.isDeadOrDying()
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || !living.hasEffect(GalroRoMobEffects.ASMODEUS_REBIRTH)) {
            return false;
        }
        // The usable maximum is the lower of maximum health and the severance limit; with none
        // left rebirth cannot help.
        double maximum = effectiveMaximumHealth(living);
        if (maximum <= 0) {
            return false;
        }
        AsmodeusConfig.AsmodeusSettings settings = AsmodeusConfig.settings();
        // The restored health is capped at that maximum, so configured 20 with a maximum of 12
        // sets health to 12.
        double infusedHealth = Math.min(maximum,
                AsmodeusTargets.nonnegative(settings.rebirthHealth));
        if (infusedHealth <= 0) {
            return false;
        }
        // The effect is consumed before health is restored, and a failed removal leaves the entity
        // to die.
        if (!living.removeEffect(GalroRoMobEffects.ASMODEUS_REBIRTH)) {
            return false;
        }
        living.setHealth((float)infusedHealth);
        // Effects that a totem would clear are cleared here as well.
        living.removeEffectsCuredBy(EffectCures.PROTECTED_BY_TOTEM);
        if (settings.rebirthRegenerationTicks > 0) {
            living.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
                    settings.rebirthRegenerationTicks,
                    Math.max(0, settings.rebirthRegenerationAmplifier)));
        }
        if (settings.rebirthAbsorptionTicks > 0) {
            living.addEffect(new MobEffectInstance(MobEffects.ABSORPTION,
                    settings.rebirthAbsorptionTicks,
                    Math.max(0, settings.rebirthAbsorptionAmplifier)));
        }
        if (settings.rebirthFireResistanceTicks > 0) {
            living.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE,
                    settings.rebirthFireResistanceTicks, 0));
        }
        living.level().broadcastEntityEvent(living, (byte)35);
        // True tells the caller the death was prevented.
        return true;
    }

    /// Result of clamping and reserving health against magicule supply.
    private record Healing(double restored, boolean insufficient) {}

    /// Exact spiritual-health pricing using Tensura's spiritual-health attribute
    /// and Existence storage. Targets without the attribute produce no charge.
    private static Healing healSpiritualPaid(LivingEntity caster, LivingEntity target,
                                             double requested, double cost) {
        // Dead targets and targets whose healing is cancelled are skipped without a charge or a
        // shortfall.
        if (!target.isAlive() || SkillUtils.shouldCancelHealing(target)) {
            return new Healing(0, false);
        }
        AttributeInstance maximum = target.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (maximum == null) {
            return new Healing(0, false);
        }
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        double before = existence.getSpiritualHealth();
        // A non-finite spiritual health value is left alone instead of being healed from.
        if (!Double.isFinite(before)) {
            return new Healing(0, false);
        }
        double availableMaximum = AsmodeusTargets.nonnegative(maximum.getValue());
        double missing = Math.max(0, availableMaximum - before);
        double wanted = Math.min(missing, AsmodeusTargets.nonnegative(requested));
        if (wanted <= 0) {
            return new Healing(0, false);
        }
        double effectiveCost = AsmodeusTargets.effectiveMagiculeCost(caster, cost);
        double available = AsmodeusTargets.nonnegative(TensuraStorages.getExistenceFrom(caster).getMagicule());
        // A zero price makes the heal free; otherwise the magicules on hand limit it, so 8 wanted
        // at 5 each with 20 available gives 4.
        double affordable = effectiveCost == 0
                ? wanted : Math.min(wanted, available / effectiveCost);
        // The small tolerance stops floating-point rounding from flagging an exact fit as a
        // shortfall.
        boolean insufficient = affordable + 0.000001 < wanted;
        if (affordable <= 0) {
            return new Healing(0, insufficient);
        }

        double targetAfter = Math.min(availableMaximum, before + affordable);
        // If adding in floating point lands above the paid gain, the result steps down one
        // representable value so the gain never exceeds what was paid for.
        if (targetAfter - before > affordable) {
            targetAfter = Math.max(before, Math.nextDown(targetAfter));
        }
        double gained = Math.max(0, targetAfter - before);
        if (gained <= 0) {
            return new Healing(0, insufficient);
        }
        // The charge is the gain times the price, never more than the caster holds, and a failed
        // payment is reported as a shortfall.
        double intended = Math.min(available, gained * effectiveCost);
        if (!AsmodeusTargets.payMagicules(caster, intended)) {
            return new Healing(0, true);
        }
        existence.setSpiritualHealth(targetAfter);
        existence.markDirty();
        // The gain is read back from storage after the write, and magicules beyond what that gain
        // cost are refunded.
        double actualGain = Math.max(0, existence.getSpiritualHealth() - before);
        refundMagicules(caster, Math.max(0, intended - actualGain * effectiveCost));
        return new Healing(actualGain, insufficient);
    }

    /// Reserves the largest payable amount, applies one batched heal, then
    /// refunds the reservation that Minecraft's heal clamp did not spend.
    private static Healing healPaid(LivingEntity caster, LivingEntity target,
                                    double requested, double magiculePerHealth) {
        if (!target.isAlive() || SkillUtils.shouldCancelHealing(target)) {
            return new Healing(0, false);
        }
        // The request is capped at missing health, so an already-healed target costs nothing.
        double wanted = Math.min(missingHealth(target), AsmodeusTargets.nonnegative(requested));
        if (wanted <= 0) {
            return new Healing(0, false);
        }
        double cost = AsmodeusTargets.effectiveMagiculeCost(caster, magiculePerHealth);
        IExistence existence = TensuraStorages.getExistenceFrom(caster);
        double available = AsmodeusTargets.nonnegative(existence.getMagicule());
        double affordable = cost == 0 ? wanted : Math.min(wanted, available / cost);
        boolean insufficient = affordable + 0.000001D < wanted;
        if (affordable <= 0) {
            return new Healing(0, insufficient);
        }

        // The whole affordable amount is reserved up front, before the heal is applied.
        double reserved = Math.min(available, affordable * cost);
        if (!AsmodeusTargets.payMagicules(caster, reserved)) {
            return new Healing(0, true);
        }
        float before = target.getHealth();
        target.heal((float)affordable);
        // Delivered health is measured from the change in health, since the heal can restore a
        // different amount than asked.
        double delivered = Math.max(0, (double) target.getHealth() - before);
        double remaining = AsmodeusTargets.nonnegative(existence.getMagicule());
        // This is how much increase the reservation plus the remaining magicules can pay for, so
        // 20 reserved and 10 left at 5 each allows 6.
        double chargeAllowedIncrease = cost == 0
                ? delivered : reserved / cost + remaining / cost;
        double effectiveMaximum = effectiveMaximumHealth(target);
        // The kept increase may exceed neither what was delivered, what can be paid for, nor the
        // room left below the effective maximum.
        double allowedIncrease = Math.max(0, Math.min(delivered, Math.min(
                chargeAllowedIncrease, effectiveMaximum - before)));
        double actualSpent = delivered * cost;
        if (allowedIncrease < delivered) {
            insufficient = insufficient || chargeAllowedIncrease + 0.000001D < delivered;
            double desired = before + allowedIncrease;
            // Casting to float can round above the allowed health, so it steps down one value and
            // never drops below the health before healing.
            float safeHealth = (float)desired;
            if (safeHealth > desired) {
                safeHealth = Math.nextDown(safeHealth);
            }
            safeHealth = Math.max(before, safeHealth);
            if (target.getHealth() > safeHealth) {
                target.setHealth(safeHealth);
            }
            delivered = Math.max(0, (double) target.getHealth() - before);
            actualSpent = delivered * cost;
        }

        // An extra charge beyond the reservation is taken straight from the remaining magicules;
        // otherwise the unspent reservation comes back, so 20 reserved for 3 health at 5 each
        // refunds 5.
        if (actualSpent > reserved) {
            existence.setMagicule(Math.max(0, remaining - (actualSpent - reserved)));
            existence.markDirty();
        } else {
            refundMagicules(caster, reserved - actualSpent);
        }
        return new Healing(delivered, insufficient);
    }

    private static void refundMagicules(LivingEntity caster, double amount) {
        AsmodeusTargets.refundMagicules(caster, amount);
    }

    private static double effectiveMaximumHealth(LivingEntity target) {
        // The severance limit can hold the usable maximum below the attribute maximum, and both
        // are clamped to non-negative.
        return Math.min(AsmodeusTargets.nonnegative(target.getMaxHealth()),
                AsmodeusTargets.nonnegative(EffectStorage.getSeveranceMaxHealth(target)));
    }

    private static double missingHealth(LivingEntity target) {
        // Never negative, even when current health sits above the effective maximum.
        return Math.max(0, effectiveMaximumHealth(target) - target.getHealth());
    }

    private static boolean usable(ManasSkillInstance instance, LivingEntity owner) {
        // Requires the server side, a living owner, and a permanent, top-level instance with
        // non-negative mastery.
        return !owner.level().isClientSide() && owner.isAlive()
                && !instance.isTemporarySkill() && !instance.isSubInstance()
                && instance.getMastery() >= 0;
    }

    private static boolean canMaintain(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Adds the interaction-cancel check and leaves the per-mode decision to the skill itself,
        // failing for any skill that is not an AsmodeusSkill.
        return usable(instance, owner) && !SkillUtils.shouldCancelInteraction(owner)
                && instance.getSkill() instanceof AsmodeusSkill skill
                && skill.canMaintain(instance, owner, mode);
    }

    private static boolean pulseDue(ManasSkillInstance instance, String key, long now, int interval) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains(key)) {
            long last = tag.getLong(key);
            // With a last stamp of 100 and an interval of 20, times 100 to 119 return false and
            // time 120 pulses; a stamp in the future counts as due so the cycle cannot stall.
            if (now >= last && now - last < interval) {
                return false;
            }
        }
        // The stamp is written only when a pulse is due, so each interval counts from the last
        // pulse that fired.
        tag.putLong(key, now);
        return true;
    }

    private static void healingParticles(LivingEntity target) {
        if (target.level() instanceof ServerLevel level) {
            // Two heart particles appear at 60 percent of the target's height, spread sideways by
            // 30 percent of its width.
            level.sendParticles(ParticleTypes.HEART, target.getX(),
                    target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                    2, target.getBbWidth() * 0.3, 0.2, target.getBbWidth() * 0.3, 0.0);
        }
    }

    private static void fail(LivingEntity owner) {
        // A shared red failure message for a rebirth that could not be paid for or applied.
        owner.sendSystemMessage(Component.translatable("tensura.ability.activation_failed")
                .withStyle(ChatFormatting.RED));
    }

}
