// Stand-in for Tensura (storages): written from galroro's call sites.
package io.github.manasmods.tensura.storage.player;

import java.util.List;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Player-only Tensura data: skills locked against resets, and warp points. */
public interface ITensuraPlayer {
    Set<ResourceLocation> getLockedSkills();
    void addLockedSkill(ResourceLocation skill);
    void removeLockedSkill(ResourceLocation skill);
    int getMaxWarpPoints();
    void setMaxWarpPoints(int max);
    /** Saved warp points, each a compound (position, dimension, name). */
    List<CompoundTag> getWarpPoints();
    /** Removes up to count warp points beyond the maximum, newest first. */
    void removeWarpPointOverMax(int count);
    void markDirty();
    boolean isDirty();
}
