// Stand-in for Tensura (abilities): written from galroro's call sites.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import java.util.Locale;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

/** A Tensura skill of a given type (common ... ultimate). */
public class Skill extends TensuraSkill {
    public enum SkillType { COMMON, EXTRA, INTRINSIC, UNIQUE, ULTIMATE, RESISTANCE }

    private final SkillType type;

    public Skill(SkillType type) { this.type = type; }

    public SkillType getType() { return type; }

    /** Besides the registry tags, every skill carries its type's tag, e.g. tensura:unique_skills. */
    @Override
    public boolean is(TagKey<ManasSkill> tag) {
        return super.is(tag) || tag.location().getNamespace().equals("tensura")
                && tag.location().getPath().equals(type.name().toLowerCase(Locale.ROOT) + "_skills");
    }

    /** A damage source of the given type caused by the entity, marked as coming from this skill and mode. */
    public DamageSource createSource(ManasSkillInstance instance, LivingEntity entity, ResourceKey<DamageType> damageType, int mode) {
        DamageSource source = entity.damageSources().source(damageType, entity);
        TensuraDamageSource tensura = (TensuraDamageSource) source;
        tensura.tensura$setAbilityInstance(instance, mode);
        tensura.tensura$setSkillType(type);
        return source;
    }
}
