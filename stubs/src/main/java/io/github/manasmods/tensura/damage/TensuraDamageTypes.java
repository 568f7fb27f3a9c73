// Stand-in for Tensura (damage types): written from galroro's call sites.
package io.github.manasmods.tensura.damage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

/** Tensura's damage types; each registers itself in the host's damage type registry ({@code DamageTypes}), with its tags. */
public final class TensuraDamageTypes {
    public static final ResourceKey<DamageType> MAGIC = register("magic");
    public static final ResourceKey<DamageType> FIRE_ELEMENTAL = register("fire_elemental", DamageTypeTags.IS_FIRE);
    public static final ResourceKey<DamageType> WATER_ELEMENTAL = register("water_elemental");
    public static final ResourceKey<DamageType> WIND_ELEMENTAL = register("wind_elemental");
    public static final ResourceKey<DamageType> LIGHTNING_ELEMENTAL = register("lightning_elemental");
    public static final ResourceKey<DamageType> DARKNESS_ELEMENTAL = register("darkness_elemental");
    public static final ResourceKey<DamageType> BLACK_LIGHTNING = register("black_lightning");
    public static final ResourceKey<DamageType> HEAT = register("heat");
    public static final ResourceKey<DamageType> SPACE_ATTACK = register("space_attack");
    public static final ResourceKey<DamageType> DEATH_BLESS = register("death_bless");
    public static final ResourceKey<DamageType> DEATH_WISH = register("death_wish");
    public static final ResourceKey<DamageType> SOUL_CONSUMED = register("soul_consumed");
    public static final ResourceKey<DamageType> ENERGY_DRAIN = register("energy_drain");
    public static final ResourceKey<DamageType> POISON = register("poison");
    public static final ResourceKey<DamageType> FATAL_POISON = register("fatal_poison");
    public static final ResourceKey<DamageType> MAGICULE_POISON = register("magicule_poison");

    private TensuraDamageTypes() {}

    @SafeVarargs
    private static ResourceKey<DamageType> register(String path, TagKey<DamageType>... tags) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", path));
        // In vanilla Minecraft, damage types and their tags are loaded from data packs into a
        // registry; here each key's holder and its tags are set up in code when this class loads.
        var holder = DamageTypes.holder(key);
        for (TagKey<DamageType> tag : tags) holder.addTag(tag);
        return key;
    }
}
