/*
 * Tests for the Satanael skill run on a server built by TestHost. Each test resets it, creates
 * players and witches, and triggers skill presses, toggles, damage or a respawn. It then advances
 * ticks and checks skills, effects, ATTACK_DAMAGE modifiers, magicule and the skill instance's
 * tag. Acquisition is reached through the death of a mob named by a Wrath holder, and ownership is
 * read back from the level's unique-skill storage. The ability tests press mode 0 for Wrath
 * Domination and mode 1 for Stampede on the same granted instance.
 */
package com.galroro.satanael;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.registry.GalroRoMobEffects;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Witch;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** SAT-1..4: Satanael from Wrath, Wrath Domination, Stampede, Breeder Reactor and combat status. */
class SatanaelTest {
    /**
     * Modifier ids the tests look up on the player's ATTACK_DAMAGE attribute: one for the boost
     * while Stampede runs and one for the penalty that follows it.
     */
    private static final ResourceLocation STAMPEDE_ATTACK = ResourceLocation.fromNamespaceAndPath("galroro", "satanael_stampede_attack");
    private static final ResourceLocation STAMPEDE_WEAKNESS = ResourceLocation.fromNamespaceAndPath("galroro", "satanael_stampede_weakness");

    private static ManasSkill satanael() {
        return GalroRoSkills.SATANAEL.get();
    }

    private static Witch witch(double x, double z) {
        return TestHost.spawn(EntityType.WITCH, x, 0, z);
    }

    /**
     * Reads the current magicule from the entity's existence storage, so costs and recovery can be
     * checked as exact sums.
     */
    private static double magicule(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity).getMagicule();
    }

    /**
     * Matches on the translation key alone, ignoring any arguments, across every message the
     * player has received since it was created.
     */
    private static boolean told(ServerPlayer player, String key) {
        return player.messages.stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    /** A player with mastered Wrath and the soul points Satanael asks for. */
    private static ServerPlayer wrathful(int soulPoints, boolean mastered) {
        // Soul points are written straight into storage. The sat1 tests show 25,000 is accepted
        // and 24,999 is refused.
        ServerPlayer player = TestHost.player();
        TestHost.grant(player, UniqueSkills.WRATH.get(), mastered);
        TensuraStorages.getExistenceFrom(player).setSoulPoints(soulPoints);
        return player;
    }

    /** A mob named by {@code namer}, killed by {@code killer}'s attack. */
    private static void killNamed(ServerPlayer namer, LivingEntity killer) {
        // The witch becomes a named mob by getting the namer's UUID as permanent owner plus a
        // name; it stands at (3, 3), close to the killers spawned at (4, 0).
        Witch named = witch(3, 3);
        IExistence existence = TensuraStorages.getExistenceFrom(named);
        existence.setPermanentOwner(namer.getUUID());
        existence.setName("Gobta");
        // A player killer is credited with playerAttack and anything else with mobAttack. This is
        // what lets sat1 build the case where the namer kills their own named mob.
        named.hurt(killer instanceof ServerPlayer p ? named.damageSources().playerAttack(p) : named.damageSources().mobAttack(killer), 1000);
    }

    @Test
    void sat1NamedDeathByAnotherTurnsMasteredWrathIntoSatanael() {
        TestHost.reset();
        ServerPlayer namer = wrathful(25_000, true);
        // Another witch does the killing, so the namer only witnesses the death, which is the
        // accepted case.
        killNamed(namer, witch(4, 0));

        assertTrue(TestHost.has(namer, satanael()));
        assertFalse(TestHost.has(namer, UniqueSkills.WRATH.get()));
        // The level's unique storage now names this player as Satanael's owner; the refusal of the
        // late player in the next test depends on that record.
        assertEquals(namer.getUUID(), TensuraStorages.getUniqueStorageFrom(StandInHost.level()).getOwner(satanael().getRegistryName()));
    }

    @Test
    void sat1RefusedWithoutMasteryWitnessSoulPointsOrWhileOwnedByAnother() {
        TestHost.reset();
        // Each player misses exactly one condition: Wrath not mastered, one soul point short, or
        // the named mob killed by the namer themself.
        ServerPlayer unmastered = wrathful(25_000, false), poor = wrathful(24_999, true), selfKiller = wrathful(25_000, true);
        killNamed(unmastered, witch(4, 0));
        killNamed(poor, witch(4, 0));
        killNamed(selfKiller, selfKiller);
        // Twenty ticks give the periodic check room to run before the refusals are asserted.
        TestHost.tick(20);
        for (ServerPlayer player : new ServerPlayer[] {unmastered, poor, selfKiller}) assertFalse(TestHost.has(player, satanael()));

        // The witnessed death is kept: the periodic check grants it once the soul points are there.
        TensuraStorages.getExistenceFrom(poor).setSoulPoints(25_000);
        TestHost.tick(20);
        assertTrue(TestHost.has(poor, satanael()));

        // Poor now owns Satanael, so this player meets every other condition and is still refused,
        // keeping Wrath.
        ServerPlayer late = wrathful(25_000, true);
        killNamed(late, witch(4, 0));
        TestHost.tick(20);
        assertFalse(TestHost.has(late, satanael()));
        assertTrue(TestHost.has(late, UniqueSkills.WRATH.get()));
    }

    @Test
    void sat2WrathDominationEnragesTwoMobsThatTurnOnEachOther() {
        TestHost.reset();
        // The argument sets the magicule pool to 1000, and the drop to 900 below shows Domination
        // costs 100.
        ServerPlayer player = TestHost.player(1000);
        ManasSkillInstance skill = TestHost.grant(player, satanael(), false);
        // Two witches half a block apart and five blocks out, both reachable by one activation, so
        // they can be turned on each other.
        Witch a = witch(5, 0), b = witch(5.5, 0);

        assertTrue(SkillAPI.getSkillsFrom(player).handleSkillPress(skill, 0, 0));
        TestHost.tick(1);
        assertEquals(900, magicule(player), 1e-6);
        assertTrue(a.hasEffect(GalroRoMobEffects.SATANAEL_RAMPAGE) && b.hasEffect(GalroRoMobEffects.SATANAEL_RAMPAGE));

        // After 40 more ticks, at least one of the enraged witches has died, and the wrath value
        // kept in the skill tag has risen above zero.
        TestHost.tick(40);
        assertTrue(!a.isAlive() || !b.isAlive());
        assertTrue(skill.getTag().getDouble("SatanaelWrathValue") > 0.0);
    }

    @Test
    void sat2DominationNeedsMagiculeAndSkipsSpiritualNullification() {
        TestHost.reset();
        // Only 50 magicule, which is below the 100 the activation takes.
        ServerPlayer player = TestHost.player(50);
        ManasSkillInstance skill = TestHost.grant(player, satanael(), false);
        Witch plain = witch(5, 0), immune = witch(-5, 0);
        // The second witch holds toggled Spiritual Attack Nullification, so the later successful
        // press must pass over it.
        TestHost.grant(immune, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get(), false).setToggled(true);

        SkillAPI.getSkillsFrom(player).handleSkillPress(skill, 0, 0);
        TestHost.tick(1);
        assertFalse(plain.hasEffect(GalroRoMobEffects.SATANAEL_RAMPAGE));
        // Nothing is held and magicule stays at 50, so the refusal happens before any charge.
        assertTrue(SkillAPI.getSkillsFrom(player).getHeldSkills().isEmpty());
        assertEquals(50, magicule(player), 1e-6);

        TestHost.magicules(player, 1000);
        SkillAPI.getSkillsFrom(player).handleSkillPress(skill, 0, 0);
        TestHost.tick(1);
        assertTrue(plain.hasEffect(GalroRoMobEffects.SATANAEL_RAMPAGE));
        assertFalse(immune.hasEffect(GalroRoMobEffects.SATANAEL_RAMPAGE));
    }

    @Test
    void sat3StampedeNeedsFullWrathThenLeavesWeaknessAndCooldown() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1000);
        ManasSkillInstance skill = TestHost.grant(player, satanael(), false);

        // Mode 1 with no stored wrath fails: the failure message is sent and no boost modifier is
        // added.
        SkillAPI.getSkillsFrom(player).handleSkillPress(skill, 0, 1);
        assertTrue(told(player, "galroro.skill.satanael.stampede.failed"));
        assertNull(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(STAMPEDE_ATTACK));

        // The wrath value is written directly into the tag; 100.0 is the full amount this test
        // treats as enough for Stampede.
        skill.getOrCreateTag().putDouble("SatanaelWrathValue", 100.0);
        SkillAPI.getSkillsFrom(player).handleSkillPress(skill, 0, 1);
        assertNotNull(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(STAMPEDE_ATTACK));
        // After 300 ticks the boost is still on, and magicule has climbed above the starting 1000.
        TestHost.tick(300);
        assertTrue(magicule(player) > 1000);

        // By 600 ticks in total, Stampede has ended. The boost is gone, the weakness effect
        // carries a -8.0 attack modifier, wrath is reset to 0, and mode 1's cooldown is above 350,
        // so a new press is refused.
        TestHost.tick(300);
        assertNull(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(STAMPEDE_ATTACK));
        assertTrue(player.hasEffect(GalroRoMobEffects.SATANAEL_WEAKNESS));
        assertEquals(-8.0, player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(STAMPEDE_WEAKNESS).amount(), 1e-6);
        assertEquals(0.0, skill.getTag().getDouble("SatanaelWrathValue"));
        assertTrue(skill.getCoolDown(1) > 350);
        assertFalse(SkillAPI.getSkillsFrom(player).handleSkillPress(skill, 0, 1));

        // Another 2400 ticks outlast the weakness, and its modifier is removed with the effect.
        TestHost.tick(2400);
        assertFalse(player.hasEffect(GalroRoMobEffects.SATANAEL_WEAKNESS));
        assertNull(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(STAMPEDE_WEAKNESS));
    }

    @Test
    void sat4ToggledReactorFeedsMagiculeInCombatAndRespawnTurnsItOff() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1000);
        // Maximum stays 1000 while current magicule is halved, so the gains are visible: 1% is 10
        // and 2% is 20.
        TensuraStorages.getExistenceFrom(player).setMagicule(500);
        ManasSkillInstance skill = TestHost.grant(player, satanael(), false);
        SkillAPI.getSkillsFrom(player).handleSkillToggle(skill);
        // One point of damage from a witch is enough to put the player into combat.
        player.hurt(player.damageSources().mobAttack(witch(2, 0)), 1);

        // Combat recovery (1% of max each second) at ticks 20 and 40, one reactor pulse (2%) at 50.
        TestHost.tick(50);
        assertTrue(player.hasEffect(GalroRoMobEffects.SATANAEL_COMBAT));
        // 500 + 10 + 10 + 20 = 540.
        assertEquals(540, magicule(player), 1e-6);

        // Toggled off, still in combat: recovery only (ticks 60, 80, 100).
        SkillAPI.getSkillsFrom(player).handleSkillToggle(skill);
        TestHost.tick(50);
        // Three recovery ticks of 10 each: 540 + 30 = 570.
        assertEquals(570, magicule(player), 1e-6);
        // 150 more ticks let the combat effect run out without a new hit.
        TestHost.tick(150);
        assertFalse(player.hasEffect(GalroRoMobEffects.SATANAEL_COMBAT));

        // Turned on again before dying, so the respawn check below shows the toggle being cleared.
        SkillAPI.getSkillsFrom(player).handleSkillToggle(skill);
        // A stampede cut short by death leaves neither its boost nor the weakness after it.
        skill.getOrCreateTag().putDouble("SatanaelWrathValue", 100.0);
        SkillAPI.getSkillsFrom(player).handleSkillPress(skill, 0, 1);
        // Respawn returns a new ServerPlayer, and every later check reads that instance rather
        // than the old one.
        ServerPlayer respawned = StandInHost.server().getPlayerList().respawn(player, false);
        assertFalse(SkillAPI.getSkillsFrom(respawned).getSkill(satanael()).orElseThrow().isToggled());
        // 700 ticks pass the 600-tick length Stampede showed in sat3, and the point where its
        // weakness would start.
        TestHost.tick(700);
        assertNull(respawned.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(STAMPEDE_ATTACK));
        assertFalse(respawned.hasEffect(GalroRoMobEffects.SATANAEL_WEAKNESS));
    }
}
