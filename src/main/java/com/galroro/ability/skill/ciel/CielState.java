/*
 * Holds Ciel's progress and flags in a compound nested in the player's persistent data. The is/get
 * methods create the compounds when they are missing, while the peek variants read a detached
 * empty tag instead. The awakened flag gates the rest: emergency takeover reads false unless
 * awakened, and clearing awakening also wipes takeover, the skill backup and the acquisition
 * counters. Counters never go below 0 and are capped at Integer.MAX_VALUE. copyToClone moves the
 * whole state compound to a respawned player entity.
 */
package com.galroro.ability.skill.ciel;

import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Stored in the player's persistent data under galroro/ciel_state. The peek methods
 * never create missing tags.
 */
public final class CielState {
    private static final String ROOT_TAG = "galroro";
    private static final String STATE_TAG = "ciel_state";
    private static final String AWAKENED = "awakened";
    private static final String NAMING_UNLOCKED = "naming_unlocked";
    private static final String INTEGRATED_CORES = "integrated_charybdis_cores";
    private static final String REFINED_ITEMS = "refined_item_count";
    private static final String LAST_COMBAT_TIME = "last_combat_time";
    private static final String EMERGENCY_TAKEOVER = "emergency_takeover";
    private static final String SKILL_BACKUP = "skill_backup";

    private CielState() {
    }

    public static boolean isAwakened(Player player) {
        return stateTag(player).getBoolean(AWAKENED);
    }

    public static boolean peekAwakened(Player player) {
        return existingStateTag(player).getBoolean(AWAKENED);
    }

    /**
     * Un-awakening also clears takeover, the backup and the counters, so a later acquisition
     * starts from zero.
     */
    public static void setAwakened(Player player, boolean awakened) {
        CompoundTag state = stateTag(player);
        state.putBoolean(AWAKENED, awakened);
        if (!awakened) {
            state.putBoolean(EMERGENCY_TAKEOVER, false);
            state.remove(SKILL_BACKUP);
            resetAcquisitionProgress(state);
        }
    }

    public static void resetAcquisitionProgress(Player player) {
        resetAcquisitionProgress(stateTag(player));
    }

    public static boolean isNamingUnlocked(Player player) {
        return stateTag(player).getBoolean(NAMING_UNLOCKED);
    }

    public static boolean peekNamingUnlocked(Player player) {
        return existingStateTag(player).getBoolean(NAMING_UNLOCKED);
    }

    /**
     * Returns true only on the false-to-true transition and false if naming was already unlocked,
     * letting callers react exactly once.
     */
    public static boolean unlockNaming(Player player) {
        CompoundTag state = stateTag(player);
        if (state.getBoolean(NAMING_UNLOCKED)) {
            return false;
        }
        state.putBoolean(NAMING_UNLOCKED, true);
        return true;
    }

    public static int getIntegratedCharybdisCores(Player player) {
        // Negative stored values read as 0.
        return Math.max(0, stateTag(player).getInt(INTEGRATED_CORES));
    }

    public static int peekIntegratedCharybdisCores(Player player) {
        return Math.max(0, existingStateTag(player).getInt(INTEGRATED_CORES));
    }

    public static int recordIntegratedCharybdisCores(Player player, int amount) {
        return addCapped(stateTag(player), INTEGRATED_CORES, amount);
    }

    public static int getRefinedItemCount(Player player) {
        return Math.max(0, stateTag(player).getInt(REFINED_ITEMS));
    }

    public static int peekRefinedItemCount(Player player) {
        return Math.max(0, existingStateTag(player).getInt(REFINED_ITEMS));
    }

    public static int recordRefinedItems(Player player, int amount) {
        return addCapped(stateTag(player), REFINED_ITEMS, amount);
    }

    public static void recordCombat(Player player) {
        // Only server game time is stored; calls on the client are ignored.
        if (!player.level().isClientSide()) {
            stateTag(player).putLong(LAST_COMBAT_TIME, player.level().getGameTime());
        }
    }

    public static boolean isInCombat(Player player, int timeoutTicks) {
        CompoundTag state = stateTag(player);
        if (!state.contains(LAST_COMBAT_TIME)) {
            return false;
        }
        // A stored time later than the current time gives a negative elapsed value and counts as
        // out of combat. With a timeout of 100 and a stored time of 1000, time 1080 returns true
        // and time 1101 returns false. A negative timeout acts as 0.
        long elapsed = player.level().getGameTime() - state.getLong(LAST_COMBAT_TIME);
        return elapsed >= 0L && elapsed <= Math.max(0, timeoutTicks);
    }

    public static boolean peekInCombat(Player player, int timeoutTicks) {
        // Same test as isInCombat, but it reads without creating tags.
        CompoundTag state = existingStateTag(player);
        if (!state.contains(LAST_COMBAT_TIME)) {
            return false;
        }
        long elapsed = player.level().getGameTime() - state.getLong(LAST_COMBAT_TIME);
        return elapsed >= 0L && elapsed <= Math.max(0, timeoutTicks);
    }

    public static boolean isEmergencyTakeover(Player player) {
        // The takeover flag is ignored unless the player is awakened.
        return isAwakened(player) && stateTag(player).getBoolean(EMERGENCY_TAKEOVER);
    }

    public static boolean toggleEmergencyTakeover(ServerPlayer player) {
        // Enabling requires awakening and a permanent Ciel, while disabling is always allowed; the
        // method returns the resulting state, so a refused enable returns false.
        boolean enable = !isEmergencyTakeover(player);
        if (enable && (!isAwakened(player) || !hasPermanentCiel(player))) {
            return false;
        }
        setEmergencyTakeover(player, enable);
        return isEmergencyTakeover(player);
    }

    public static void setEmergencyTakeover(Player player, boolean enabled) {
        // Stores false whenever the player is not awakened, even if enabling is requested.
        stateTag(player).putBoolean(EMERGENCY_TAKEOVER, enabled && isAwakened(player));
    }

    public static void saveSkillBackup(Player player, ManasSkillInstance instance) {
        // Only permanent instances are backed up, and the stored copy is detached from the
        // instance's live tag.
        if (instance == null || instance.isTemporarySkill() || instance.isSubInstance()) {
            return;
        }
        stateTag(player).put(SKILL_BACKUP, instance.toNBT().copy());
    }

    public static Optional<CompoundTag> getSkillBackup(Player player) {
        CompoundTag state = stateTag(player);
        if (!state.contains(SKILL_BACKUP, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        // A copy is returned so that changes made by the caller leave the stored backup unchanged.
        return Optional.of(state.getCompound(SKILL_BACKUP).copy());
    }

    /**
     * Does nothing when the original has no state; otherwise only the clone's ciel_state entry is
     * replaced, and its other galroro keys are kept.
     */
    public static void copyToClone(Player original, Player clone) {
        CompoundTag originalRoot = original.getPersistentData();
        if (!originalRoot.contains(ROOT_TAG, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag originalMod = originalRoot.getCompound(ROOT_TAG);
        if (!originalMod.contains(STATE_TAG, Tag.TAG_COMPOUND)) {
            return;
        }
        modTag(clone).put(STATE_TAG, originalMod.getCompound(STATE_TAG).copy());
    }

    /**
     * Does not check awakening; toggleEmergencyTakeover checks that on its own.
     */
    private static boolean hasPermanentCiel(Player player) {
        return SkillAPI.getSkillsFrom(player)
                .getSkill(GalroRoSkills.CIEL.get())
                .filter(instance -> !instance.isTemporarySkill() && !instance.isSubInstance())
                .isPresent();
    }

    private static int addCapped(CompoundTag state, String key, int amount) {
        int current = Math.max(0, state.getInt(key));
        // Non-positive amounts are ignored and return the current count without writing.
        if (amount <= 0) {
            return current;
        }
        // The sum is done in long and capped, so a count of Integer.MAX_VALUE − 1 plus 5 stays at
        // Integer.MAX_VALUE instead of wrapping.
        int next = (int) Math.min(Integer.MAX_VALUE, (long) current + amount);
        state.putInt(key, next);
        return next;
    }

    private static void resetAcquisitionProgress(CompoundTag state) {
        // The awakened flag, the takeover flag and the skill backup are left as they are.
        state.remove(NAMING_UNLOCKED);
        state.remove(INTEGRATED_CORES);
        state.remove(REFINED_ITEMS);
        state.remove(LAST_COMBAT_TIME);
    }

    private static CompoundTag stateTag(Player player) {
        CompoundTag mod = modTag(player);
        // A missing entry, or one that is not a compound, is replaced with an empty compound so
        // that writes land in persistent data.
        if (!mod.contains(STATE_TAG, Tag.TAG_COMPOUND)) {
            mod.put(STATE_TAG, new CompoundTag());
        }
        return mod.getCompound(STATE_TAG);
    }

    private static CompoundTag existingStateTag(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(ROOT_TAG, Tag.TAG_COMPOUND)) {
            // A fresh detached tag, so reads give defaults and any writes to it are lost.
            return new CompoundTag();
        }
        CompoundTag mod = root.getCompound(ROOT_TAG);
        if (!mod.contains(STATE_TAG, Tag.TAG_COMPOUND)) {
            return new CompoundTag();
        }
        return mod.getCompound(STATE_TAG);
    }

    private static CompoundTag modTag(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(ROOT_TAG, Tag.TAG_COMPOUND)) {
            root.put(ROOT_TAG, new CompoundTag());
        }
        return root.getCompound(ROOT_TAG);
    }

}
