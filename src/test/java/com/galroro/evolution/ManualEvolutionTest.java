/*
 * Tests Uriel acquisition and the manual evolutions into Shub-Niggurath and Yog-Sothoth through
 * the skill storage and the public canSelect and tryEvolve methods. shubCandidate and yogCandidate
 * build players that meet every condition. Refusal tests then break one condition at a time and
 * restore it before the next. Each outcome is read from the translation key of the player's last
 * chat message (lastKey) and from the level's truly-unique storage, which records each claimed
 * skill's owner. The Uriel test toggles a game rule and switches it back in finally, so later
 * tests see it on.
 */
package com.galroro.evolution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.shubniggurath.ShubNiggurathEvolution;
import com.galroro.ability.skill.shubniggurath.ShubNiggurathWarehouse;
import com.galroro.ability.skill.yogsothoth.YogSothothEvolution;
import com.galroro.ability.skill.yogsothoth.YogSothothSkill;
import com.galroro.item.CrystalLockState;
import com.galroro.registry.GalroRoItems;
import com.galroro.registry.GalroRoSkills;
import com.galroro.world.FoxAblazeGameRules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/**
 * Uriel and the manual evolutions into Shub-Niggurath and Yog-Sothoth. Nothing in the mod offers
 * these evolutions to a player (no menu, key or host selection hook calls canSelect/tryEvolve, and
 * nothing grants Uriel), so the tests grant Uriel through the skill storage as the host's skill
 * grant does, and call canSelect/tryEvolve as a selection screen would.
 */
class ManualEvolutionTest {
    /**
     * Prefix of Shub-Niggurath's result message keys; refused appends the reason, e.g.
     * "requires_ep".
     */
    private static final String SHUB = "galroro.skill.shub_niggurath.evolution.";

    @Test
    void urielIsObtainedClaimedAndCrystalLocked() {
        TestHost.reset();
        // The second player shows what a claim does to anyone else.
        ServerPlayer first = TestHost.player(), second = TestHost.player();
        // With the rule on, Uriel is recorded against a single owner.
        rule(FoxAblazeGameRules.URIEL_TRULY_UNIQUE, true);
        // The conditions live only in the requirements report: Raphael or Ciel held, Infinity Prison mastered.
        TestHost.grant(first, UniqueSkills.INFINITY_PRISON.get(), true);
        // Marks are in report order: Raphael-or-Ciel first, mastered Infinity Prison second.
        assertEquals(List.of("[ ]", "[x]"), report(first));
        TestHost.grant(first, GalroRoSkills.RAPHAEL.get(), false);
        assertEquals(List.of("[x]", "[x]"), report(first));
        TestHost.grant(first, GalroRoSkills.URIEL.get(), false);
        assertEquals(first.getUUID(), unique().getOwner(GalroRoSkills.URIEL.getId()));
        // Once the first player owns Uriel, learnSkill fails for anyone else and tells them why.
        assertFalse(SkillAPI.getSkillsFrom(second).learnSkill(GalroRoSkills.URIEL.get().createDefaultInstance()));
        assertEquals("galroro.skill.unique.taken", lastKey(second));

        // Covenant Crystals count toward Uriel: the tenth one crystal-locks it, after which it can't be forgotten.
        ManasSkillInstance prison = SkillAPI.getSkillsFrom(first).getSkill(UniqueSkills.INFINITY_PRISON.get()).orElseThrow();
        // Mastery is zeroed so the check at 274 shows the ten crystals raised it to 100.
        prison.setMastery(0);
        for (int i = 0; i < 10; i++) {
            // Checked before each use, so the lock arrives on exactly the tenth crystal.
            assertFalse(CrystalLockState.isCrystalLocked(first, GalroRoSkills.URIEL.getId()));
            ItemStack crystal = new ItemStack(GalroRoItems.COVENANT_CRYSTAL.get());
            crystal.getItem().finishUsingItem(crystal, first.level(), first);
        }
        assertTrue(CrystalLockState.isCrystalLocked(first, GalroRoSkills.URIEL.getId()));
        assertEquals(100, prison.getMastery(), 1e-9);
        // A crystal-locked skill makes forgetSkill return false and stays held.
        assertFalse(SkillAPI.getSkillsFrom(first).forgetSkill(GalroRoSkills.URIEL.get()));
        assertTrue(TestHost.has(first, GalroRoSkills.URIEL.get()));

        // With the rule off a second holder is allowed and nothing is recorded for it.
        rule(FoxAblazeGameRules.URIEL_TRULY_UNIQUE, false);
        try {
            assertTrue(SkillAPI.getSkillsFrom(second).learnSkill(GalroRoSkills.URIEL.get().createDefaultInstance()));
        } finally {
            // Restored even if the assertion fails, so later tests run with Uriel truly unique.
            rule(FoxAblazeGameRules.URIEL_TRULY_UNIQUE, true);
        }
    }

    @Test
    void shubNiggurathEvolvesWhenEveryConditionHolds() {
        TestHost.reset();
        ServerPlayer player = shubCandidate();
        assertTrue(ShubNiggurathEvolution.canSelect(player));
        assertTrue(ShubNiggurathEvolution.tryEvolve(player));

        ManasSkillInstance shub = SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.SHUB_NIGGURATH.get()).orElseThrow();
        // The new instance carries the GiftedInstance flag and a non-empty archive of skills.
        assertTrue(shub.getTag().getBoolean("GiftedInstance"));
        assertFalse(ShubNiggurathWarehouse.readArchivedSkills(shub).isEmpty());
        assertEquals(player.getUUID(), unique().getOwner(GalroRoSkills.SHUB_NIGGURATH.getId()));
        // 2,000,000 magicules before, 1,000,000 after: the evolution costs 1,000,000.
        assertEquals(1_000_000, TensuraStorages.getExistenceFrom(player).getMagicule(), 1e-6);
        assertEquals(SHUB + "success", lastKey(player));
        for (ManasSkill kept : List.of(GalroRoSkills.RAPHAEL.get(), GalroRoSkills.URIEL.get(), GalroRoSkills.BEELZEBUB.get()))
            assertTrue(TestHost.has(player, kept));
        // Holding Shub-Niggurath closes the selection.
        assertFalse(ShubNiggurathEvolution.canSelect(player));
    }

    @Test
    void shubNiggurathRefusesEachMissingConditionWithItsMessage() {
        TestHost.reset();
        ServerPlayer player = shubCandidate();
        var existence = TensuraStorages.getExistenceFrom(player);
        var skills = SkillAPI.getSkillsFrom(player);

        // Each condition is broken alone and put back, so the last message key names exactly that
        // condition.
        unique().addSkill(GalroRoSkills.SHUB_NIGGURATH.getId(), UUID.randomUUID());
        refused(player, "unique_taken");
        unique().removeSkill(GalroRoSkills.SHUB_NIGGURATH.getId());

        existence.setTrueDemonLord(false);
        refused(player, "requires_true_demon_lord");
        existence.setTrueDemonLord(true);

        for (var skill : List.of(GalroRoSkills.RAPHAEL, GalroRoSkills.URIEL, GalroRoSkills.BEELZEBUB)) {
            ManasSkillInstance instance = skills.getSkill(skill.get()).orElseThrow();
            instance.setMastery(50);
            // The key suffix is "beelzebub" for BEELZEBUB and the registry path for the others.
            refused(player, "requires_" + (skill == GalroRoSkills.BEELZEBUB ? "beelzebub" : skill.getId().getPath()));
            instance.setMastery(100);
        }
        ManasSkill extra = fillers().getFirst();
        // Drops the mastered count from 20 to 19.
        skills.forgetSkill(extra);
        refused(player, "requires_mastered_count");
        TestHost.grant(player, extra, true);

        // 1,900,000 max EP is refused, 2,000,000 passes.
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1_900_000);
        refused(player, "requires_ep");
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(2_000_000);
        existence.setMagicule(999_999);
        refused(player, "requires_magicule");
        // A refused attempt charges nothing.
        assertEquals(999_999, existence.getMagicule(), 1e-6);

        // canSelect asks only for the three skills to be held permanently.
        skills.forgetSkill(GalroRoSkills.URIEL.get());
        assertFalse(ShubNiggurathEvolution.canSelect(player));
        // Magicules are refilled and Uriel granted again so the evolution goes through, after
        // which a second attempt is refused as already_owned.
        existence.setMagicule(2_000_000);
        TestHost.grant(player, GalroRoSkills.URIEL.get(), true);
        assertTrue(ShubNiggurathEvolution.tryEvolve(player));
        refused(player, "already_owned");
    }

    @Test
    void yogSothothReplacesTheFourMasteredSkills() {
        TestHost.reset();
        ServerPlayer player = yogCandidate(6_000_000);
        assertTrue(YogSothothEvolution.canSelect(player));
        assertTrue(YogSothothEvolution.tryEvolve(player));

        ManasSkillInstance yog = SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.yogSothoth().orElseThrow()).orElseThrow();
        for (ResourceLocation id : List.of(YogSothothSkill.INFINITY_PRISON, YogSothothSkill.ABSOLUTE_SEVERANCE,
                YogSothothSkill.USURPER, YogSothothSkill.TIME_TRAVELER)) {
            assertTrue(SkillAPI.getSkillsFrom(player).getSkill(id).isEmpty(), id.toString());
            // Each prerequisite leaves the player's skills and lives on as a sub-instance of
            // Yog-Sothoth.
            assertTrue(yog.getSubInstances().containsKey(SkillAPI.getSkillRegistry().get(id)), id.toString());
        }
        // 6,000,000 max EP becomes 1,000,000: 5,000,000 is taken from both max EP and magicules.
        assertEquals(1_000_000, player.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(), 1e-6);
        assertEquals(1_000_000, TensuraStorages.getExistenceFrom(player).getMagicule(), 1e-6);
        // Ownership is recorded under the holder skill's id, which is separate from yogSothoth().
        assertEquals(player.getUUID(), unique().getOwner(GalroRoSkills.yogSothothHolder().orElseThrow().getId()));
    }

    @Test
    void yogSothothRefusesTooLittleMagiculeAnUnmasteredSkillOrAnotherOwner() {
        TestHost.reset();
        // One magicule short of 5,000,000 is refused, and max EP stays untouched.
        ServerPlayer poor = yogCandidate(4_999_999);
        assertFalse(YogSothothEvolution.canSelect(poor));
        assertFalse(YogSothothEvolution.tryEvolve(poor));
        assertTrue(SkillAPI.getSkillsFrom(poor).getSkill(YogSothothSkill.INFINITY_PRISON).isPresent());
        assertEquals(4_999_999, poor.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(), 1e-6);

        ServerPlayer learner = yogCandidate(6_000_000);
        // One point short of full mastery on any prerequisite is enough to refuse.
        SkillAPI.getSkillsFrom(learner).getSkill(YogSothothSkill.USURPER).orElseThrow().setMastery(99);
        assertFalse(YogSothothEvolution.canSelect(learner));
        assertFalse(YogSothothEvolution.tryEvolve(learner));

        ServerPlayer late = yogCandidate(6_000_000);
        // Another player's claim blocks the evolution even though every other condition holds.
        unique().addSkill(GalroRoSkills.yogSothothHolder().orElseThrow().getId(), poor.getUUID());
        assertFalse(YogSothothEvolution.canSelect(late));
        assertFalse(YogSothothEvolution.tryEvolve(late));
        assertTrue(GalroRoSkills.yogSothoth().map(yog -> !TestHost.has(late, yog)).orElseThrow());
    }

    /** A true demon lord with 2M max EP and magicules and 20 mastered skills, among them Raphael, Uriel and Beelzebuth. */
    private static ServerPlayer shubCandidate() {
        ServerPlayer player = TestHost.player(2_000_000);
        TensuraStorages.getExistenceFrom(player).setTrueDemonLord(true);
        for (ManasSkill skill : List.of(GalroRoSkills.RAPHAEL.get(), GalroRoSkills.URIEL.get(), GalroRoSkills.BEELZEBUB.get()))
            TestHost.grant(player, skill, true);
        // The same 17 skills as fillers() anywhere else, so fillers().getFirst() is always one of
        // the granted skills.
        fillers().forEach(skill -> TestHost.grant(player, skill, true));
        return player;
    }

    /** 17 plain Tensura skills. */
    private static List<ManasSkill> fillers() {
        // Registry order is fixed within a run, so repeated calls return the same skills.
        return SkillAPI.getSkillRegistry().stream()
                .filter(skill -> "tensura".equals(skill.getRegistryName().getNamespace())).limit(17).toList();
    }

    /** Masters the four prerequisites; Time Traveler comes from an add-on, registered here as it would register it. */
    private static ServerPlayer yogCandidate(double maxMagicule) {
        // Registered only on the first call, so later yogCandidate calls reuse it.
        if (!SkillAPI.getSkillRegistry().containsKey(YogSothothSkill.TIME_TRAVELER))
            Registry.register(SkillAPI.getSkillRegistry(), YogSothothSkill.TIME_TRAVELER, new Skill(Skill.SkillType.UNIQUE));
        ServerPlayer player = TestHost.player(maxMagicule);
        for (ResourceLocation id : List.of(YogSothothSkill.INFINITY_PRISON, YogSothothSkill.ABSOLUTE_SEVERANCE,
                YogSothothSkill.USURPER, YogSothothSkill.TIME_TRAVELER))
            TestHost.grant(player, SkillAPI.getSkillRegistry().get(id), true);
        return player;
    }

    /** The condition marks of the operator's "galroro debug requirements uriel" report on the player. */
    private static List<String> report(ServerPlayer player) {
        // Keeps only lines starting with "[" and their first three characters, e.g. "[x]".
        return StandInHost.runCommand("galroro debug requirements uriel " + player.getGameProfile().getName()).stream()
                .filter(line -> line.startsWith("[")).map(line -> line.substring(0, 3)).toList();
    }

    private static void refused(ServerPlayer player, String reason) {
        assertFalse(ShubNiggurathEvolution.tryEvolve(player), reason);
        assertEquals(SHUB + reason, lastKey(player));
        // A refusal must not grant the skill; only already_owned, where the player holds it, is
        // exempt.
        assertFalse(TestHost.has(player, GalroRoSkills.SHUB_NIGGURATH.get()) && !"already_owned".equals(reason));
    }

    private static String lastKey(ServerPlayer player) {
        Component last = player.messages.getLast();
        // Returns the key of translatable messages and the plain text of any other.
        return last.getContents() instanceof TranslatableContents t ? t.getKey() : last.getString();
    }

    private static ITrulyUnique unique() {
        // Truly-unique claims are stored on the level, so all players share them.
        return TensuraStorages.getUniqueStorageFrom(StandInHost.level());
    }

    private static void rule(GameRules.Key<GameRules.BooleanValue> key, boolean value) {
        // Set through the server so the rule takes effect as it would in game.
        StandInHost.server().getGameRules().getRule(key).set(value, StandInHost.server());
    }
}
