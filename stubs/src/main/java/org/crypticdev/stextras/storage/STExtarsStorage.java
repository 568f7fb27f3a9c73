// Stand-in for S&T Extras (skill lock storage): written from galroro's call sites.
package org.crypticdev.stextras.storage;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** S&T Extras' per-player data: locked skills (self-placed and admin-placed) and soul grade, kept by player UUID. */
public final class STExtarsStorage {
    private static final Map<UUID, Data> DATA = new ConcurrentHashMap<>();

    private STExtarsStorage() {}

    private static final class Data {
        final List<ResourceLocation> locked = new ArrayList<>();
        final List<ResourceLocation> adminLocked = new ArrayList<>();
        int soulGrade;
    }

    private static Data data(ServerPlayer player) { return DATA.computeIfAbsent(player.getUUID(), id -> new Data()); }

    /**
     * The lock rules. A locked skill cannot be removed from its owner. A player may lock up to
     * {@link #baseLocks} + {@link #locksPerSoulGradeLevel} x soul grade level skills; unlocking
     * a self-placed lock needs the EP, soul grade and magicule thresholds below. Admin locks are only
     * placed and lifted through the lists.
     */
    public static final class Player {
        public static int baseLocks = 1;
        public static int locksPerSoulGradeLevel = 1;
        public static double requiredEpToUnlock = 0;
        public static int requiredSoulGradeToUnlock = 0;
        public static double requiredMagiculeToUnlock = 0;

        /** Set to "true" (e.g. -Dstextras.installed=true) for a run with the S&T Extras "mod" installed; default not installed. */
        public static final String INSTALLED_PROPERTY = "stextras.installed";

        static {
            // Without the mod its classes cannot be loaded. The stand-in sits on the class path
            // anyway, so it fails its set-up instead, once per run, as a class that is not there.
            if (!Boolean.getBoolean(INSTALLED_PROPERTY)) throw new NoClassDefFoundError("S&T Extras is not installed in this run");
        }

        private Player() {}

        /** The player's self-placed locks (live list). */
        public static List<ResourceLocation> getLockedSkills(ServerPlayer player) { return data(player).locked; }

        /** The locks an admin placed on the player (live list). */
        public static List<ResourceLocation> getAdminLockedSkills(ServerPlayer player) { return data(player).adminLocked; }

        public static int getSoulGrade(ServerPlayer player) { return data(player).soulGrade; }

        public static void setSoulGrade(ServerPlayer player, int soulGrade) { data(player).soulGrade = soulGrade; }

        /** The stand-in has one soul grade scale: the level is the grade. */
        public static int getSoulGradeLevel(ServerPlayer player) { return getSoulGrade(player); }

        public static int getMaxLocksForSoulGradeLevel(int soulGradeLevel) { return baseLocks + locksPerSoulGradeLevel * soulGradeLevel; }

        public static double getRequiredEpToUnlockSkill() { return requiredEpToUnlock; }

        public static int getRequiredSoulGradeToUnlockSkill() { return requiredSoulGradeToUnlock; }

        public static double getRequiredMagiculeToUnlockSkill() { return requiredMagiculeToUnlock; }

        public static boolean isSkillLocked(ServerPlayer player, ResourceLocation id) {
            return isSkillLocked(id, getLockedSkills(player), getAdminLockedSkills(player));
        }

        public static boolean canLockSkill(ServerPlayer player, ResourceLocation id) {
            List<ResourceLocation> locked = getLockedSkills(player);
            return !isSkillLocked(id, locked, getAdminLockedSkills(player))
                    && locked.size() < getMaxLocksForSoulGradeLevel(getSoulGradeLevel(player));
        }

        public static boolean canUnlockSkill(ServerPlayer player, ResourceLocation id) {
            if (isSkillAdminLocked(id, getAdminLockedSkills(player)) || !isSkillInList(getLockedSkills(player), id)) return false;
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            return existence != null && existence.getEP() >= getRequiredEpToUnlockSkill()
                    && getSoulGrade(player) >= getRequiredSoulGradeToUnlockSkill()
                    && existence.getMagicule() >= getRequiredMagiculeToUnlockSkill();
        }

        /** Sends the player's data to their client; the stand-in keeps the one server copy, so there is nothing to send. */
        public static void syncPlayerData(ServerPlayer player) {}

        /** The player's lock action: locks the skill when {@link #canLockSkill} allows it. */
        public static boolean lockSkill(ServerPlayer player, ResourceLocation id) {
            return canLockSkill(player, id) && getLockedSkills(player).add(id);
        }

        /** The player's unlock action: lifts a self-placed lock when {@link #canUnlockSkill} allows it. */
        public static boolean unlockSkill(ServerPlayer player, ResourceLocation id) {
            return canUnlockSkill(player, id) && getLockedSkills(player).remove(id);
        }

        private static boolean isSkillLocked(ResourceLocation id, List<ResourceLocation> lockedSkills, List<ResourceLocation> adminLockedSkills) {
            return isSkillInList(lockedSkills, id) || isSkillAdminLocked(id, adminLockedSkills);
        }

        private static boolean isSkillAdminLocked(ResourceLocation id, List<ResourceLocation> adminLockedSkills) {
            return isSkillInList(adminLockedSkills, id);
        }

        private static boolean isSkillInList(List<ResourceLocation> skills, ResourceLocation id) {
            return skills.contains(id);
        }
    }
}
