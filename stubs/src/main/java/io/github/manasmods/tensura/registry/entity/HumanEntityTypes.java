// Stand-in for Tensura (humanoid entity types): written from galroro's call sites.
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Humanoid entity types, registered in {@code BuiltInRegistries.ENTITY_TYPE}. */
public final class HumanEntityTypes {
    public static final Supplier<EntityType<CloneEntity>> CLONE = register("clone",
            EntityType.Builder.<CloneEntity>of(CloneEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F), TensuraEntityTags.CLONES);

    private HumanEntityTypes() {}

    /** Builds and registers "tensura:<name>", with the given tags on its holder. */
    @SafeVarargs
    static <T extends Entity> Supplier<EntityType<T>> register(String name, EntityType.Builder<T> builder, TagKey<EntityType<?>>... tags) {
        EntityType<T> type = builder.build(name);
        Holder.Reference<EntityType<?>> holder =
                Registry.registerForHolder(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name), type);
        for (TagKey<EntityType<?>> tag : tags) holder.addTag(tag);
        return () -> type;
    }
}
