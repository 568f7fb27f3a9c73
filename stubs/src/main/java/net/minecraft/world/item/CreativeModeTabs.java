// Stand-in for Minecraft 1.21.1 (items): written from galroro's call sites.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the vanilla creative tabs; each tab registers itself in BuiltInRegistries.CREATIVE_MODE_TAB. */
public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = register("building_blocks");
    public static final ResourceKey<CreativeModeTab> COMBAT = register("combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = register("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = register("ingredients");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities");

    private static ResourceKey<CreativeModeTab> register(String id) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(id));
        // These tabs get only a title, with an empty icon and no items, unlike the vanilla tabs,
        // which list their items.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key.location(), CreativeModeTab.builder().title(Component.translatable("itemGroup." + id)).build());
        return key;
    }
}
