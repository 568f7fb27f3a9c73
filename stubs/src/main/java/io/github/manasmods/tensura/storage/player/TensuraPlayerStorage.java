// Stand-in for Tensura (storages): written from galroro's call sites.
package io.github.manasmods.tensura.storage.player;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class TensuraPlayerStorage implements ITensuraPlayer {
    private final Set<ResourceLocation> lockedSkills = new LinkedHashSet<>();
    private final List<CompoundTag> warpPoints = new ArrayList<>();
    private int maxWarpPoints = 1;
    private boolean dirty;

    public void copyFrom(TensuraPlayerStorage other) {
        lockedSkills.clear();
        lockedSkills.addAll(other.lockedSkills);
        warpPoints.clear();
        other.warpPoints.forEach(point -> warpPoints.add(point.copy()));
        maxWarpPoints = other.maxWarpPoints;
        dirty = true;
    }

    @Override public Set<ResourceLocation> getLockedSkills() { return lockedSkills; }
    @Override public void addLockedSkill(ResourceLocation skill) { lockedSkills.add(skill); }
    @Override public void removeLockedSkill(ResourceLocation skill) { lockedSkills.remove(skill); }
    @Override public int getMaxWarpPoints() { return maxWarpPoints; }
    @Override public void setMaxWarpPoints(int max) { maxWarpPoints = max; }
    @Override public List<CompoundTag> getWarpPoints() { return warpPoints; }

    @Override
    public void removeWarpPointOverMax(int count) {
        for (int i = 0; i < count && warpPoints.size() > Math.max(0, maxWarpPoints); i++) warpPoints.removeLast();
    }

    @Override public void markDirty() { dirty = true; }
    @Override public boolean isDirty() { return dirty; }
}
