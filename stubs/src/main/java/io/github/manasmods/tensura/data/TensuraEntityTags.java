// Stand-in for Tensura (entity type tags): written from galroro's call sites.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/** Tensura's entity type tags; members are added to the types' registry holders (see TensuraHost). */
public final class TensuraEntityTags {
    public static final TagKey<EntityType<?>> CLONES = create("clones");
    public static final TagKey<EntityType<?>> HOSTILE_MONSTER = create("hostile_monster");
    public static final TagKey<EntityType<?>> NO_EP_PLUNDER = create("no_ep_plunder");
    public static final TagKey<EntityType<?>> NO_SKILL_PLUNDER = create("no_skill_plunder");

    private TensuraEntityTags() {}

    private static TagKey<EntityType<?>> create(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name));
    }
}
