// Stand-in for Minecraft 1.21.1 (items): written from galroro's call sites.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

/** An enchantment kind (data-driven in the game; here only a name). */
public record Enchantment(Component description) {}
