package com.galroro.item;

import com.galroro.registry.LegacySkillIds;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Crystal lock permission, stored in the player's persistent data under galroro:
 * crystal_eaten maps a skill id to the number of its crystals eaten, and wisdom_crystal_locked
 * lists the skill ids that earned lock permission (the layout LegacySkillIds.migrateCrystalState
 * reads). The read-only methods never create missing tags. The state is copied to the new player
 * entity on respawn by WisdomCrystalSyncHandler.
 */
public final class CrystalLockState {
    private static final String ROOT_TAG = "galroro";
    private static final String EATEN = "crystal_eaten";
    private static final String LOCKED = "wisdom_crystal_locked";
    private static final String EASTER_EGG_SHOWN = "wisdom_crystal_easter_egg_shown";

    private CrystalLockState() {
    }

    public static boolean isCrystalLocked(ServerPlayer player, ResourceLocation skillId) {
        return indexOf(existingModTag(player).getList(LOCKED, Tag.TAG_STRING), skillId.toString()) >= 0;
    }

    /** Every crystal-locked skill id; entries that do not parse are skipped. */
    public static Set<ResourceLocation> getCrystalLocks(ServerPlayer player) {
        ListTag locked = existingModTag(player).getList(LOCKED, Tag.TAG_STRING);
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        for (int index = 0; index < locked.size(); index++) {
            ResourceLocation id = ResourceLocation.tryParse(locked.getString(index));
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Adds one eaten crystal for the skill and returns the new count. There is no cap. */
    public static int incrementEaten(ServerPlayer player, ResourceLocation skillId) {
        CompoundTag mod = modTag(player);
        CompoundTag eaten = mod.getCompound(EATEN);
        int next = eaten.getInt(skillId.toString()) + 1;
        eaten.putInt(skillId.toString(), next);
        mod.put(EATEN, eaten);
        return next;
    }

    /** True only when the lock is newly added. */
    public static boolean addCrystalLock(ServerPlayer player, ResourceLocation skillId) {
        CompoundTag mod = modTag(player);
        ListTag locked = mod.getList(LOCKED, Tag.TAG_STRING);
        if (indexOf(locked, skillId.toString()) >= 0) {
            return false;
        }
        locked.add(StringTag.valueOf(skillId.toString()));
        mod.put(LOCKED, locked);
        return true;
    }

    /** Drops the lock only; the eaten count is kept. True when a lock was removed. */
    public static boolean removeCrystalLock(ServerPlayer player, ResourceLocation skillId) {
        CompoundTag mod = existingModTag(player);
        ListTag locked = mod.getList(LOCKED, Tag.TAG_STRING);
        int index = indexOf(locked, skillId.toString());
        if (index < 0) {
            return false;
        }
        locked.remove(index);
        mod.put(LOCKED, locked);
        return true;
    }

    /**
     * Moves the eaten count and the lock from one skill id to another, keeping the larger count as
     * LegacySkillIds does. A second call finds nothing left to move, so it changes nothing and
     * returns false.
     */
    public static boolean migrateSkillState(ServerPlayer player, ResourceLocation from, ResourceLocation to) {
        String fromId = from.toString();
        String toId = to.toString();
        if (fromId.equals(toId)) {
            return false;
        }
        CompoundTag mod = existingModTag(player);
        boolean changed = false;

        CompoundTag eaten = mod.getCompound(EATEN);
        if (eaten.contains(fromId)) {
            eaten.putInt(toId, Math.max(eaten.getInt(toId), eaten.getInt(fromId)));
            eaten.remove(fromId);
            mod.put(EATEN, eaten);
            changed = true;
        }

        ListTag locked = mod.getList(LOCKED, Tag.TAG_STRING);
        int index = indexOf(locked, fromId);
        if (index >= 0) {
            locked.remove(index);
            // Adds the new id only if absent, so the list never holds it twice.
            if (indexOf(locked, toId) < 0) {
                locked.add(StringTag.valueOf(toId));
            }
            mod.put(LOCKED, locked);
            changed = true;
        }
        return changed;
    }

    /**
     * Records a plain Wisdom Crystal meal. True only for the player's first one, so the easter egg
     * shows once per player.
     */
    public static boolean recordWisdomCrystalForEasterEgg(ServerPlayer player) {
        CompoundTag mod = modTag(player);
        if (mod.getBoolean(EASTER_EGG_SHOWN)) {
            return false;
        }
        mod.putBoolean(EASTER_EGG_SHOWN, true);
        return true;
    }

    /** Moves the legacy Beelzebub id to Beelzebuth in the stored state, if any state exists. */
    public static void migrateLegacySkillIds(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (root.contains(ROOT_TAG, Tag.TAG_COMPOUND)) {
            LegacySkillIds.migrateCrystalState(root.getCompound(ROOT_TAG));
        }
    }

    /**
     * Persistent data does not follow the player to the new entity, so the crystal state is copied
     * over on respawn and on return from the End.
     */
    public static void copyToClone(Player original, Player clone) {
        CompoundTag originalRoot = original.getPersistentData();
        if (!originalRoot.contains(ROOT_TAG, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag originalMod = originalRoot.getCompound(ROOT_TAG);
        for (String key : new String[]{EATEN, LOCKED, EASTER_EGG_SHOWN}) {
            Tag value = originalMod.get(key);
            if (value != null) {
                modTag(clone).put(key, value.copy());
            }
        }
    }

    private static int indexOf(ListTag list, String value) {
        for (int index = 0; index < list.size(); index++) {
            if (value.equals(list.getString(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns a detached empty tag when the root is absent, so writes to the result are not kept
     * in that case.
     */
    private static CompoundTag existingModTag(Player player) {
        CompoundTag root = player.getPersistentData();
        return root.contains(ROOT_TAG, Tag.TAG_COMPOUND) ? root.getCompound(ROOT_TAG) : new CompoundTag();
    }

    private static CompoundTag modTag(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(ROOT_TAG, Tag.TAG_COMPOUND)) {
            root.put(ROOT_TAG, new CompoundTag());
        }
        return root.getCompound(ROOT_TAG);
    }
}
