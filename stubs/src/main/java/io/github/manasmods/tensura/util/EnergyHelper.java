// Stand-in for Tensura (energy): written from galroro's call sites.
package io.github.manasmods.tensura.util;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

/**
 * Magicules and aura. Current values live in the existence storage; the maximum magicules are the
 * MAX_MAGICULE attribute (or the existence's base value for an entity without it), the maximum
 * aura is the existence's base max aura. EP = magicules + aura.
 */
public final class EnergyHelper {
    public enum DrainType { EP, MAGICULE, AURA, MAX_EP }

    /** NONE: nothing; NORMAL: up to the maximum; NORMAL_EXCEED_MAX: past it; MAX: raises the maximum too. */
    public enum GainType { NONE, NORMAL, NORMAL_EXCEED_MAX, MAX }

    private EnergyHelper() {}

    private static IExistence existence(LivingEntity entity) { return TensuraStorages.getExistenceFrom(entity); }

    public static double getMaxMagicule(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        return attribute != null ? attribute.getValue() : existence(entity).getBaseMaxMagicule();
    }

    public static double getBaseMaxMagicule(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        return attribute != null ? attribute.getBaseValue() : existence(entity).getBaseMaxMagicule();
    }

    public static void setMaxMagicule(LivingEntity entity, double value) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (attribute != null) attribute.setBaseValue(value);
        else existence(entity).setBaseMaxMagicule(value);
        existence(entity).markDirty();
    }

    public static double getMaxAura(LivingEntity entity) { return existence(entity).getBaseMaxAura(); }

    public static double getBaseMaxAura(LivingEntity entity) { return existence(entity).getBaseMaxAura(); }

    public static void setMaxAura(LivingEntity entity, double value) {
        existence(entity).setBaseMaxAura(value);
        existence(entity).markDirty();
    }

    public static double getMaxEP(LivingEntity entity) { return getMaxMagicule(entity) + getMaxAura(entity); }

    public static double getBaseMaxEP(LivingEntity entity) { return getBaseMaxMagicule(entity) + getBaseMaxAura(entity); }

    public static void multiplyMaxEP(LivingEntity entity, double multiplier) {
        setMaxMagicule(entity, getBaseMaxMagicule(entity) * multiplier);
        setMaxAura(entity, getBaseMaxAura(entity) * multiplier);
    }

    /** EP the attacker gains from the target: its current EP, half of it unless fullGain. */
    public static double getEPGain(LivingEntity target, LivingEntity attacker, boolean fullGain) {
        double ep = Math.max(0.0D, existence(target).getEP());
        return fullGain ? ep : ep / 2.0D;
    }

    /** Draws the skill mode's aura and magicule costs; true (nothing drawn) if the entity lacks them. */
    public static boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (!(instance.getSkill() instanceof TensuraSkill skill)) return false;
        return isOutOfEnergy(entity, skill.getAuraCost(entity, instance, mode), skill.getMagiculeCost(entity, instance, mode));
    }

    /**
     * Draws the costs if the entity has both; true (nothing drawn, the player told) if it lacks one.
     * Creative players pay nothing.
     */
    public static boolean isOutOfEnergy(LivingEntity entity, double auraCost, double magiculeCost) {
        if (entity instanceof Player player && player.isCreative()) return false;
        double aura = Math.max(0.0D, auraCost), magicule = Math.max(0.0D, magiculeCost);
        IExistence existence = existence(entity);
        boolean lackMagicule = !(magicule <= existence.getMagicule()), lackAura = !(aura <= existence.getAura());
        if (lackMagicule || lackAura) {
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatable(lackMagicule ? "tensura.skill.lack_magicule" : "tensura.skill.lack_aura")
                        .withStyle(ChatFormatting.RED), true);
            return true;
        }
        existence.setMagicule(existence.getMagicule() - magicule);
        existence.setAura(existence.getAura() - aura);
        existence.markDirty();
        return false;
    }

    public static void gainMagicule(LivingEntity entity, double amount, GainType type) {
        IExistence existence = existence(entity);
        double current = existence.getMagicule();
        switch (type) {
            case NONE -> { return; }
            case NORMAL -> existence.setMagicule(Math.max(current, Math.min(getMaxMagicule(entity), current + amount)));
            case NORMAL_EXCEED_MAX -> existence.setMagicule(current + amount);
            case MAX -> {
                setMaxMagicule(entity, getBaseMaxMagicule(entity) + amount);
                existence.setMagicule(current + amount);
            }
        }
        existence.markDirty();
    }

    public static void gainAura(LivingEntity entity, double amount, GainType type) {
        IExistence existence = existence(entity);
        double current = existence.getAura();
        switch (type) {
            case NONE -> { return; }
            case NORMAL -> existence.setAura(Math.max(current, Math.min(getMaxAura(entity), current + amount)));
            case NORMAL_EXCEED_MAX -> existence.setAura(current + amount);
            case MAX -> {
                setMaxAura(entity, getBaseMaxAura(entity) + amount);
                existence.setAura(current + amount);
            }
        }
        existence.markDirty();
    }

    /** Creative or spectating players, and the drainer itself, cannot be drained. */
    public static boolean hasEnergyDrainImmunity(LivingEntity target, LivingEntity drainer) {
        return target == drainer || target instanceof Player player && (player.isCreative() || player.isSpectator());
    }

    /**
     * Drains the target (amount is a fraction of the drained pool when percentage, else an amount
     * taken from magicules first) and gives the drained energy to the drainer by gainType. Fires
     * ENERGY_DRAIN_EVENT first. True if anything was drained.
     */
    public static boolean drainEnergy(LivingEntity target, LivingEntity drainer, double amount, boolean percentage, DrainType drainType, GainType gainType) {
        if (hasEnergyDrainImmunity(target, drainer)) return false;
        Changeable<DrainType> type = Changeable.of(drainType);
        Changeable<GainType> gain = Changeable.of(gainType);
        Changeable<Double> value = Changeable.of(amount);
        Changeable<Boolean> isPercentage = Changeable.of(percentage);
        if (TensuraEntityEvents.ENERGY_DRAIN_EVENT.invoker().drain(target, drainer, type, gain, value, isPercentage).isFalse()
                || type.get() == null || gain.get() == null || value.get() == null || isPercentage.get() == null) return false;
        double requested = Math.max(0.0D, value.get());
        boolean fraction = isPercentage.get();
        IExistence existence = existence(target);
        boolean max = type.get() == DrainType.MAX_EP;
        double magiculePool = max ? getBaseMaxMagicule(target) : existence.getMagicule();
        double auraPool = max ? getBaseMaxAura(target) : existence.getAura();
        double magicule = 0.0D, aura = 0.0D;
        switch (type.get()) {
            case MAGICULE -> magicule = fraction ? magiculePool * Math.min(1.0D, requested) : Math.min(requested, magiculePool);
            case AURA -> aura = fraction ? auraPool * Math.min(1.0D, requested) : Math.min(requested, auraPool);
            case EP, MAX_EP -> {
                magicule = fraction ? magiculePool * Math.min(1.0D, requested) : Math.min(requested, magiculePool);
                aura = fraction ? auraPool * Math.min(1.0D, requested) : Math.min(requested - magicule, auraPool);
            }
        }
        magicule = Math.max(0.0D, magicule);
        aura = Math.max(0.0D, aura);
        if (max) {
            setMaxMagicule(target, magiculePool - magicule);
            setMaxAura(target, auraPool - aura);
            existence.setMagicule(Math.min(existence.getMagicule(), getMaxMagicule(target)));
            existence.setAura(Math.min(existence.getAura(), getMaxAura(target)));
        } else {
            existence.setMagicule(existence.getMagicule() - magicule);
            existence.setAura(existence.getAura() - aura);
        }
        existence.markDirty();
        if (magicule > 0.0D) gainMagicule(drainer, magicule, gain.get());
        if (aura > 0.0D) gainAura(drainer, aura, gain.get());
        return magicule + aura > 0.0D;
    }
}
