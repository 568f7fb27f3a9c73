// Stand-in for Tensura (attribute helpers): written from galroro's call sites.
package io.github.manasmods.tensura.util;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class AttributeHelper {
    private AttributeHelper() {}

    /** Adds the permanent modifier unless one with that id and at least that amount is already there. */
    public static void addPermanentAttributeIfHigher(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
                                                     double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier old = instance.getModifier(id);
        if (old == null || old.amount() < amount) instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
    }

    /** Removes the modifier with that id only if it has exactly that amount (so another source's modifier stays). */
    public static void removeAttributeIfCorrect(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier old = instance.getModifier(id);
        if (old != null && old.amount() == amount) instance.removeModifier(id);
    }

    /** Multiplies the base value of an elemental boost attribute (a multiplier, default 1). */
    public static void multiplyElementalBoost(LivingEntity entity, Holder<Attribute> attribute, double multiplier) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(instance.getBaseValue() * multiplier);
    }

    /** Undoes {@link #multiplyElementalBoost} with the same multiplier. */
    public static void removeElementalMultiplier(LivingEntity entity, Holder<Attribute> attribute, double multiplier) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null && multiplier != 0) instance.setBaseValue(instance.getBaseValue() / multiplier);
    }

    /** Clears the resistance degradation a domination left on the attribute (all its modifiers). */
    public static void removeDominationDegradation(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifiers();
    }

    /** Removes the sleep-mode modifier with that id from every attribute of the entity. */
    public static void removeSleepModeAttribute(LivingEntity entity, ResourceLocation id) {
        BuiltInRegistries.ATTRIBUTE.holders().forEach(attribute -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.removeModifier(id);
        });
    }
}
