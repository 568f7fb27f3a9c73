// Stand-in for Tensura (damage helpers): written from galroro's call sites.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Builds Tensura damage sources and sorts damage into Tensura's groups. The groups are decided by
 * damage type: a physical attack is one of the body/weapon/thrown vanilla types; natural effects
 * are damage with no entity behind it (fall, drowning, potions...); Tensura magic is any Tensura
 * elemental or magic type.
 */
public final class TensuraDamageHelper {
    private static final Set<String> VANILLA_PHYSICAL = Set.of("player_attack", "mob_attack", "mob_attack_no_aggro",
            "arrow", "trident", "mob_projectile", "thrown", "sting", "spit", "falling_anvil");
    private static final Set<ResourceKey<DamageType>> MAGIC = Set.of(TensuraDamageTypes.MAGIC, TensuraDamageTypes.FIRE_ELEMENTAL,
            TensuraDamageTypes.WATER_ELEMENTAL, TensuraDamageTypes.WIND_ELEMENTAL, TensuraDamageTypes.LIGHTNING_ELEMENTAL,
            TensuraDamageTypes.DARKNESS_ELEMENTAL, TensuraDamageTypes.BLACK_LIGHTNING, TensuraDamageTypes.DEATH_BLESS,
            TensuraDamageTypes.SPACE_ATTACK);

    private TensuraDamageHelper() {}

    /**
     * A damage source of the type, dealt by {@code direct} on behalf of {@code causing}, from the
     * given skill instance. A type nobody registered (e.g. one from a data file) is registered on first use.
     */
    public static DamageSource getDamageSource(ResourceKey<DamageType> key, Entity direct, Entity causing, ManasSkillInstance ability) {
        DamageSource source = new DamageSource(DamageTypes.holder(key), direct, causing);
        return ((TensuraDamageSource) source).tensura$setAbilityInstance(ability);
    }

    /**
     * A damage source caused by the entity with that UUID (looked up in the level, null when gone),
     * carrying its instance of the skill (or a fresh instance of that skill when the entity has none).
     */
    public static DamageSource getUUIDDamageSource(ResourceKey<DamageType> key, ServerLevel level, UUID source, ManasSkill skill) {
        Entity causing = source == null ? null : level.getEntity(source);
        ManasSkillInstance instance = null;
        if (skill != null) {
            instance = causing instanceof LivingEntity living
                    ? SkillAPI.getSkillsFrom(living).getSkill(skill).orElseGet(skill::createDefaultInstance)
                    : skill.createDefaultInstance();
        }
        return getDamageSource(key, causing, causing, instance);
    }

    /** Records {@code attacker} as the last attacker of {@code target} (and the target as the attacker's last target) without damage. */
    public static void markHurt(LivingEntity target, LivingEntity attacker) {
        if (target == null || attacker == null) return;
        target.setLastHurtByMob(attacker);
        attacker.setLastHurtMob(target);
    }

    private static boolean isAny(DamageSource source, ResourceKey<DamageType> a, ResourceKey<DamageType> b) {
        return source.is(a) || source.is(b);
    }

    private static boolean isVanilla(DamageSource source, Set<String> paths) {
        ResourceLocation id = source.typeHolder().unwrapKey().map(ResourceKey::location).orElse(null);
        return id != null && id.getNamespace().equals("minecraft") && paths.contains(id.getPath());
    }

    public static boolean isPhysicalAttack(DamageSource source) { return isVanilla(source, VANILLA_PHYSICAL); }

    public static boolean isTensuraMagic(DamageSource source) { return MAGIC.stream().anyMatch(source::is); }

    public static boolean isNaturalEffects(DamageSource source) {
        return source.getEntity() == null && source.getDirectEntity() == null && !isTensuraMagic(source);
    }

    public static boolean isFireDamage(DamageSource source) {
        return source.is(DamageTypeTags.IS_FIRE) || source.is(TensuraDamageTypes.FIRE_ELEMENTAL);
    }

    public static boolean isHeat(DamageSource source) { return isFireDamage(source) || source.is(TensuraDamageTypes.HEAT); }

    public static boolean isLightningDamage(DamageSource source) {
        return isAny(source, TensuraDamageTypes.LIGHTNING_ELEMENTAL, TensuraDamageTypes.BLACK_LIGHTNING)
                || isVanilla(source, Set.of("lightning_bolt"));
    }

    public static boolean isWindDamage(DamageSource source) { return source.is(TensuraDamageTypes.WIND_ELEMENTAL); }

    public static boolean isSpatialDamage(DamageSource source) { return source.is(TensuraDamageTypes.SPACE_ATTACK); }

    public static boolean isEnergyDrain(DamageSource source) { return source.is(TensuraDamageTypes.ENERGY_DRAIN); }

    /** Poison and fatal poison; magicule poison is its own kind. */
    public static boolean isPoison(DamageSource source) {
        return isAny(source, TensuraDamageTypes.POISON, TensuraDamageTypes.FATAL_POISON);
    }
}
