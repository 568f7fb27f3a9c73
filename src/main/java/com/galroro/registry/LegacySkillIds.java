/*
 * Moves state stored under the old beelzebub skill id onto beelzebuth. This covers both ownership
 * in the truly-unique registry and the per-player crystal NBT counters and lock list. Ownership
 * moves only when the new id is unowned or already held by the same player.
 * hasConflictingLegacyOwner reports the case that is left unmoved.
 */
package com.galroro.registry;

import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class LegacySkillIds {
    public static final ResourceLocation BEELZEBUB =
            ResourceLocation.fromNamespaceAndPath("galroro", "beelzebub");
    public static final ResourceLocation BEELZEBUTH =
            ResourceLocation.fromNamespaceAndPath("galroro", "beelzebuth");

    private LegacySkillIds() {
    }

    public static void migrateUniqueOwnership(ITrulyUnique unique) {
        UUID legacyOwner = unique.getOwner(BEELZEBUB);
        if (legacyOwner == null) return;

        UUID ultimateOwner = unique.getOwner(BEELZEBUTH);
        // A different owner already holds the new id, so the method returns and both ownership
        // entries are kept.
        if (ultimateOwner != null && !ultimateOwner.equals(legacyOwner)) return;
        // If the same player already owns the new id, only the legacy entry is removed.
        if (ultimateOwner == null) unique.addSkill(BEELZEBUTH, legacyOwner);
        unique.removeSkill(BEELZEBUB);
        unique.markDirty();
    }

    public static boolean hasConflictingLegacyOwner(ITrulyUnique unique, ResourceLocation skillId, UUID player) {
        // Example: legacy owner A, queried player B for beelzebuth gives true, while player A or
        // any other skill id gives false.
        return BEELZEBUTH.equals(skillId) && unique.getOwner(BEELZEBUB) != null
                && !player.equals(unique.getOwner(BEELZEBUB));
    }

    public static void migrateCrystalState(CompoundTag sub) {
        String legacyId = BEELZEBUB.toString();
        String ultimateId = BEELZEBUTH.toString();

        CompoundTag eaten = sub.getCompound("crystal_eaten");
        if (eaten.contains(legacyId)) {
            int legacyValue = eaten.getInt(legacyId);
            int ultimateValue = eaten.getInt(ultimateId);
            // getInt returns 0 for a missing key, so legacy 3 with no ultimate entry stores 3, and
            // legacy 3 with ultimate 5 keeps 5.
            eaten.putInt(ultimateId, Math.max(ultimateValue, legacyValue));
            eaten.remove(legacyId);
            sub.put("crystal_eaten", eaten);
        }

        ListTag locked = sub.getList("wisdom_crystal_locked", Tag.TAG_STRING);
        boolean hadLegacy = false;
        boolean hadUltimate = false;
        // Walking backwards lets remove(index) drop every duplicate legacy entry without shifting
        // the entries still to be checked.
        for (int index = locked.size() - 1; index >= 0; index--) {
            String value = locked.getString(index);
            if (legacyId.equals(value)) {
                locked.remove(index);
                hadLegacy = true;
            } else if (ultimateId.equals(value)) {
                hadUltimate = true;
            }
        }
        if (hadLegacy) {
            // The new id is appended only when it was not already locked, so the list never gains
            // a duplicate.
            if (!hadUltimate) locked.add(StringTag.valueOf(ultimateId));
            sub.put("wisdom_crystal_locked", locked);
        }
    }
}
