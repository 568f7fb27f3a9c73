// Stand-in for Minecraft 1.21.1 (items): written from galroro's call sites.
package net.minecraft.world.item.enchantment;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Enchantment effects. Stacks in the stand-in carry no enchantments, so effects leave values unchanged. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** The damage after the weapon's enchantments: with none, the damage as given. */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) { return damage; }

    /** Runs the tool's on-hit-block enchantment effects: with none, nothing happens. */
    public static void onHitBlock(ServerLevel level, ItemStack stack, LivingEntity owner, Entity entity, EquipmentSlot slot, Vec3 pos,
                                  BlockState state, Consumer<Item> onBreak) {}
}
