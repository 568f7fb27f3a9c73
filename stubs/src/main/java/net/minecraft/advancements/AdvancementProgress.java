// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

/** A player's progress on one advancement: the criteria granted so far (any one completes it). */
public class AdvancementProgress {
    private final Set<String> granted = new LinkedHashSet<>();

    public boolean isDone() { return !granted.isEmpty(); }

    /** Grants the criterion; false if it already was. */
    public boolean grantProgress(String criterion) { return granted.add(criterion); }

    public boolean revokeProgress(String criterion) { return granted.remove(criterion); }

    public Set<String> getCompletedCriteria() { return granted; }
}
