package com.galroro.compat.stextras;

import com.galroro.GalroRoMod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reaches S&T Extras' per-player skill locks: the regular list (locks the player placed) and the
 * admin list.
 *
 * <p>S&T Extras is optional. Its player storage is looked up by name on first use, so no S&T
 * Extras type appears here. While it is absent every query answers false and every change does
 * nothing.</p>
 */
public final class STExtrasCompat {
    private static final String PLAYER_STORAGE = "org.crypticdev.stextras.storage.STExtarsStorage$Player";

    private static volatile StorageAccess storageAccess;
    private static volatile boolean resolutionAttempted;
    private static volatile boolean invocationFailureLogged;

    private STExtrasCompat() {
    }

    /**
     * True when S&T Extras' player storage was found. The lookup runs once; after a failed call
     * into S&T Extras this answers false for the rest of the run.
     */
    public static boolean isLoaded() {
        return getStorageAccess() != null;
    }

    /**
     * S&T Extras' own lock check, so its rules (and this mod's mixin on it) decide.
     */
    public static boolean isSkillLocked(ServerPlayer player, ResourceLocation skillId) {
        var access = getStorageAccess();
        if (access == null) {
            return false;
        }
        try {
            return (boolean) access.isSkillLocked().invoke(null, player, skillId);
        } catch (ReflectiveOperationException | LinkageError exception) {
            disable(exception);
            return false;
        }
    }

    public static boolean isRegularSkillLocked(ServerPlayer player, ResourceLocation skillId) {
        var locked = lockList(player, false);
        return locked != null && locked.contains(skillId);
    }

    public static boolean isAdminSkillLocked(ServerPlayer player, ResourceLocation skillId) {
        var locked = lockList(player, true);
        return locked != null && locked.contains(skillId);
    }

    /**
     * Removes both the regular and the admin lock on the skill. The client is not synced here.
     */
    public static void removeSkillLocks(ServerPlayer player, ResourceLocation skillId) {
        removeLocks(player, Collections.singleton(skillId));
    }

    /**
     * Adds the regular lock directly, past S&T Extras' lock limit, so a lock carried over from
     * another skill is kept. Returns true when the skill ends up locked.
     */
    public static boolean ensureRegularSkillLocked(ServerPlayer player, ResourceLocation skillId) {
        return ensureLocked(lockList(player, false), skillId);
    }

    public static boolean ensureAdminSkillLocked(ServerPlayer player, ResourceLocation skillId) {
        return ensureLocked(lockList(player, true), skillId);
    }

    /**
     * Moves regular and admin locks from one id to another without listing the new id twice, and
     * syncs the client when a lock moved.
     */
    public static void migrateSkillId(ServerPlayer player, ResourceLocation from, ResourceLocation to) {
        // Non-short-circuit or, so both lists are migrated.
        if (migrate(lockList(player, false), from, to) | migrate(lockList(player, true), from, to)) {
            syncPlayerData(player);
        }
    }

    /**
     * Frees the locks held by skills that an evolution consumed, then syncs the client once if
     * any lock was removed.
     */
    public static void removeConsumedSkillLocks(ServerPlayer player, Collection<ResourceLocation> skillIds) {
        if (removeLocks(player, skillIds)) {
            syncPlayerData(player);
        }
    }

    /**
     * Sends the player's S&T Extras data to their client.
     */
    public static void syncPlayerData(ServerPlayer player) {
        var access = getStorageAccess();
        if (access == null) {
            return;
        }
        try {
            access.syncPlayerData().invoke(null, player);
        } catch (ReflectiveOperationException | LinkageError exception) {
            disable(exception);
        }
    }

    private static boolean removeLocks(ServerPlayer player, Collection<ResourceLocation> skillIds) {
        var locked = lockList(player, false);
        var adminLocked = lockList(player, true);
        // removeAll takes out every copy of each id. Non-short-circuit or, so both lists are cleared.
        return (locked != null && locked.removeAll(skillIds)) | (adminLocked != null && adminLocked.removeAll(skillIds));
    }

    private static boolean ensureLocked(List<ResourceLocation> locked, ResourceLocation skillId) {
        return locked != null && (locked.contains(skillId) || locked.add(skillId));
    }

    private static boolean migrate(List<ResourceLocation> locked, ResourceLocation from, ResourceLocation to) {
        if (locked == null || !locked.contains(from)) {
            return false;
        }
        locked.removeAll(Collections.singleton(from));
        if (!locked.contains(to)) {
            locked.add(to);
        }
        return true;
    }

    /**
     * The player's live regular or admin lock list, or null when S&T Extras is absent or the call
     * failed.
     */
    @SuppressWarnings("unchecked")
    private static List<ResourceLocation> lockList(ServerPlayer player, boolean admin) {
        var access = getStorageAccess();
        if (access == null) {
            return null;
        }
        try {
            return (List<ResourceLocation>) (admin ? access.getAdminLockedSkills() : access.getLockedSkills())
                    .invoke(null, player);
        } catch (ReflectiveOperationException | LinkageError exception) {
            disable(exception);
            return null;
        }
    }

    private static StorageAccess getStorageAccess() {
        var current = storageAccess;
        // Lock-free fast path; the check is repeated under the lock so only one thread resolves.
        if (current != null || resolutionAttempted) {
            return current;
        }

        synchronized (STExtrasCompat.class) {
            if (storageAccess != null || resolutionAttempted) {
                return storageAccess;
            }

            // Set before resolving so a missing mod or a failed lookup is never retried.
            resolutionAttempted = true;
            try {
                storageAccess = resolveStorageAccess();
            } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
                // S&T Extras is not installed.
            } catch (ReflectiveOperationException | LinkageError exception) {
                GalroRoMod.LOGGER.warn("Could not initialize S&T Extras skill lock compatibility", exception);
            }
            return storageAccess;
        }
    }

    private static StorageAccess resolveStorageAccess() throws ReflectiveOperationException {
        // initialize=true runs the storage's static setup now, so a storage that cannot be set up
        // counts as absent from the start instead of failing on a later call.
        Class<?> storage = Class.forName(PLAYER_STORAGE, true, STExtrasCompat.class.getClassLoader());
        return new StorageAccess(
                storage.getMethod("isSkillLocked", ServerPlayer.class, ResourceLocation.class),
                storage.getMethod("getLockedSkills", ServerPlayer.class),
                storage.getMethod("getAdminLockedSkills", ServerPlayer.class),
                storage.getMethod("syncPlayerData", ServerPlayer.class)
        );
    }

    /**
     * resolutionAttempted stays true, so clearing the cache turns the compat off for good: from
     * then on S&T Extras counts as not loaded. Only the first failure is logged.
     */
    private static void disable(Throwable throwable) {
        storageAccess = null;
        if (invocationFailureLogged) {
            return;
        }
        invocationFailureLogged = true;
        // Unwrap InvocationTargetException so the log shows the exception S&T Extras itself threw.
        Throwable cause = throwable instanceof InvocationTargetException invocation
                && invocation.getCause() != null
                ? invocation.getCause()
                : throwable;
        GalroRoMod.LOGGER.warn("S&T Extras skill lock compatibility stopped after a call failed", cause);
    }

    private record StorageAccess(
            Method isSkillLocked,
            Method getLockedSkills,
            Method getAdminLockedSkills,
            Method syncPlayerData
    ) {
    }
}
