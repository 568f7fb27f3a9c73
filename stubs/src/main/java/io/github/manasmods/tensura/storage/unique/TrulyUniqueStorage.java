// Stand-in for Tensura (storages): written from galroro's call sites.
package io.github.manasmods.tensura.storage.unique;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class TrulyUniqueStorage implements ITrulyUnique {
    private final Map<ResourceLocation, UUID> owners = new LinkedHashMap<>();
    private boolean dirty;

    @Override public void addSkill(ResourceLocation skill, UUID owner) { owners.put(skill, owner); }
    @Override public @Nullable UUID getOwner(ResourceLocation skill) { return owners.get(skill); }
    @Override public boolean hasSkill(ResourceLocation skill) { return owners.containsKey(skill); }
    @Override public void removeSkill(ResourceLocation skill) { owners.remove(skill); }
    @Override public Map<ResourceLocation, UUID> getOwners() { return Collections.unmodifiableMap(owners); }
    @Override public void markDirty() { dirty = true; }
    @Override public boolean isDirty() { return dirty; }
}
