/*
 * Adds the ten crystal items to the vanilla Ingredients creative tab while tab contents are built
 * on the mod event bus.
 */
package com.galroro.event;

import com.galroro.registry.GalroRoItems;

import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

@EventBusSubscriber(modid = "galroro", bus = EventBusSubscriber.Bus.MOD)
public final class FoxAblazeCreativeTabHandler {
    private FoxAblazeCreativeTabHandler() {}

    @SubscribeEvent
    public static void onBuildContents(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is left untouched.
        if (event.getTabKey() != CreativeModeTabs.INGREDIENTS) return;
        event.accept(GalroRoItems.WISDOM_CRYSTAL.get());
        event.accept(GalroRoItems.GLUTTONY_CRYSTAL.get());
        event.accept(GalroRoItems.COVENANT_CRYSTAL.get());
        event.accept(GalroRoItems.WRATH_CRYSTAL.get());
        event.accept(GalroRoItems.HARVEST_CRYSTAL.get());
        event.accept(GalroRoItems.TIME_CRYSTAL.get());
        event.accept(GalroRoItems.FLAME_CRYSTAL.get());
        event.accept(GalroRoItems.VOID_CRYSTAL.get());
        event.accept(GalroRoItems.POISON_CRYSTAL.get());
        event.accept(GalroRoItems.DESIRE_CRYSTAL.get());
    }
}
