// Stand-in for Tensura (enchantment ids): written from galroro's call sites.
package io.github.manasmods.tensura.enchantment;

import net.minecraft.resources.ResourceLocation;

/** Ids of Tensura's enchantments (the stand-in host has no enchantment registry). */
public final class TensuraEnchantments {
    /** Each level lowers energy drained from the wearer. */
    public static final ResourceLocation ENERGY_PROTECTION = ResourceLocation.fromNamespaceAndPath("tensura", "energy_protection");

    private TensuraEnchantments() {}
}
