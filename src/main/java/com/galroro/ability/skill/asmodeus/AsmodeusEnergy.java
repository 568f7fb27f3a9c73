/*
 * Moves EP from a target entity to an owner. drain scales the request by the target's energy
 * protection and passes it through the cancellable Tensura drain event. It then takes Magicule,
 * Aura or both out of the target's storage and reports the observed drop as a Drained record. When
 * a gain type applies and the caller asks, it passes the drop straight to grantCurrent for the
 * owner. fixedThenFraction calls drain twice in sequence, and Drained.plus adds the two results.
 */
package com.galroro.ability.skill.asmodeus;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

/**
 * Narrow interface for EP, Magicule and Aura movement.
 */
final class AsmodeusEnergy {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private AsmodeusEnergy() {
    }

    /**
     * Describes how EP or component resources actually moved.
     *
     * @param magicules Magicule actually moved
     * @param aura aura actually moved
     * @param recoverable amount the owner may regain, zero when no gain applies
     */
    record Drained(double magicules, double aura, double recoverable) {
        /**
         * Every early exit in drain returns this value, so callers can add it with plus without
         * checking for a no-op.
         */
        static final Drained ZERO = new Drained(0D, 0D, 0D);

        /**
         * Counts only energy removed from the target; recoverable is a separate figure for the
         * same energy and is left out.
         */
        double total() {
            return magicules + aura;
        }

        /**
         * Adds the two results field by field; fixedThenFraction uses it to merge the fixed step
         * with the fraction step.
         */
        Drained plus(Drained other) {
            return new Drained(this.magicules + other.magicules,
                    this.aura + other.aura,
                    this.recoverable + other.recoverable);
        }
    }

    /** Returns the target's current Magicule and Aura as one non-negative total. */
    static double currentTotal(LivingEntity target) {
        // Each component goes through nonnegative before the sum, so a stored value below zero
        // cannot lower the total.
        IExistence ep = TensuraStorages.getExistenceFrom(target);
        return AsmodeusCombatMath.nonnegative(ep.getMagicule())
                + AsmodeusCombatMath.nonnegative(ep.getAura());
    }

    /**
     * Drains a fixed amount from the target, then a fraction of what remains.
     */
    static Drained fixedThenFraction(LivingEntity target, LivingEntity owner, double fixed, double fraction,
            EnergyHelper.GainType gainType, boolean grantImmediately) {
        // The fixed step runs first with percentage false. Double.MAX_VALUE allowances leave the
        // stored amounts as the only caps inside drain.
        Drained result = drain(target, owner, fixed, false, gainType, grantImmediately,
                Double.MAX_VALUE, Double.MAX_VALUE);
        // drain re-reads the target's storage, so the fraction applies to what the fixed step left
        // behind; a fraction of zero or less skips the second call.
        if (fraction > 0D) {
            result = result.plus(drain(target, owner, fraction, true, gainType, grantImmediately,
                    Double.MAX_VALUE, Double.MAX_VALUE));
        }
        return result;
    }

    /**
     * Applies energy protection and the cancellable Tensura drain event, then removes energy from the target.
     */
    static Drained drain(LivingEntity target, LivingEntity owner, double requested,
            boolean percentage, EnergyHelper.GainType gainType, boolean grantImmediately,
            double magiculeAllowed, double auraAllowed) {
        // Self-drain, a request that is zero after nonnegative, and an immune target all stop
        // here, before the event fires or protection is read.
        if (target == owner || AsmodeusCombatMath.nonnegative(requested) == 0D
                || EnergyHelper.hasEnergyDrainImmunity(target, owner)) {
            return Drained.ZERO;
        }

        int protection = TensuraEnchantmentHelper.getEnchantmentLevel(target.level(),
                TensuraEnchantments.ENERGY_PROTECTION, target);
        // Each protection level removes 10% of the request, and negative levels count as zero; for
        // example, 200 at level 3 becomes 200 × 0.7 = 140. At level 10 or higher the factor
        // reaches 0, and the next check returns ZERO. A percentage request is scaled the same way,
        // so 0.5 at level 2 becomes 0.4.
        double protectedAmount = AsmodeusCombatMath.nonnegative(requested)
                * Math.max(0D, 1D - Math.max(0, protection) * 0.10D);
        if (protectedAmount <= 0D) {
            return Drained.ZERO;
        }

        // Listeners may rewrite each holder, and the drain starts as EP, which means both
        // components.
        Changeable<EnergyHelper.DrainType> drainType =
                Changeable.of(EnergyHelper.DrainType.EP);
        Changeable<EnergyHelper.GainType> eventGain = Changeable.of(gainType);
        Changeable<Double> amount = Changeable.of(protectedAmount);
        Changeable<Boolean> isPercentage = Changeable.of(percentage);
        // A false event result cancels the whole drain before any storage is touched.
        if (TensuraEntityEvents.ENERGY_DRAIN_EVENT.invoker()
                .drain(target, owner, drainType, eventGain, amount, isPercentage).isFalse()) {
            return Drained.ZERO;
        }
        // A listener that leaves any holder null, or switches the gain to MAX, ends the drain with
        // nothing moved.
        if (drainType.get() == null || eventGain.get() == null || amount.get() == null
                || isPercentage.get() == null || eventGain.get() == EnergyHelper.GainType.MAX) {
            return Drained.ZERO;
        }

        // EP selects both components, while MAGICULE or AURA selects one; any other drain type
        // selects neither and returns ZERO.
        boolean drainMagicule = drainType.get() == EnergyHelper.DrainType.EP
                || drainType.get() == EnergyHelper.DrainType.MAGICULE;
        boolean drainAura = drainType.get() == EnergyHelper.DrainType.EP
                || drainType.get() == EnergyHelper.DrainType.AURA;
        if (!drainMagicule && !drainAura) {
            return Drained.ZERO;
        }

        IExistence ep = TensuraStorages.getExistenceFrom(target);
        // The values are captured before writing so the real drop can be measured after the
        // setters run.
        double oldMagicule = AsmodeusCombatMath.nonnegative(ep.getMagicule());
        double oldAura = AsmodeusCombatMath.nonnegative(ep.getAura());
        // The same event amount goes to each selected component. Each component is limited by the
        // smaller of its stored value and its allowance.
        double actualMagicule = drainMagicule
                ? AsmodeusCombatMath.actualDrain(
                        Math.min(oldMagicule,
                                AsmodeusCombatMath.nonnegative(magiculeAllowed)),
                        amount.get(), isPercentage.get())
                : 0D;
        double actualAura = drainAura
                ? AsmodeusCombatMath.actualDrain(
                        Math.min(oldAura, AsmodeusCombatMath.nonnegative(auraAllowed)),
                        amount.get(), isPercentage.get())
                : 0D;
        // A setter only runs when something is removed, so an untouched component is never
        // rewritten.
        if (actualMagicule > 0D) {
            ep.setMagicule(Math.max(0D, oldMagicule - actualMagicule));
        }
        if (actualAura > 0D) {
            ep.setAura(Math.max(0D, oldAura - actualAura));
        }
        // The storage is read again after writing. The reported amounts are clipped to the
        // decrease actually observed, so they never exceed what left the target.
        actualMagicule = Math.min(actualMagicule, Math.max(0D,
                oldMagicule - AsmodeusCombatMath.nonnegative(ep.getMagicule())));
        actualAura = Math.min(actualAura, Math.max(0D,
                oldAura - AsmodeusCombatMath.nonnegative(ep.getAura())));

        double total = actualMagicule + actualAura;
        // If nothing was removed, the method leaves markDirty uncalled and reports nothing
        // recoverable.
        if (total <= 0D) {
            return Drained.ZERO;
        }
        ep.markDirty();

        // The event's gain type may narrow the caller's choice but not widen it. A caller's NONE
        // stays NONE, and a caller's NORMAL turned into NORMAL_EXCEED_MAX falls back to NORMAL.
        EnergyHelper.GainType resolvedGain = eventGain.get();
        if (gainType == EnergyHelper.GainType.NONE) {
            resolvedGain = EnergyHelper.GainType.NONE;
        } else if (gainType == EnergyHelper.GainType.NORMAL
                && resolvedGain == EnergyHelper.GainType.NORMAL_EXCEED_MAX) {
            resolvedGain = EnergyHelper.GainType.NORMAL;
        }
        boolean recoverable = resolvedGain != EnergyHelper.GainType.NONE;
        // When grantImmediately is false, the caller must deposit the recoverable amount itself.
        // The grant result is discarded here, so recoverable reports what was drained rather than
        // what the owner received.
        if (grantImmediately && recoverable) {
            grantCurrent(owner, actualMagicule, actualAura, resolvedGain);
        }
        return new Drained(actualMagicule, actualAura, recoverable ? total : 0D);
    }

    /**
     * Deposits EP components into the owner's current storage and reports the capped supported amount.
     *
     * @return actual magicule and aura added
     */
    static AsmodeusCombatMath.Recovery grantCurrent(LivingEntity owner, double magiculeAmount,
            double auraAmount, EnergyHelper.GainType gainType) {
        // A dead owner, NONE or MAX adds nothing and returns a zero Recovery.
        if (!owner.isAlive() || gainType == EnergyHelper.GainType.NONE
                || gainType == EnergyHelper.GainType.MAX) {
            return new AsmodeusCombatMath.Recovery(0D, 0D);
        }
        IExistence ep = TensuraStorages.getExistenceFrom(owner);
        double oldMagicule = AsmodeusCombatMath.nonnegative(ep.getMagicule());
        double oldAura = AsmodeusCombatMath.nonnegative(ep.getAura());
        double desiredMagicule = AsmodeusCombatMath.nonnegative(magiculeAmount);
        double desiredAura = AsmodeusCombatMath.nonnegative(auraAmount);
        // NORMAL limits each component to the room left under its maximum, floored at zero. For
        // example, a maximum Magicule of 1000 with 950 stored cuts a desired 80 down to 50. Other
        // gain types pass the full amount.
        if (gainType == EnergyHelper.GainType.NORMAL) {
            desiredMagicule = Math.min(desiredMagicule,
                    Math.max(0D, EnergyHelper.getMaxMagicule(owner) - oldMagicule));
            desiredAura = Math.min(desiredAura,
                    Math.max(0D, EnergyHelper.getMaxAura(owner) - oldAura));
        }
        if (desiredMagicule > 0D) {
            EnergyHelper.gainMagicule(owner, desiredMagicule, gainType);
        }
        if (desiredAura > 0D) {
            EnergyHelper.gainAura(owner, desiredAura, gainType);
        }
        // Reports the rise seen in the owner's storage, capped by the desired amount, so the
        // result reflects what actually arrived.
        return new AsmodeusCombatMath.Recovery(
                Math.min(desiredMagicule, Math.max(0D, ep.getMagicule() - oldMagicule)),
                Math.min(desiredAura, Math.max(0D, ep.getAura() - oldAura)));
    }

}
