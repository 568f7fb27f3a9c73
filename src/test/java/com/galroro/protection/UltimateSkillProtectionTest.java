/*
 * Checks, without S&T Extras, how ultimate skills are guarded: one world-wide owner per
 * truly-unique skill in Tensura's unique storage, refusal of copies, removal protection against
 * reset scroll, forgetSkill, plunder and inactivity reclaim, and migration of the legacy Beelzebub
 * id on join. Scoped calls on UltimateSkillProtector open a window in which a named removal or
 * acquisition is allowed, and the tests check behaviour both inside and after that window. Game
 * rules changed through rule are restored in finally blocks because every test shares the host
 * server. The static helpers, legacyPlayer and offline are reused by STExtrasPresentTest.
 */
package com.galroro.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.compat.stextras.STExtrasCompat;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.item.CrystalLockState;
import com.galroro.registry.GalroRoSkills;
import com.galroro.registry.LegacySkillIds;
import com.galroro.world.FoxAblazeGameRules;
import com.galroro.world.SatanaelAcquisitionData;

import com.mojang.authlib.GameProfile;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.item.misc.ResetScrollItem;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/**
 * Truly-unique ownership, removal protection (reset scroll, plunder, inactivity reclaim) and the
 * legacy Beelzebub id, without S&T Extras (see STExtrasPresentTest for the run with it).
 */
class UltimateSkillProtectionTest {
    /**
     * Shared with STExtrasPresentTest through a static import.
     */
    static final ResourceLocation VELDORA = GalroRoSkills.VELDORA.getId();

    @Test
    void oneVeldoraOwnerPerWorldWhileTheRuleIsOn() {
        TestHost.reset();
        ServerPlayer first = TestHost.player(), second = TestHost.player();
        TestHost.grant(first, GalroRoSkills.VELDORA.get(), false);
        // Granting records the first player as Veldora's owner in world storage. The second
        // player's messages are cleared so that only refusal keys remain.
        assertEquals(first.getUUID(), unique().getOwner(VELDORA));
        second.messages.clear();

        // A second learner is refused with the taken key, and a repeated refusal adds no further
        // message.
        assertFalse(learn(second, GalroRoSkills.VELDORA.get().createDefaultInstance()));
        assertEquals(List.of("galroro.skill.unique.taken"), keys(second));
        assertFalse(learn(second, GalroRoSkills.VELDORA.get().createDefaultInstance()));
        assertEquals(1, second.messages.size(), "the taken note is shown once");
        // A copy with a remove time is refused as a forbidden copy even after the ownership record
        // is removed, so this refusal does not depend on ownership. The record is then put back
        // for the rest of the test.
        ManasSkillInstance copy = GalroRoSkills.VELDORA.get().createDefaultInstance();
        copy.setRemoveTime(200);
        unique().removeSkill(VELDORA);
        assertFalse(learn(second, copy));
        assertEquals("galroro.skill.unique.copy_forbidden", keys(second).getLast());
        unique().addSkill(VELDORA, first.getUUID());

        rule(FoxAblazeGameRules.VELDORA_TRULY_UNIQUE, false);
        try {
            // With the rule off, a second holder is allowed, but the ownership record still names
            // the first.
            assertTrue(learn(second, GalroRoSkills.VELDORA.get().createDefaultInstance()));
            assertEquals(first.getUUID(), unique().getOwner(VELDORA));
            // A copy held inside another skill is refused and detached whatever the rule.
            ManasSkillInstance sage = TestHost.grant(first, UniqueSkills.GREAT_SAGE.get(), false);
            ManasSkillInstance sub = GalroRoSkills.SATANAEL.get().createDefaultInstance();
            sage.addSubInstance(sub);
            // Satanael held as a sub instance of Great Sage is refused and also detached from its
            // parent.
            assertFalse(learn(first, sub));
            assertTrue(sage.getSubInstances().isEmpty());
            assertEquals("galroro.skill.unique.copy_forbidden", keys(first).getLast());
        } finally {
            rule(FoxAblazeGameRules.VELDORA_TRULY_UNIQUE, true);
        }
    }

    /** The reset scroll as the mixin wraps it: capture at its HEAD, the scroll's own reset, restore at its RETURN. */
    @Test
    void resetScrollKeepsAProtectedUltimateAndItsOwnership() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        TestHost.grant(player, GalroRoSkills.VELDORA.get(), true);
        TestHost.grant(player, UniqueSkills.GREAT_SAGE.get(), true);
        rule(FoxAblazeGameRules.PROTECT_ULTIMATE_ON_RESET, true);
        try {
            // Calls run in the mixin's order: capture before the reset, restore after it. With the
            // rule on, only Veldora is captured and Great Sage is not, and the player keeps both
            // Veldora and its ownership.
            Set<ResourceLocation> captured = UltimateSkillProtector.captureResetProtectedUniqueSkills(player);
            ResetScrollItem.resetEverything(player);
            UltimateSkillProtector.restoreResetUniqueOwnership(player, captured);
            assertEquals(Set.of(VELDORA), captured);
            assertTrue(TestHost.has(player, GalroRoSkills.VELDORA.get()));
            assertFalse(TestHost.has(player, UniqueSkills.GREAT_SAGE.get()));
            assertEquals(player.getUUID(), unique().getOwner(VELDORA));
        } finally {
            rule(FoxAblazeGameRules.PROTECT_ULTIMATE_ON_RESET, false);
        }
        // With the rule off nothing is captured, so resetSkill removes Veldora and its ownership
        // record is cleared.
        Set<ResourceLocation> captured = UltimateSkillProtector.captureResetProtectedUniqueSkills(player);
        ResetScrollItem.resetSkill(player, false);
        UltimateSkillProtector.restoreResetUniqueOwnership(player, captured);
        assertTrue(captured.isEmpty());
        assertFalse(TestHost.has(player, GalroRoSkills.VELDORA.get()));
        assertNull(unique().getOwner(VELDORA));
    }

    @Test
    void removalIsRefusedOnlyForProtectedUltimatesOutsideEvolutions() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        var skills = SkillAPI.getSkillsFrom(player);
        TestHost.grant(player, GalroRoSkills.VELDORA.get(), true);
        TestHost.grant(player, GalroRoSkills.SATANAEL.get(), true);
        // Without the rule, a crystal lock protects while S&T Extras is absent.
        CrystalLockState.addCrystalLock(player, VELDORA);
        assertFalse(STExtrasCompat.isLoaded());
        assertFalse(skills.forgetSkill(VELDORA));
        CrystalLockState.removeCrystalLock(player, VELDORA);
        assertTrue(skills.forgetSkill(VELDORA));
        assertNull(unique().getOwner(VELDORA));

        rule(FoxAblazeGameRules.PROTECT_ULTIMATE_ON_RESET, true);
        try {
            // With the rule on, Satanael cannot be forgotten, and an evolution scope naming a
            // different skill does not help. Only a scope that names Satanael lets it go.
            assertFalse(skills.forgetSkill(GalroRoSkills.SATANAEL.get()));
            UltimateSkillProtector.withEvolutionRemoval(player, List.of(VELDORA),
                    () -> assertFalse(skills.forgetSkill(GalroRoSkills.SATANAEL.get())));
            UltimateSkillProtector.withEvolutionRemoval(player, List.of(GalroRoSkills.SATANAEL.getId()),
                    () -> assertTrue(skills.forgetSkill(GalroRoSkills.SATANAEL.get())));
        } finally {
            rule(FoxAblazeGameRules.PROTECT_ULTIMATE_ON_RESET, false);
        }
    }

    /** Tensura's plunder (SkillHelper.plunderSkill fires SKILL_PLUNDER as the host's skill steal does). */
    @Test
    void cielAndYogSothothCannotBePlundered() {
        TestHost.reset();
        ServerPlayer victim = TestHost.player(), thief = TestHost.player();
        // Ciel can only be learned inside the acquisition scope, so the victim gains it there
        // first.
        UltimateSkillProtector.withCielAcquisition(victim,
                () -> SkillAPI.getSkillsFrom(victim).learnSkill(GalroRoSkills.CIEL.get().createDefaultInstance()));
        ManasSkill yog = GalroRoSkills.yogSothoth().orElseThrow();
        rule(FoxAblazeGameRules.YOG_SOTHOTH_TRULY_UNIQUE, false);
        rule(FoxAblazeGameRules.RAPHAEL_TRULY_UNIQUE, false);
        try {
            TestHost.grant(victim, yog, false);
            TestHost.grant(victim, UniqueSkills.GREED.get(), false);
            // With the rules off and the thief free to take Ciel, only the plunder listener refuses.
            assertFalse(UltimateSkillProtector.withCielAcquisition(thief,
                    () -> SkillHelper.plunderSkill(victim, thief, GalroRoSkills.CIEL.get(), true)));
            assertFalse(SkillHelper.plunderSkill(victim, thief, yog, true));
            // Ciel and Yog-Sothoth both stay with the victim, while Greed moves to the thief
            // through the same plunder call.
            assertTrue(TestHost.has(victim, GalroRoSkills.CIEL.get()) && TestHost.has(victim, yog));
            assertFalse(TestHost.has(thief, yog));
            assertTrue(SkillHelper.plunderSkill(victim, thief, UniqueSkills.GREED.get(), true));
            assertTrue(TestHost.has(thief, UniqueSkills.GREED.get()) && !TestHost.has(victim, UniqueSkills.GREED.get()));
        } finally {
            rule(FoxAblazeGameRules.YOG_SOTHOTH_TRULY_UNIQUE, true);
            rule(FoxAblazeGameRules.RAPHAEL_TRULY_UNIQUE, true);
        }
    }

    @Test
    void inactivityReclaimRemovesProtectedUltimatesAndTheirLocks() {
        TestHost.reset();
        ServerPlayer owner = TestHost.player();
        ResourceLocation satanael = GalroRoSkills.SATANAEL.getId(), uriel = GalroRoSkills.URIEL.getId();
        // Each of the three ultimates is granted with its flag set and crystal-locked. Veldora is
        // also added to Tensura's locked list.
        for (ManasSkill skill : List.of(GalroRoSkills.VELDORA.get(), GalroRoSkills.SATANAEL.get(), GalroRoSkills.URIEL.get())) {
            TestHost.grant(owner, skill, true);
            CrystalLockState.addCrystalLock(owner, skill.getRegistryName());
        }
        TensuraStorages.getPlayerDataFrom(owner).addLockedSkill(VELDORA);
        var skills = SkillAPI.getSkillsFrom(owner);

        // Only Veldora and Satanael are forgotten inside the scope. Uriel is also allowed there
        // but is left held.
        UltimateSkillProtector.withInactivityRemoval(owner, List.of(VELDORA, satanael, uriel), () -> {
            assertTrue(skills.forgetSkill(VELDORA));
            assertTrue(skills.forgetSkill(satanael));
        });
        // After the scope ends, Veldora's owner, its Tensura lock and both crystal locks are gone.
        // The reclaim is recorded in the player's persistent data and in the world's Satanael
        // data.
        assertNull(unique().getOwner(VELDORA));
        assertFalse(TensuraStorages.getPlayerDataFrom(owner).getLockedSkills().contains(VELDORA));
        assertFalse(CrystalLockState.isCrystalLocked(owner, VELDORA) || CrystalLockState.isCrystalLocked(owner, satanael));
        assertTrue(owner.getPersistentData().getBoolean("GalroRoVeldoraInactivityReclaimed"));
        assertTrue(SatanaelAcquisitionData.peek(owner.serverLevel()).isInactivityReclaimed(owner.getUUID()));
        // Uriel was allowed but kept, so its lock stays, and outside the scope it is protected again.
        assertTrue(CrystalLockState.isCrystalLocked(owner, uriel));
        assertFalse(skills.forgetSkill(uriel));
    }

    @Test
    void joiningPlayerWithTheLegacyBeelzebubIdIsMigrated() {
        TestHost.reset();
        ServerPlayer other = TestHost.player();
        // The random suffix keeps this player's name, and so its offline UUID, apart from other
        // tests.
        ServerPlayer player = legacyPlayer("Legacy" + UUID.randomUUID().toString().substring(0, 8));
        // An old save may also hold a Veldora copy inside a skill whose modes hold sub abilities.
        ManasSkillInstance holder = TestHost.grant(player, subAbilityHolder(), false);
        holder.addSubInstance(GalroRoSkills.VELDORA.get().createDefaultInstance());
        // Writes a sub-slot entry naming Veldora under the holder's sub-slots key. Joining must
        // clear both this entry and the sub instance.
        CompoundTag slot = new CompoundTag();
        slot.putString("skill", VELDORA.toString());
        ListTag slots = new ListTag();
        slots.add(slot);
        holder.getOrCreateTag().put(ISubAbilityModeHolder.SUB_SLOTS_TAG, slots);
        StandInHost.server().getPlayerList().placeNewPlayer(player);
        assertTrue(holder.getSubInstances().isEmpty() && ISubAbilityModeHolder.getSubSlots(holder).isEmpty());
        assertTrue(keys(player).contains("galroro.skill.unique.legacy_copies_removed"));

        // Migration rewrites the Tensura locked skill so that only the new id remains.
        assertEquals(Set.of(LegacySkillIds.BEELZEBUTH), TensuraStorages.getPlayerDataFrom(player).getLockedSkills());
        CompoundTag state = player.getPersistentData().getCompound("galroro");
        // crystal_eaten keeps only the new id, with a count of 3, where legacyPlayer had set 3
        // under the legacy id and 1 under the new one.
        assertEquals(Set.of(LegacySkillIds.BEELZEBUTH.toString()), state.getCompound("crystal_eaten").getAllKeys());
        assertEquals(3, state.getCompound("crystal_eaten").getInt(LegacySkillIds.BEELZEBUTH.toString()));
        assertTrue(CrystalLockState.isCrystalLocked(player, LegacySkillIds.BEELZEBUTH));
        // 8 is the NBT string tag type. The crystal lock list holds one entry after migration, and
        // the world's ownership record has moved to the new id.
        assertEquals(1, state.getList("wisdom_crystal_locked", 8).size());
        assertEquals(player.getUUID(), unique().getOwner(LegacySkillIds.BEELZEBUTH));
        assertFalse(unique().hasSkill(LegacySkillIds.BEELZEBUB));
        // other cannot learn the skill because the migrated record names player.
        assertFalse(learn(other, GalroRoSkills.BEELZEBUB.get().createDefaultInstance()));

        // A legacy record never overwrites another owner of the new id, and still counts as taken.
        unique().addSkill(LegacySkillIds.BEELZEBUB, other.getUUID());
        UltimateSkillProtector.reconcileUniqueOwnership(player);
        assertEquals(other.getUUID(), unique().getOwner(LegacySkillIds.BEELZEBUB));
        assertEquals(player.getUUID(), unique().getOwner(LegacySkillIds.BEELZEBUTH));
        assertFalse(UltimateSkillProtector.canAcquireUnique(player, LegacySkillIds.BEELZEBUTH));
    }

    /**
     * The lock checks of S&T Extras that the mixin answers "not locked" during internal removals:
     * evolution and inactivity allowances (for their owner and skills only) and unprotected copies.
     */
    @Test
    void internalRemovalsAreSeenByTheLockMixinChecks() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(), other = TestHost.player();
        ResourceLocation satanael = GalroRoSkills.SATANAEL.getId();
        // The evolution allowance covers only the named skill for that player. A nested scope
        // replaces it, the outer allowance returns when the inner scope ends, and it ends along
        // with the outer scope.
        UltimateSkillProtector.withEvolutionRemoval(player, List.of(VELDORA), () -> {
            assertTrue(UltimateSkillProtector.isEvolutionRemoval(player, VELDORA));
            assertFalse(UltimateSkillProtector.isEvolutionRemoval(player, satanael));
            assertFalse(UltimateSkillProtector.isEvolutionRemoval(other, VELDORA));
            UltimateSkillProtector.withEvolutionRemoval(player, List.of(satanael),
                    () -> assertFalse(UltimateSkillProtector.isEvolutionRemoval(player, VELDORA)));
            assertTrue(UltimateSkillProtector.isEvolutionRemoval(player, VELDORA));
        });
        assertFalse(UltimateSkillProtector.isEvolutionRemoval(player, VELDORA));

        // With Satanael's rule off, a copy learned with a remove time counts as an unprotected
        // copy. Other's grant does not count, and neither does Greed.
        rule(FoxAblazeGameRules.SATANAEL_TRULY_UNIQUE, false);
        try {
            ManasSkillInstance temporary = GalroRoSkills.SATANAEL.get().createDefaultInstance();
            temporary.setRemoveTime(100);
            assertTrue(learn(player, temporary));
            assertTrue(UltimateSkillProtector.isUnprotectedUltimateCopy(player, satanael));
            TestHost.grant(other, GalroRoSkills.SATANAEL.get(), false);
            assertFalse(UltimateSkillProtector.isUnprotectedUltimateCopy(other, satanael));
            assertFalse(UltimateSkillProtector.isUnprotectedUltimateCopy(player, UniqueSkills.GREED.get().getRegistryName()));
        } finally {
            rule(FoxAblazeGameRules.SATANAEL_TRULY_UNIQUE, true);
        }
    }

    /**
     * A saved player about to join: Beelzebuth held, the legacy id in the world's ownership record, in
     * Tensura's locked skills and in the crystal state (3 legacy crystals and its lock, 1 under the new id).
     */
    static ServerPlayer legacyPlayer(String name) {
        // Builds the pre-migration state: ownership, Tensura lock, crystal counts and the crystal
        // lock list, all under the legacy id. Any new-id ownership record is removed first so the
        // legacy record is the only one.
        ServerPlayer player = offline(name);
        TestHost.grant(player, GalroRoSkills.BEELZEBUB.get(), false);
        TensuraStorages.getPlayerDataFrom(player).addLockedSkill(LegacySkillIds.BEELZEBUB);
        CompoundTag state = new CompoundTag(), eaten = new CompoundTag();
        eaten.putInt(LegacySkillIds.BEELZEBUB.toString(), 3);
        eaten.putInt(LegacySkillIds.BEELZEBUTH.toString(), 1);
        state.put("crystal_eaten", eaten);
        ListTag locked = new ListTag();
        locked.add(StringTag.valueOf(LegacySkillIds.BEELZEBUB.toString()));
        state.put("wisdom_crystal_locked", locked);
        player.getPersistentData().put("galroro", state);
        unique().removeSkill(LegacySkillIds.BEELZEBUTH);
        unique().addSkill(LegacySkillIds.BEELZEBUB, player.getUUID());
        return player;
    }

    /** A saved player loaded but not yet placed in the world (the test joins it through the player list). */
    static ServerPlayer offline(String name) {
        // The UUID comes from nameUUIDFromBytes over "OfflinePlayer:" plus the name, so the same
        // name always gives the same id.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        return new ServerPlayer(StandInHost.server(), StandInHost.level(), new GameProfile(id, name));
    }

    /** A Tensura skill whose modes hold other skills (no such skill is part of the stand-in host). */
    private static ManasSkill subAbilityHolder() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", "test_sub_ability_holder");
        // Registers the holder only once, so later tests in the same JVM reuse the entry instead
        // of registering the id a second time.
        if (!SkillAPI.getSkillRegistry().containsKey(id))
            Registry.register(SkillAPI.getSkillRegistry(), id, new Holder());
        return SkillAPI.getSkillRegistry().get(id);
    }

    /**
     * A unique-type Tensura skill whose only addition is implementing ISubAbilityModeHolder.
     */
    private static final class Holder extends Skill implements ISubAbilityModeHolder {
        Holder() {
            super(SkillType.UNIQUE);
        }
    }

    /**
     * True when the player's skill storage accepts the instance.
     */
    static boolean learn(ServerPlayer player, ManasSkillInstance instance) {
        return SkillAPI.getSkillsFrom(player).learnSkill(instance);
    }

    static List<String> keys(ServerPlayer player) {
        // Translatable messages contribute their key and others their plain text, in the order
        // sent.
        return player.messages.stream()
                .map(m -> m.getContents() instanceof TranslatableContents t ? t.getKey() : m.getString()).toList();
    }

    static ITrulyUnique unique() {
        // The world's truly-unique ownership record, read from the host level.
        return TensuraStorages.getUniqueStorageFrom(StandInHost.level());
    }

    static void rule(GameRules.Key<GameRules.BooleanValue> key, boolean value) {
        // Sets a boolean game rule on the shared host server. Callers restore the previous value
        // in finally blocks.
        StandInHost.server().getGameRules().getRule(key).set(value, StandInHost.server());
    }
}
