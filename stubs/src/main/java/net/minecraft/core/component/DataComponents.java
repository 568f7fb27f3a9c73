// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

/** Vanilla item data components the stand-in knows; each registers itself in BuiltInRegistries.DATA_COMPONENT_TYPE. */
public final class DataComponents {
    private DataComponents() {}

    /** An entity's saved data ("id" plus its fields), carried by an item that holds or makes the entity. */
    public static final DataComponentType<CustomData> ENTITY_DATA = register("entity_data",
            DataComponentType.<CustomData>builder().persistent(CustomData.CODEC));

    private static <T> DataComponentType<T> register(String id, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(id), builder.build());
    }
}
