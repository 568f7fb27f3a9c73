/*
 * Drives the Hell Sniper skill end to end on a ticking test server. Helpers spawn witches with
 * high health, grant skills, hold and release the skill key for a set number of ticks, and read
 * magicule and the live circle entities. Each test starts from TestHost.reset() and checks one of
 * three things by its cost, cooldown and damage after a counted number of ticks: the acquisition
 * rules, the single-target Sniping cast (mode 0) or the eight-circle Infinite Sniping cast (mode
 * 1). Hold lengths sit one tick past the thresholds at 20 ticks per second: 41 ticks for 2 s and
 * 201 ticks for 10 s. Tests that change config values or blocks put them back in a finally block.
 */
package com.galroro.hellsniper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.config.HellSniperConfig;
import com.galroro.entity.HellSniperCircleEntity;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** Hell Sniper: acquisition, Sniping (mode 0, hold 2 s) and Infinite Sniping (mode 1, hold 10 s, mastered). */
class HellSniperTest {
    /**
     * The mode numbers passed as the third argument of press and release, one for each form named
     * in the class comment.
     */
    private static final int SNIPING = 0, INFINITE = 1;

    /**
     * Raises the base max health before setHealth, because setHealth clamps to the current
     * maximum. With 1000 health, hits can be read off what is left (500 after one beam, 200 after
     * the first volley) instead of the witch dying.
     */
    private static Witch mob(double x, double z) {
        Witch witch = TestHost.spawn(EntityType.WITCH, x, 0, z);
        witch.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        witch.setHealth(1000);
        return witch;
    }

    /**
     * Looks inside a 200-block cube centred on the origin, which holds every position these tests
     * use; an empty list means no circle is alive.
     */
    private static List<HellSniperCircleEntity> circles() {
        return StandInHost.level().getEntitiesOfClass(HellSniperCircleEntity.class, new AABB(-100, -100, -100, 100, 100, 100));
    }

    /** Holds the skill key for {@code ticks} server ticks, then lets go. */
    private static void charge(ServerPlayer player, ManasSkillInstance instance, int mode, int ticks) {
        // Press, ticks and release all use the same mode, so the skill sees one unbroken hold of
        // exactly that many ticks. The press result is ignored, so a refused press still advances
        // the server.
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, mode);
        TestHost.tick(ticks);
        SkillAPI.getSkillsFrom(player).handleSkillRelease(instance, 0, mode, false);
    }

    /**
     * The pool that casts draw from and that acquisition lowers.
     */
    private static double magicule(ServerPlayer player) {
        return TensuraStorages.getExistenceFrom(player).getMagicule();
    }

    /** A true demon lord with a (mastered or not) Sniper and the given capacity. */
    private static ServerPlayer candidate(double capacity, boolean mastered, boolean demonLord) {
        ServerPlayer player = TestHost.player(capacity);
        TestHost.grant(player, UniqueSkills.SNIPER.get(), mastered);
        TensuraStorages.getExistenceFrom(player).setTrueDemonLord(demonLord);
        return player;
    }

    @Test
    void hs1MasteredSniperOfATrueDemonLordAwakensHellSniperForAMillionCapacity() {
        TestHost.reset();
        ServerPlayer player = candidate(3_000_000, true, true);
        // Twenty ticks give the server time to check the candidate. Acquisition keeps Sniper and
        // takes 1,000,000 from a 3,000,000 capacity, so both the max magicule base and the current
        // magicule end at 2,000,000.
        TestHost.tick(20);
        assertTrue(TestHost.has(player, GalroRoSkills.HELL_SNIPER.get()));
        assertTrue(TestHost.has(player, UniqueSkills.SNIPER.get()));
        assertEquals(2_000_000, player.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue());
        assertEquals(2_000_000, magicule(player));
    }

    @Test
    void acquisitionNeedsTitleMasteryCapacityAndNoOtherOwner() {
        TestHost.reset();
        // Each refused candidate breaks exactly one rule: it is not a true demon lord, its Sniper
        // is not mastered, or its capacity is 2,999,999, one below the others' 3,000,000.
        List<ServerPlayer> refused = List.of(candidate(3_000_000, true, false), candidate(3_000_000, false, true),
                candidate(2_999_999, true, true));
        ServerPlayer owner = candidate(3_000_000, true, true);
        TestHost.tick(20);
        // This player is created only after the owner has had its 20 ticks, so the skill already
        // has a holder when this player is checked. Its untouched 3,000,000 magicule shows that a
        // refused player pays nothing.
        ServerPlayer late = candidate(3_000_000, true, true);
        TestHost.tick(20);
        for (ServerPlayer player : refused) assertFalse(TestHost.has(player, GalroRoSkills.HELL_SNIPER.get()));
        assertTrue(TestHost.has(owner, GalroRoSkills.HELL_SNIPER.get()));
        assertFalse(TestHost.has(late, GalroRoSkills.HELL_SNIPER.get()));
        assertEquals(3_000_000, magicule(late));
    }

    @Test
    void hs2ChargedReleaseAtAMobInSightOpensACircleWhoseBeamHitsIt() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.HELL_SNIPER.get(), false);
        Witch witch = mob(0, 20);
        // The witch 20 blocks along z is the target. The cast draws 5,000 magicule (1,000,000 to
        // 995,000) and sets a Sniping cooldown of 3.
        charge(player, instance, SNIPING, 41);
        assertEquals(1, circles().size());
        assertEquals(995_000, magicule(player));
        assertEquals(3, instance.getCoolDown(SNIPING));
        // After 125 more ticks the beam has fired and the circle is gone: the witch has dropped
        // from 1000 to 500 health.
        TestHost.tick(125);
        assertEquals(500, witch.getHealth());
        assertTrue(circles().isEmpty());
    }

    @Test
    void aMobBehindAWallIsLockedButTheBeamBlowsUpTheWallInstead() {
        TestHost.reset();
        try {
            // Three stone blocks stacked at x 0, z 10, y 0 to 2, stand halfway to the witch at z
            // 20. A circle still opens, but the beam stops at the wall: the witch keeps 1000
            // health and the middle block turns to air.
            for (int y = 0; y < 3; y++) StandInHost.level().setBlock(new BlockPos(0, y, 10), Blocks.STONE.defaultBlockState(), 3);
            ServerPlayer player = TestHost.player(1_000_000);
            ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.HELL_SNIPER.get(), false);
            Witch witch = mob(0, 20);
            charge(player, instance, SNIPING, 41);
            assertEquals(1, circles().size());
            TestHost.tick(125);
            assertEquals(1000, witch.getHealth());
            assertTrue(StandInHost.level().getBlockState(new BlockPos(0, 1, 10)).isAir());
        } finally {
            // Runs even when an assertion fails, so no stone is left in the level for the next
            // test.
            for (int y = 0; y < 3; y++) StandInHost.level().setBlock(new BlockPos(0, y, 10), Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void snipingRefusesShortChargesPlayersMissesCooldownsLockedModeAndEmptyMagicule() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.HELL_SNIPER.get(), false);
        // Each of the first four attempts must be refused. The checks after the unmastered press
        // (no circles, magicule still 1,000,000) prove that none of them opened a circle or drew
        // magicule.
        charge(player, instance, SNIPING, 41); // nothing aimed at
        ServerPlayer other = TestHost.player();
        // The other player stands 10 blocks along z, in the aim line. It is then moved aside to x
        // 50 so it does not block the witch spawned next.
        other.setPos(0, 0, 10);
        charge(player, instance, SNIPING, 41); // a player
        other.setPos(50, 0, 0);
        mob(0, 20);
        charge(player, instance, SNIPING, 20); // too short
        assertFalse(SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, INFINITE)); // not mastered
        assertTrue(circles().isEmpty());
        assertEquals(1_000_000, magicule(player));

        // The first full charge succeeds and draws 5,000, so the press right after it is refused
        // by the cooldown the cast set.
        charge(player, instance, SNIPING, 41);
        assertFalse(SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, SNIPING)); // cooldown
        // With the cooldown cleared, a balance of 4,999 is one short of the 5,000 a cast draws.
        // The next charge is refused: the only circle is still the one from the first full charge,
        // and magicule stays at 4,999.
        instance.setCoolDown(0, SNIPING);
        TestHost.magicules(player, 4_999);
        charge(player, instance, SNIPING, 41);
        assertEquals(1, circles().size());
        assertEquals(4_999, magicule(player));
    }

    @Test
    void hs3InfiniteSnipingRingsTheCasterAndShootsTargetsAllAround() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.HELL_SNIPER.get(), true);
        List<Witch> witches = List.of(mob(0, 15), mob(0, -15), mob(15, 0));
        // The mastered cast rings the caster with eight circles, draws 50,000 (1,000,000 to
        // 950,000) and sets an Infinite cooldown of 600.
        charge(player, instance, INFINITE, 201);
        assertEquals(8, circles().size());
        assertEquals(950_000, magicule(player));
        assertEquals(600, instance.getCoolDown(INFINITE));
        TestHost.tick(135); // 17 appearance + 80 aiming + 30 warmup, then the first volley flies
        // Each witch, 15 blocks away along +z, -z and +x, is hit in the first volley and falls
        // from 1000 to 200 health.
        for (Witch witch : witches) assertEquals(200, witch.getHealth());
    }

    @Test
    void oneFormationAtATimeUntilItsEndAndNoneWithoutTheSkill() {
        TestHost.reset();
        // The settings object is shared, so the original duration and hold are saved here and
        // restored in finally for later tests.
        HellSniperConfig.HellSniperSettings settings = HellSniperConfig.settings();
        int duration = settings.infiniteDurationSeconds, chargeSeconds = settings.infiniteChargeSeconds;
        settings.infiniteDurationSeconds = 1; // the formation lives 127 + 20 + 6 ticks
        settings.infiniteChargeSeconds = 1;
        try {
            ServerPlayer player = TestHost.player(1_000_000);
            ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.HELL_SNIPER.get(), true);
            // 21 ticks passes the shortened one-second hold. The second cast has its cooldown
            // cleared but is still refused while the first formation lives: the count stays at 8
            // and only one 50,000 draw is taken.
            charge(player, instance, INFINITE, 21);
            instance.setCoolDown(0, INFINITE);
            charge(player, instance, INFINITE, 21);
            assertEquals(8, circles().size());
            assertEquals(950_000, magicule(player));
            // Since the first release, 21 + 140 = 161 ticks have passed, beyond the 153-tick life
            // noted above. The formation has ended, so a new cast is accepted.
            TestHost.tick(140);
            assertTrue(circles().isEmpty());
            instance.setCoolDown(0, INFINITE);
            charge(player, instance, INFINITE, 21);
            assertEquals(8, circles().size());
            // Forgetting the skill removes a live formation within 20 ticks, well before its own
            // 153-tick end.
            SkillAPI.getSkillsFrom(player).forgetSkill(GalroRoSkills.HELL_SNIPER.get());
            TestHost.tick(20);
            assertTrue(circles().isEmpty());
        } finally {
            settings.infiniteDurationSeconds = duration;
            settings.infiniteChargeSeconds = chargeSeconds;
        }
    }
}
