/*
 * Runs the protection checks that need S&T Extras loaded, working on its two per-player lock
 * lists, normal and admin, through the locked helper. Players are built offline, their lists are
 * filled, and then they join through the server's player list. Ticks afterwards let the lock
 * cleanup run. The class is enabled only when the stextras.installed system property is true.
 */
package com.galroro.protection;

import static com.galroro.protection.UltimateSkillProtectionTest.VELDORA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.ciel.CielState;
import com.galroro.compat.stextras.ConsumedSkillLockCleanup;
import com.galroro.compat.stextras.STExtrasCompat;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.item.CrystalLockState;
import com.galroro.registry.GalroRoSkills;
import com.galroro.registry.LegacySkillIds;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInHost;

import org.crypticdev.stextras.storage.STExtarsStorage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/**
 * With S&T Extras installed: this class needs its own JVM started with -Dstextras.installed=true
 * (the first lookup decides for the whole run); elsewhere it is skipped.
 */
@EnabledIfSystemProperty(named = "stextras.installed", matches = "true")
class STExtrasPresentTest {
    /**
     * Tensura unique ids placed in the lock lists. Great Sage and Infinity Prison are expected to
     * be lifted, while Wrath is kept.
     */
    private static final ResourceLocation GREAT_SAGE = UniqueSkills.GREAT_SAGE.get().getRegistryName(),
            PRISON = UniqueSkills.INFINITY_PRISON.get().getRegistryName(), WRATH = UniqueSkills.WRATH.get().getRegistryName();

    @BeforeAll
    static void installed() {
        // Starts the host before any test and fails at once if the compat layer does not see S&T
        // Extras, since every assertion below depends on it.
        StandInHost.start();
        assertTrue(STExtrasCompat.isLoaded());
    }

    @Test
    void locksOnSkillsConsumedByHeldUltimatesAreLiftedAfterLogin() {
        TestHost.reset();
        // The nanoTime suffix gives each run its own name, and so its own offline UUID.
        ServerPlayer player = UltimateSkillProtectionTest.offline("Cleanup" + System.nanoTime() % 100000);
        CielState.setAwakened(player, true);
        UltimateSkillProtector.withCielAcquisition(player,
                () -> SkillAPI.getSkillsFrom(player).learnSkill(GalroRoSkills.CIEL.get().createDefaultInstance()));
        TestHost.grant(player, GalroRoSkills.URIEL.get(), false);
        locked(player, false).addAll(List.of(GREAT_SAGE, PRISON, GalroRoSkills.RAPHAEL.getId(), WRATH));
        locked(player, true).add(PRISON);
        StandInHost.server().getPlayerList().placeNewPlayer(player);
        // Joining alone leaves all four normal locks; the lift happens within the next two ticks.
        assertEquals(4, locked(player, false).size(), "nothing is lifted on the login tick");

        TestHost.tick(2);
        // Great Sage (by Ciel) and Infinity Prison (by Uriel) were consumed; Wrath was not.
        assertEquals(List.of(GalroRoSkills.RAPHAEL.getId(), WRATH), locked(player, false));
        assertTrue(locked(player, true).isEmpty());

        // A queued Raphael lock is kept too while Ciel is held.
        ConsumedSkillLockCleanup.queue(player, List.of(WRATH, GalroRoSkills.RAPHAEL.getId()));
        TestHost.tick(2);
        assertEquals(List.of(GalroRoSkills.RAPHAEL.getId()), locked(player, false));
    }

    @Test
    void legacyBeelzebubLocksMoveToTheNewIdOnJoin() {
        TestHost.reset();
        ServerPlayer player = UltimateSkillProtectionTest.legacyPlayer("LegacyLocks" + System.nanoTime() % 100000);
        // The duplicate legacy entry and the existing new-id entry collapse into a single new-id
        // entry in each list. This happens on join, without any ticks.
        locked(player, false).addAll(List.of(LegacySkillIds.BEELZEBUB, LegacySkillIds.BEELZEBUTH, LegacySkillIds.BEELZEBUB));
        locked(player, true).add(LegacySkillIds.BEELZEBUB);
        StandInHost.server().getPlayerList().placeNewPlayer(player);
        assertEquals(List.of(LegacySkillIds.BEELZEBUTH), locked(player, false));
        assertEquals(List.of(LegacySkillIds.BEELZEBUTH), locked(player, true));
    }

    @Test
    void withSTExtrasOnlyItsLockProtectsCrystalLockedSkills() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        var skills = SkillAPI.getSkillsFrom(player);
        ResourceLocation shub = GalroRoSkills.SHUB_NIGGURATH.getId();
        TestHost.grant(player, GalroRoSkills.SHUB_NIGGURATH.get(), false);
        TestHost.grant(player, GalroRoSkills.VELDORA.get(), false);
        CrystalLockState.addCrystalLock(player, shub);
        CrystalLockState.addCrystalLock(player, VELDORA);
        locked(player, false).add(shub);
        // With S&T Extras present, a crystal lock alone no longer protects. Shub, which also has
        // an S&T lock, is kept, while Veldora, with only a crystal lock, is removed.
        assertFalse(skills.forgetSkill(shub));
        assertTrue(skills.forgetSkill(VELDORA));

        // Inactivity reclaim lifts both S&T Extras lock lists before it removes.
        locked(player, true).add(shub);
        UltimateSkillProtector.withInactivityRemoval(player, List.of(shub), () -> assertTrue(skills.forgetSkill(shub)));
        assertFalse(locked(player, false).contains(shub) || locked(player, true).contains(shub));
    }

    private static List<ResourceLocation> locked(ServerPlayer player, boolean admin) {
        // The tests add to the returned lists and read them back, so they rely on these being the
        // stored lists themselves.
        return admin ? STExtarsStorage.Player.getAdminLockedSkills(player) : STExtarsStorage.Player.getLockedSkills(player);
    }
}
