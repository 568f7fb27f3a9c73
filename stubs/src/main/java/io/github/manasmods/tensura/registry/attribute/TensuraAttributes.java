// Stand-in for Tensura (attributes): written from galroro's call sites.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/**
 * Tensura's attributes, registered in {@code BuiltInRegistries.ATTRIBUTE}. Energy maxima start at 0;
 * *_BOOST and MAGICULE_GAIN are multipliers (default 1); dodge chances are percentages.
 */
public final class TensuraAttributes {
    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 0, 0, 1.0E15);
    public static final Holder<Attribute> LIMITED_SPIRITUAL_MAX_MAGICULE = register("limited_spiritual_max_magicule", 0, 0, 1.0E15);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 20, 0, 1.0E15);
    public static final Holder<Attribute> MAGICULE_GAIN = register("magicule_gain", 1, 0, 1024);
    public static final Holder<Attribute> ABILITY_LEARNING_GAIN = register("ability_learning_gain", 0, 0, 1024);
    public static final Holder<Attribute> ABILITY_MASTERY_GAIN = register("ability_mastery_gain", 0, 0, 1024);
    public static final Holder<Attribute> ANALYSIS_LEVEL = register("analysis_level", 0, 0, 1024);
    public static final Holder<Attribute> AUTO_MELEE_DODGE_CHANCE = register("auto_melee_dodge_chance", 0, 0, 100);
    public static final Holder<Attribute> AUTO_PROJECTILE_DODGE_CHANCE = register("auto_projectile_dodge_chance", 0, 0, 100);
    public static final Holder<Attribute> CHANT_SPEED = register("chant_speed", 0, 0, 1024);
    public static final Holder<Attribute> DODGE_INVULNERABILITY = register("dodge_invulnerability", 0, 0, 1024);
    public static final Holder<Attribute> PRESENCE_SENSE = register("presence_sense", 0, 0, 1024);
    public static final Holder<Attribute> PRESENCE_SENSE_RADIUS = register("presence_sense_radius", 0, 0, 1024);
    public static final Holder<Attribute> HEAT_SENSE_RADIUS = register("heat_sense_radius", 0, 0, 1024);
    public static final Holder<Attribute> MULTILAYER_BARRIER = register("multilayer_barrier", 0, 0, 1024);
    public static final Holder<Attribute> WARP_SHOT = register("warp_shot", 0, 0, 1024);
    public static final Holder<Attribute> FLAME_BOOST = register("flame_boost", 1, 0, 1024);
    public static final Holder<Attribute> WIND_BOOST = register("wind_boost", 1, 0, 1024);
    public static final Holder<Attribute> LIGHTNING_BOOST = register("lightning_boost", 1, 0, 1024);
    public static final Holder<Attribute> WIND_RESIST_DEGRADATION = register("wind_resist_degradation", 0, 0, 1024);
    public static final Holder<Attribute> LIGHTNING_RESIST_DEGRADATION = register("lightning_resist_degradation", 0, 0, 1024);

    private TensuraAttributes() {}

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", name),
                new RangedAttribute("attribute.name.tensura." + name, defaultValue, min, max));
    }
}
