// Stand-in for Tensura (storages): written from galroro's call sites.
package io.github.manasmods.tensura.storage.unique;

import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** Per world (server): which player owns each truly-unique skill. */
public interface ITrulyUnique {
    void addSkill(ResourceLocation skill, UUID owner);
    @Nullable UUID getOwner(ResourceLocation skill);
    boolean hasSkill(ResourceLocation skill);
    void removeSkill(ResourceLocation skill);
    Map<ResourceLocation, UUID> getOwners();
    void markDirty();
    boolean isDirty();
}
