// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.common.EffectCure;
import net.neoforged.neoforge.common.EffectCures;

/**
 * A status effect kind. While an instance is active its attribute modifiers are on the entity, each amount
 * multiplied by (amplifier + 1); applyEffectTick runs on the ticks shouldApplyEffectTickThisTick selects.
 */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, AttributeTemplate> attributeModifiers = new LinkedHashMap<>();
    private String descriptionId;

    public record AttributeTemplate(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        public AttributeModifier create(int amplifier) { return new AttributeModifier(id, amount * (amplifier + 1), operation); }
    }

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeTemplate(id, amount, operation));
        return this;
    }

    public Map<Holder<Attribute>, AttributeTemplate> getAttributeModifiers() { return attributeModifiers; }

    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        attributeModifiers.forEach((attribute, template) -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.addOrUpdateTransientModifier(template.create(amplifier));
        });
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        attributeModifiers.forEach((attribute, template) -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.removeModifier(template.id());
        });
    }

    /** Runs on the selected ticks; returning false ends the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    /** Called when the effect is first added to an entity (not when an existing one is upgraded). */
    public void onEffectAdded(LivingEntity entity, int amplifier) {}

    /** Called when the effect starts on an entity. */
    public void onEffectStarted(LivingEntity entity, int amplifier) {}

    /** NeoForge: the cures (milk, totem, ...) that remove an instance of this effect. */
    public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance instance) { cures.addAll(EffectCures.DEFAULT_CURES); }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
            descriptionId = id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }

    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }
}
