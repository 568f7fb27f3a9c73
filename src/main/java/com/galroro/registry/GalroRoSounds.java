/*
 * Registers this mod's sound events in a deferred register for the vanilla sound event registry
 * under the galroro namespace. Every holder is made through one helper, so the registered id and
 * the sound's location always share the same name. register(modBus) must attach the register
 * before any holder is read.
 */
package com.galroro.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Sound events of this mod; the ids match assets/galroro/sounds.json. */
public final class GalroRoSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "galroro");

    public static final DeferredHolder<SoundEvent, SoundEvent> CIEL_AWAKENING_DECLARATION = sound("ciel_awakening_declaration");
    public static final DeferredHolder<SoundEvent, SoundEvent> HELL_SNIPER_CIRCLE_APPEAR = sound("hell_sniper_circle_appear");
    public static final DeferredHolder<SoundEvent, SoundEvent> HELL_SNIPER_FIRING_CHARGE = sound("hell_sniper_firing_charge");

    private GalroRoSounds() {
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // createVariableRangeEvent makes a sound whose hearing range grows with the volume it is
        // played at. The location reuses the entry name, so the event and the registry id agree.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("galroro", name)));
    }

    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
