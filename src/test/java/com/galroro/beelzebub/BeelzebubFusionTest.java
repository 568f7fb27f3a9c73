/*
 * Tests that mastered Gluttony and Merciless fuse into Beelzebub during server ticks, carrying the
 * Gluttony stomach over and recording the player as the level's owner of the skill. The other
 * tests check what stops fusion: the player being marked reclaimed, which survives a respawn; an
 * unmastered prerequisite; the special-race rule when it is switched on; and an existing owner.
 * Each test calls TestHost.reset() first, and the config flag is put back in a finally block.
 */
package com.galroro.beelzebub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.beelzebub.BeelzebubFusion;
import com.galroro.config.BeelzebubConfig;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** BEEL-1: Beelzebub fuses on its own from mastered Gluttony and Merciless, unless a rule refuses it. */
class BeelzebubFusionTest {
    /** A player holding mastered Gluttony (with three iron ingots in its stomach) and mastered Merciless. */
    private static ServerPlayer candidate() {
        ServerPlayer player = TestHost.player();
        ManasSkillInstance gluttony = TestHost.grant(player, UniqueSkills.GLUTTONY.get(), true);
        // Three iron ingots go into Gluttony's storage so the test can find them in Beelzebub's
        // storage after fusion.
        UniqueSkills.GLUTTONY.get().addItemToSpatialStorage(gluttony, player, new ItemStack(Items.IRON_INGOT, 3));
        TestHost.grant(player, UniqueSkills.MERCILESS.get(), true);
        return player;
    }

    private static boolean fused(ServerPlayer player) {
        return TestHost.has(player, GalroRoSkills.BEELZEBUB.get());
    }

    /** Both prerequisites are still held, untouched. */
    private static void keptPrerequisites(ServerPlayer player) {
        // Checks both that no fusion happened and that neither prerequisite was taken.
        assertFalse(fused(player));
        assertTrue(TestHost.has(player, UniqueSkills.GLUTTONY.get()) && TestHost.has(player, UniqueSkills.MERCILESS.get()));
    }

    @Test
    void masteredGluttonyAndMercilessFuseIntoBeelzebub() {
        TestHost.reset();
        ServerPlayer player = candidate();
        TestHost.tick(20);

        assertTrue(fused(player));
        // Fusion consumes both prerequisites.
        assertFalse(TestHost.has(player, UniqueSkills.GLUTTONY.get()) || TestHost.has(player, UniqueSkills.MERCILESS.get()));
        ManasSkillInstance beelzebub = SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.BEELZEBUB.get()).orElseThrow();
        // Iron ingots are summed across all slots, so the check holds however the three ingots are
        // stacked.
        assertEquals(3, ((ISpatialStorage) beelzebub.getSkill()).getSpatialStorage(beelzebub, player.level().registryAccess())
                .getItems().stream().filter(stack -> stack.is(Items.IRON_INGOT)).mapToInt(ItemStack::getCount).sum());
        assertTrue(player.messages.stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t
                && t.getKey().equals("galroro.skill.beelzebuth.acquisition.success")));
        // The level's unique-skill storage maps Beelzebub's id to the fused player's UUID.
        assertEquals(player.getUUID(), TensuraStorages.getUniqueStorageFrom(StandInHost.level()).getOwners().get(GalroRoSkills.BEELZEBUB.getId()));
    }

    @Test
    void reclaimedPlayerNeverFusesAgainEvenAfterRespawn() {
        TestHost.reset();
        ServerPlayer player = candidate();
        // A null player is passed as well; the test goes on, so the call must not throw.
        BeelzebubFusion.markInactivityReclaimed(player);
        BeelzebubFusion.markInactivityReclaimed(null);
        // respawn returns a new player object, which is reassigned so that later checks look at
        // the respawned player.
        player = StandInHost.server().getPlayerList().respawn(player, false);
        TestHost.tick(40);
        keptPrerequisites(player);
    }

    @Test
    void fusionNeedsBothMasteredTheSpecialRaceWhenConfiguredAndAFreeUniqueSlot() {
        TestHost.reset();
        ServerPlayer unmastered = TestHost.player();
        TestHost.grant(unmastered, UniqueSkills.GLUTTONY.get(), true);
        TestHost.grant(unmastered, UniqueSkills.MERCILESS.get(), false);
        TestHost.tick(20);
        assertFalse(fused(unmastered));

        BeelzebubConfig.BeelzebubSettings settings = BeelzebubConfig.get().Beelzebub;
        // The flag is in shared config, so it is reset in finally for the tests that follow.
        settings.fusionRequireSpecialRace = true;
        try {
            ServerPlayer plain = candidate();
            ServerPlayer heroEgg = candidate();
            // The hero egg satisfies the special-race rule; the plain candidate with identical
            // skills stays unfused.
            TensuraStorages.getExistenceFrom(heroEgg).setHeroEgg(true);
            TestHost.tick(20);
            keptPrerequisites(plain);
            assertTrue(fused(heroEgg));
        } finally {
            settings.fusionRequireSpecialRace = false;
        }

        // The truly-unique rule is on by default: the hero egg owns Beelzebub, so nobody else fuses it.
        ServerPlayer second = candidate();
        TestHost.tick(20);
        keptPrerequisites(second);
    }
}
