// Stand-in for Minecraft 1.21.1 (items): written from galroro's call sites.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Attribute modifiers an item gives while in a slot (stand-in: entries name one slot each). */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlot slot) {}

    public static Builder builder() { return new Builder(); }

    public void forEach(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Only the exact slot matches here; the game stores slot groups, so one entry such as HAND
        // or ANY can apply to several slots.
        for (Entry e : modifiers) if (e.slot() == slot) action.accept(e.attribute(), e.modifier());
    }

    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlot slot) {
        List<Entry> list = new ArrayList<>(modifiers);
        list.removeIf(e -> e.attribute().equals(attribute) && e.modifier().id().equals(modifier.id()));
        list.add(new Entry(attribute, modifier, slot));
        return new ItemAttributeModifiers(List.copyOf(list));
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlot slot) { entries.add(new Entry(attribute, modifier, slot)); return this; }

        public ItemAttributeModifiers build() { return new ItemAttributeModifiers(List.copyOf(entries)); }
    }
}
