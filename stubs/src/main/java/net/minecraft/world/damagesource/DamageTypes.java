// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/**
 * The damage type keys and the damage type registry. The host loads damage types from data; here a key that is
 * not registered yet is registered on first use with msgId = its path, and owners tag their types through the
 * returned holder (Holder.Reference.addTag).
 */
public final class DamageTypes {
    /** The one damage type registry: BuiltInRegistries.DAMAGE_TYPE (so tags and holders agree with registry lookups). */
    public static final Registry<DamageType> REGISTRY = BuiltInRegistries.DAMAGE_TYPE;

    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill", DamageTypeTags.BYPASSES_INVULNERABILITY);
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic", "indirectMagic");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob");
    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire", "inFire", DamageTypeTags.IS_FIRE);
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire", DamageTypeTags.IS_FIRE);
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion", DamageTypeTags.IS_EXPLOSION);
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player", DamageTypeTags.IS_EXPLOSION);
    public static final ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile", "mob", DamageTypeTags.IS_PROJECTILE);

    private DamageTypes() {}

    @SafeVarargs
    private static ResourceKey<DamageType> register(String name, String msgId, TagKey<DamageType>... tags) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
        Holder.Reference<DamageType> holder = Registry.registerForHolder(REGISTRY, key.location(), new DamageType(msgId));
        for (TagKey<DamageType> tag : tags) holder.addTag(tag);
        return key;
    }

    /** The registered holder for a key, registering a type with msgId = the key's path if none is registered. */
    public static synchronized Holder.Reference<DamageType> holder(ResourceKey<DamageType> key) {
        return REGISTRY.getHolder(key).orElseGet(() -> Registry.registerForHolder(REGISTRY, key.location(), new DamageType(key.location().getPath())));
    }
}
