// Stand-in for Tensura (skill registry): written from galroro's call sites.
package io.github.manasmods.tensura.registry.skill;

import static io.github.manasmods.tensura.registry.skill.UniqueSkills.register;
import static io.github.manasmods.tensura.registry.skill.UniqueSkills.toggleable;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.MultilayerBarrierSkill;
import io.github.manasmods.tensura.ability.skill.extra.SacredHakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.SenseSoundwaveSkill;
import io.github.manasmods.tensura.ability.skill.extra.SpatialDominationSkill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import java.util.function.Supplier;

/** Tensura's extra skills, registered as tensura:&lt;name&gt;. */
public final class ExtraSkills {
    private ExtraSkills() {}

    public static final Supplier<Skill> SAGE = register("sage", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> FLAME_BREATH = register("flame_breath", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> FLAME_MANIPULATION = register("flame_manipulation", toggleable(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> FLAME_DOMINATION = register("flame_domination", toggleable(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> INFINITE_REGENERATION = register("infinite_regeneration", toggleable(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> SPATIAL_MANIPULATION = register("spatial_manipulation", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> WIND_MANIPULATION = register("wind_manipulation", toggleable(Skill.SkillType.EXTRA));
    public static final Supplier<SpatialDominationSkill> SPATIAL_DOMINATION = register("spatial_domination", new SpatialDominationSkill());
    public static final Supplier<ThoughtAccelerationSkill> THOUGHT_ACCELERATION = register("thought_acceleration", new ThoughtAccelerationSkill());
    public static final Supplier<SenseSoundwaveSkill> SENSE_SOUNDWAVE = register("sense_soundwave", new SenseSoundwaveSkill());
    public static final Supplier<HakiSkill> HAKI = register("haki", new HakiSkill());
    public static final Supplier<SacredHakiSkill> SACRED_HAKI = register("sacred_haki", new SacredHakiSkill());
    public static final Supplier<MultilayerBarrierSkill> MULTILAYER_BARRIER = register("multilayer_barrier", new MultilayerBarrierSkill());
}
