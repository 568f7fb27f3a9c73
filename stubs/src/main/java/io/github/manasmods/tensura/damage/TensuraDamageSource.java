// Stand-in for Tensura (extra data of a damage source): written from galroro's call sites.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.damagesource.DamageSource;

/** Tensura's data on every damage source (the host's DamageSource implements it); setters return the source. */
public interface TensuraDamageSource {
    /** The skill instance that dealt the damage, or null. */
    ManasSkillInstance tensura$getAbilityInstance();
    DamageSource tensura$setAbilityInstance(ManasSkillInstance instance);

    /** The same; the mode the skill was used in is not kept by the stand-in. */
    default DamageSource tensura$setAbilityInstance(ManasSkillInstance instance, int mode) { return tensura$setAbilityInstance(instance); }

    /** The skill type the damage counts as, or null when none was set. */
    Skill.SkillType tensura$getSkillType();
    DamageSource tensura$setSkillType(Skill.SkillType type);

    float tensura$getBarrierBypassLevel();
    DamageSource tensura$setBarrierBypassLevel(float level);

    float tensura$getResistanceBypassLevel();
    DamageSource tensura$setResistanceBypassLevel(float level);

    /** True when the damage cannot be dodged (auto-dodge attributes do not apply). */
    boolean tensura$isDodgeBypass();
    DamageSource tensura$setDodgeBypass();
}
