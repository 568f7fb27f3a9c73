// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

/** One player's advancement progress (kept by the player list, so it outlives respawns). */
public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress());
    }

    /** Grants a criterion; true if that changed the progress. */
    public boolean award(AdvancementHolder advancement, String criterion) { return getOrStartProgress(advancement).grantProgress(criterion); }

    public boolean revoke(AdvancementHolder advancement, String criterion) { return getOrStartProgress(advancement).revokeProgress(criterion); }
}
