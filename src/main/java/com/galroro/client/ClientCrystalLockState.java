/*
 * Holds the client's locked skill ids as an immutable snapshot that replaceAll swaps in whole, so
 * isLocked always reads one complete set.
 */
package com.galroro.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Client-side view of the locked skill ids. */
public final class ClientCrystalLockState {
    private static volatile Set<ResourceLocation> LOCKED = Set.of();

    private ClientCrystalLockState() {
    }

    public static boolean isLocked(ResourceLocation skillId) {
        return skillId != null && LOCKED.contains(skillId);
    }

    /**
     * Null or empty input becomes the shared empty set; otherwise the input is copied.
     */
    public static void replaceAll(Set<ResourceLocation> locked) {
        LOCKED = locked == null || locked.isEmpty()
                ? Set.of()
                : Collections.unmodifiableSet(new HashSet<>(locked));
    }
}
