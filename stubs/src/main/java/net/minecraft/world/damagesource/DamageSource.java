// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.damagesource;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * One instance of damage: its type, the entity that caused it, the entity that dealt it (e.g. a projectile) and
 * an optional position. Also carries Tensura's extra damage data (added to every damage source in the host).
 */
public class DamageSource implements TensuraDamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity, directEntity;
    private final Vec3 damageSourcePosition;

    private ManasSkillInstance abilityInstance;
    private Skill.SkillType skillType;
    private float resistanceBypassLevel, barrierBypassLevel;
    private boolean dodgeBypass;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    /** The entity responsible (the shooter of a projectile, the attacker). */
    public Entity getEntity() { return causingEntity; }
    /** The entity that touched the victim (the projectile, or the attacker itself). */
    public Entity getDirectEntity() { return directEntity; }
    public boolean isDirect() { return causingEntity == directEntity; }
    public Vec3 sourcePositionRaw() { return damageSourcePosition; }
    public Vec3 getSourcePosition() { return damageSourcePosition != null ? damageSourcePosition : directEntity != null ? directEntity.position() : null; }

    public DamageType type() { return type.value(); }
    public Holder<DamageType> typeHolder() { return type; }
    public String getMsgId() { return type.value().msgId(); }
    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    public boolean isCreativePlayer() { return causingEntity instanceof Player player && player.getAbilities().instabuild; }

    /**
     * Differs from vanilla: with an attacker this stub uses the ".player" key, while vanilla uses
     * the plain key with the attacker's name and adds ".item" for a custom-named held weapon; with
     * no entities vanilla names the victim's kill credit under ".player"; with only a direct
     * entity vanilla names it, while here it is ignored.
     */
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String key = "death.attack." + getMsgId();
        return causingEntity == null ? Component.translatable(key, victim.getDisplayName())
            : Component.translatable(key + ".player", victim.getDisplayName(), causingEntity.getDisplayName());
    }

    // ---- Tensura damage data
    public ManasSkillInstance tensura$getAbilityInstance() { return abilityInstance; }
    public DamageSource tensura$setAbilityInstance(ManasSkillInstance instance) { abilityInstance = instance; return this; }
    public Skill.SkillType tensura$getSkillType() { return skillType; }
    public DamageSource tensura$setSkillType(Skill.SkillType type) { skillType = type; return this; }
    public float tensura$getResistanceBypassLevel() { return resistanceBypassLevel; }
    public DamageSource tensura$setResistanceBypassLevel(float level) { resistanceBypassLevel = level; return this; }
    public float tensura$getBarrierBypassLevel() { return barrierBypassLevel; }
    public DamageSource tensura$setBarrierBypassLevel(float level) { barrierBypassLevel = level; return this; }
    public boolean tensura$isDodgeBypass() { return dodgeBypass; }
    public DamageSource tensura$setDodgeBypass() { dodgeBypass = true; return this; }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
