/*
 * Registers the codecs of two global loot modifiers in NeoForge's loot modifier serializer
 * registry, under the galroro namespace. register hooks the deferred register to the mod event
 * bus. The holders can only be read after that registry has fired.
 */
package com.galroro.registry;

import com.galroro.loot.AddHarvestCrystalLootModifier;
import com.galroro.loot.AddWisdomCrystalLootModifier;
import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Codecs of the global loot modifiers; the ids are the "type" values of data/galroro/loot_modifiers. */
public final class GalroRoLootModifiers {
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "galroro");

    /**
     * Renaming add_wisdom_crystal breaks every loot modifier JSON whose type is
     * galroro:add_wisdom_crystal.
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<AddWisdomCrystalLootModifier>> ADD_WISDOM_CRYSTAL =
            LOOT_MODIFIERS.register("add_wisdom_crystal", () -> AddWisdomCrystalLootModifier.CODEC);
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<AddHarvestCrystalLootModifier>> ADD_HARVEST_CRYSTAL =
            LOOT_MODIFIERS.register("add_harvest_crystal", () -> AddHarvestCrystalLootModifier.CODEC);

    private GalroRoLootModifiers() {
    }

    /**
     * Must be given the mod event bus, not the game event bus, for the entries to be registered.
     */
    public static void register(IEventBus modBus) {
        LOOT_MODIFIERS.register(modBus);
    }
}
