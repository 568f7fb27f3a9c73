// Stand-in for Tensura (sounds): written from galroro's call sites.
package io.github.manasmods.tensura.registry.sound;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** Tensura's sound events, registered in {@code BuiltInRegistries.SOUND_EVENT}. */
public final class TensuraSoundEvents {
    public static final Supplier<SoundEvent> BARRIER_BREAK = register("barrier_break");
    public static final Supplier<SoundEvent> BREATH_THUNDER = register("breath_thunder");
    public static final Supplier<SoundEvent> BUFF_ACTIVATE = register("buff_activate");
    public static final Supplier<SoundEvent> BUFF_DEACTIVATE = register("buff_deactivate");
    public static final Supplier<SoundEvent> CAST_DARK = register("cast_dark");
    public static final Supplier<SoundEvent> CAST_FIRE = register("cast_fire");
    public static final Supplier<SoundEvent> CAST_LIGHTNING = register("cast_lightning");
    public static final Supplier<SoundEvent> CAST_WIND = register("cast_wind");
    public static final Supplier<SoundEvent> DEBUFF_ACTIVATE = register("debuff_activate");
    public static final Supplier<SoundEvent> DEFENCE_ACTIVATE = register("defence_activate");
    public static final Supplier<SoundEvent> ENERGY_DRAIN = register("energy_drain");
    public static final Supplier<SoundEvent> GENERIC_CAST = register("generic_cast");
    public static final Supplier<SoundEvent> GENERIC_CAST_FAIL = register("generic_cast_fail");
    public static final Supplier<SoundEvent> GENERIC_HEAL = register("generic_heal");
    public static final Supplier<SoundEvent> GENERIC_SPLIT = register("generic_split");
    public static final Supplier<SoundEvent> GENERIC_UNCAST = register("generic_uncast");
    public static final Supplier<SoundEvent> HAKI_LOOP = register("haki_loop");
    public static final Supplier<SoundEvent> HAKI_START = register("haki_start");
    public static final Supplier<SoundEvent> PREDATION = register("predation");
    public static final Supplier<SoundEvent> SPIRIT_FLAME_AMBIENT = register("spirit_flame_ambient");

    private TensuraSoundEvents() {}

    private static Supplier<SoundEvent> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        SoundEvent sound = Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        return () -> sound;
    }
}
