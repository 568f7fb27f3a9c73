/*
 * Registers nine mob effects under the galroro namespace. Each is built by its class's no-argument
 * constructor only when the registry fires. Other code reaches the effects through these static
 * holders, which are empty until register has been called with the mod event bus and registration
 * has run.
 */
package com.galroro.registry;

import com.galroro.ability.skill.asmodeus.AsmodeusDrainEffect;
import com.galroro.ability.skill.asmodeus.AsmodeusEmbraceEffect;
import com.galroro.effect.AsmodeusRebirthEffect;
import com.galroro.effect.SamaelPoisonEffect;
import com.galroro.effect.SatanaelCombatEffect;
import com.galroro.effect.SatanaelRampageEffect;
import com.galroro.effect.SatanaelWeaknessEffect;
import com.galroro.effect.VelgryndExcitationEffect;
import com.galroro.effect.WisdomBuffEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Mob effects of this mod. Each holder is a Holder<MobEffect> once the registry has fired. */
public final class GalroRoMobEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "galroro");

    /**
     * The string is the registry path, so this effect's id is galroro:wisdom_buff. Renaming it
     * changes the id stored with active effects and used in commands.
     */
    public static final DeferredHolder<MobEffect, WisdomBuffEffect> WISDOM_BUFF = MOB_EFFECTS.register("wisdom_buff", WisdomBuffEffect::new);
    public static final DeferredHolder<MobEffect, VelgryndExcitationEffect> VELGRYND_EXCITATION = MOB_EFFECTS.register("velgrynd_excitation", VelgryndExcitationEffect::new);
    public static final DeferredHolder<MobEffect, SatanaelRampageEffect> SATANAEL_RAMPAGE = MOB_EFFECTS.register("satanael_rampage", SatanaelRampageEffect::new);
    public static final DeferredHolder<MobEffect, SatanaelCombatEffect> SATANAEL_COMBAT = MOB_EFFECTS.register("satanael_combat", SatanaelCombatEffect::new);
    public static final DeferredHolder<MobEffect, SatanaelWeaknessEffect> SATANAEL_WEAKNESS = MOB_EFFECTS.register("satanael_weakness", SatanaelWeaknessEffect::new);
    public static final DeferredHolder<MobEffect, SamaelPoisonEffect> SAMAEL_POISON = MOB_EFFECTS.register("samael_poison", SamaelPoisonEffect::new);
    /**
     * The drain and embrace classes come from the Asmodeus skill package rather than the effect
     * package, but they are registered the same way.
     */
    public static final DeferredHolder<MobEffect, AsmodeusDrainEffect> ASMODEUS_DRAIN = MOB_EFFECTS.register("asmodeus_drain", AsmodeusDrainEffect::new);
    public static final DeferredHolder<MobEffect, AsmodeusEmbraceEffect> ASMODEUS_EMBRACE = MOB_EFFECTS.register("asmodeus_embrace", AsmodeusEmbraceEffect::new);
    public static final DeferredHolder<MobEffect, AsmodeusRebirthEffect> ASMODEUS_REBIRTH = MOB_EFFECTS.register("asmodeus_rebirth", AsmodeusRebirthEffect::new);

    private GalroRoMobEffects() {
    }

    /**
     * Hooks MOB_EFFECTS to the mod event bus. Reading any holder before registration has run
     * fails.
     */
    public static void register(IEventBus modBus) {
        MOB_EFFECTS.register(modBus);
    }
}
