// Stand-in for ManasCore (skill API): written from galroro's call sites.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.impl.EntityStorageMap;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

/** The skill registry and the per-entity skill storages. */
public final class SkillAPI {
    private static final ResourceKey<Registry<ManasSkill>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    private static final Registry<ManasSkill> REGISTRY = new MappedRegistry<>(REGISTRY_KEY);
    private static final EntityStorageMap<LivingEntity, SkillStorage> STORAGES = new EntityStorageMap<>(SkillStorage::new);

    private SkillAPI() {}

    public static Registry<ManasSkill> getSkillRegistry() { return REGISTRY; }

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() { return REGISTRY_KEY; }

    /** The entity's storage, created on first use. A client-side entity sees its server twin's storage. */
    public static SkillStorage getSkillsFrom(LivingEntity entity) { return STORAGES.get(entity); }

    /** The entity's storage if it has one yet (host use: ticks and events skip entities without skills). */
    @Nullable
    public static SkillStorage peekSkillsFrom(LivingEntity entity) { return STORAGES.peek(entity); }

    /** Host use on player clone: the new entity gets a copy of every learned instance. */
    public static void copySkills(LivingEntity from, LivingEntity to) {
        SkillStorage old = STORAGES.peek(from);
        if (old == null) return;
        SkillStorage copy = new SkillStorage(to);
        for (ManasSkillInstance instance : old.getLearnedSkills()) copy.updateSkill(instance.copy(), false);
        STORAGES.put(to, copy);
    }
}
