// Stand-in for Tensura (mob drop items): written from galroro's call sites.
package io.github.manasmods.tensura.registry.item;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;

/** Items dropped by Tensura's creatures, registered in {@code BuiltInRegistries.ITEM}. */
public final class TensuraMobDropItems {
    /** Eaten: galroro counts the finished uses (LivingEntityUseItemEvent.Finish). */
    public static final Supplier<Item> DRAGON_ESSENCE = register("dragon_essence", new Item.Properties().food(new FoodProperties.Builder().alwaysEdible().build()));

    private TensuraMobDropItems() {}

    private static Supplier<Item> register(String name, Item.Properties properties) {
        Item item = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", name), new Item(properties));
        return () -> item;
    }
}
