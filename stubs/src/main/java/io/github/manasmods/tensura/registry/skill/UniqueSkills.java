// Stand-in for Tensura (skill registry): written from galroro's call sites.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.DegenerateSkill;
import io.github.manasmods.tensura.ability.skill.unique.GluttonySkill;
import io.github.manasmods.tensura.ability.skill.unique.GreatSageSkill;
import io.github.manasmods.tensura.ability.skill.unique.GreedSkill;
import io.github.manasmods.tensura.ability.skill.unique.InfinityPrisonSkill;
import io.github.manasmods.tensura.ability.skill.unique.MathematicianSkill;
import io.github.manasmods.tensura.ability.skill.unique.MercilessSkill;
import io.github.manasmods.tensura.ability.skill.unique.SniperSkill;
import io.github.manasmods.tensura.ability.skill.unique.UsurperSkill;
import io.github.manasmods.tensura.ability.skill.unique.WrathSkill;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Tensura's unique skills, registered as tensura:&lt;name&gt; when the class loads (SkillHostHooks.init). */
public final class UniqueSkills {
    private UniqueSkills() {}

    public static final Supplier<GreatSageSkill> GREAT_SAGE = register("great_sage", new GreatSageSkill());
    public static final Supplier<DegenerateSkill> DEGENERATE = register("degenerate", new DegenerateSkill());
    public static final Supplier<GluttonySkill> GLUTTONY = register("gluttony", new GluttonySkill());
    public static final Supplier<MercilessSkill> MERCILESS = register("merciless", new MercilessSkill());
    public static final Supplier<InfinityPrisonSkill> INFINITY_PRISON = register("infinity_prison", new InfinityPrisonSkill());
    public static final Supplier<WrathSkill> WRATH = register("wrath", new WrathSkill());
    public static final Supplier<GreedSkill> GREED = register("greed", new GreedSkill());
    public static final Supplier<SniperSkill> SNIPER = register("sniper", new SniperSkill());
    public static final Supplier<UsurperSkill> USURPER = register("usurper", new UsurperSkill());
    public static final Supplier<MathematicianSkill> MATHEMATICIAN = register("mathematician", new MathematicianSkill());
    public static final Supplier<Skill> LUST = register("lust", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<Skill> ANTI_SKILL = register("anti_skill", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<Skill> PREDATOR = register("predator", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<Skill> ABSOLUTE_SEVERANCE = register("absolute_severance", new Skill(Skill.SkillType.UNIQUE));

    static <T extends ManasSkill> Supplier<T> register(String name, T skill) {
        Registry.register(SkillAPI.getSkillRegistry(), ResourceLocation.fromNamespaceAndPath("tensura", name), skill);
        return () -> skill;
    }

    /** A skill whose instances can be toggled on and off once learned. */
    static Skill toggleable(Skill.SkillType type) {
        return new Skill(type) {
            @Override
            public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
                return instance.getMastery() >= 0.0D;
            }
        };
    }
}
