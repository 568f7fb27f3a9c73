// Stand-in for Tensura (enchantment levels): written from galroro's call sites.
package io.github.manasmods.tensura.enchantment;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Tensura enchantment levels. The stand-in host has no enchantment system: a stack's levels are
 * set with {@link #enchant} and kept per stack object.
 */
public final class TensuraEnchantmentHelper {
    private static final Map<ItemStack, Map<ResourceLocation, Integer>> LEVELS = new WeakHashMap<>();

    private TensuraEnchantmentHelper() {}

    public static synchronized void enchant(ItemStack stack, ResourceLocation enchantment, int level) {
        LEVELS.computeIfAbsent(stack, s -> new HashMap<>()).put(enchantment, level);
    }

    public static synchronized int getEnchantmentLevel(ItemStack stack, ResourceLocation enchantment) {
        return stack.isEmpty() ? 0 : LEVELS.getOrDefault(stack, Map.of()).getOrDefault(enchantment, 0);
    }

    /** The sum of the enchantment's levels over everything the entity wears or holds. */
    public static int getEnchantmentLevel(Level level, ResourceLocation enchantment, LivingEntity entity) {
        int total = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) total += getEnchantmentLevel(entity.getItemBySlot(slot), enchantment);
        return total;
    }
}
