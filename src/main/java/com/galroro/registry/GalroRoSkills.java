/*
 * Collects every skill of this mod in one deferred register for the ManasCore skill registry under
 * the galroro namespace, with one holder per skill built from that skill's no-argument
 * constructor. The holders exist as soon as the class loads, but each skill object is only
 * constructed when the registry fires, after register(modBus) has attached the register. Callers
 * read the public holders directly. Yog Sothoth's holder is private and is reached only through
 * the two Optional accessors.
 */
package com.galroro.registry;

import com.galroro.ability.skill.asmodeus.AsmodeusSkill;
import com.galroro.ability.skill.azathoth.AzathothSkill;
import com.galroro.ability.skill.beelzebub.BeelzebubSkill;
import com.galroro.ability.skill.ciel.CielSkill;
import com.galroro.ability.skill.fortuna.FortunaSkill;
import com.galroro.ability.skill.hellsniper.HellSniperSkill;
import com.galroro.ability.skill.mammon.MammonSkill;
import com.galroro.ability.skill.raphael.RaphaelSkill;
import com.galroro.ability.skill.samael.SamaelSkill;
import com.galroro.ability.skill.satanael.SatanaelSkill;
import com.galroro.ability.skill.shubniggurath.ShubNiggurathSkill;
import com.galroro.ability.skill.uriel.UrielSkill;
import com.galroro.ability.skill.veldora.VeldoraSkill;
import com.galroro.ability.skill.velgrynd.VelgryndSkill;
import com.galroro.ability.skill.yogsothoth.YogSothothSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Skill registry for this mod. The holders resolve only after SKILLS is attached to the bus in
 * register. Beelzebub is registered under its current id "beelzebuth"; the old id lives in
 * LegacySkillIds.
 */
public final class GalroRoSkills {
    /**
     * The registry key comes from SkillAPI, so entries land in ManasCore's skill registry rather
     * than a vanilla one, and each name below becomes the id galroro:<name>.
     */
    public static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "galroro");

    public static final DeferredHolder<ManasSkill, RaphaelSkill> RAPHAEL = SKILLS.register("raphael", RaphaelSkill::new);
    public static final DeferredHolder<ManasSkill, CielSkill> CIEL = SKILLS.register("ciel", CielSkill::new);
    public static final DeferredHolder<ManasSkill, BeelzebubSkill> BEELZEBUB = SKILLS.register("beelzebuth", BeelzebubSkill::new);
    public static final DeferredHolder<ManasSkill, UrielSkill> URIEL = SKILLS.register("uriel", UrielSkill::new);
    public static final DeferredHolder<ManasSkill, VeldoraSkill> VELDORA = SKILLS.register("veldora", VeldoraSkill::new);
    public static final DeferredHolder<ManasSkill, VelgryndSkill> VELGRYND = SKILLS.register("velgrynd", VelgryndSkill::new);
    public static final DeferredHolder<ManasSkill, SatanaelSkill> SATANAEL = SKILLS.register("satanael", SatanaelSkill::new);
    public static final DeferredHolder<ManasSkill, ShubNiggurathSkill> SHUB_NIGGURATH = SKILLS.register("shub_niggurath", ShubNiggurathSkill::new);
    public static final DeferredHolder<ManasSkill, FortunaSkill> FORTUNA = SKILLS.register("fortuna", FortunaSkill::new);
    public static final DeferredHolder<ManasSkill, MammonSkill> MAMMON = SKILLS.register("mammon", MammonSkill::new);
    public static final DeferredHolder<ManasSkill, HellSniperSkill> HELL_SNIPER = SKILLS.register("hell_sniper", HellSniperSkill::new);
    public static final DeferredHolder<ManasSkill, AzathothSkill> AZATHOTH = SKILLS.register("azathoth", AzathothSkill::new);
    public static final DeferredHolder<ManasSkill, SamaelSkill> SAMAEL = SKILLS.register("samael", SamaelSkill::new);
    public static final DeferredHolder<ManasSkill, AsmodeusSkill> ASMODEUS = SKILLS.register("asmodeus", AsmodeusSkill::new);
    private static final DeferredHolder<ManasSkill, YogSothothSkill> YOG_SOTHOTH = SKILLS.register("yog_sothoth", YogSothothSkill::new);

    private GalroRoSkills() {
    }

    /**
     * Optional.of wraps a static final holder that is set when the class loads, so this Optional
     * is never empty.
     */
    public static Optional<DeferredHolder<ManasSkill, YogSothothSkill>> yogSothothHolder() {
        return Optional.of(YOG_SOTHOTH);
    }

    public static Optional<YogSothothSkill> yogSothoth() {
        // DeferredHolder::get throws while the holder is unbound, so before registration this call
        // fails instead of yielding an empty Optional.
        return yogSothothHolder().map(DeferredHolder::get);
    }

    public static void register(IEventBus modBus) {
        // Hooks the register to the mod event bus, which is what makes the suppliers above run. It
        // has to happen during mod construction, before the registry event fires, or no skill gets
        // registered.
        SKILLS.register(modBus);
    }
}
