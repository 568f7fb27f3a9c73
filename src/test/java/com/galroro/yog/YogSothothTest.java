/*
 * Tests the Yog-Sothoth skill through SkillAPI presses with key 0. Some modes delegate to child
 * skills kept as sub-instances of the Yog instance, and mode 1 opens a storage menu bound to that
 * instance. The time stop mode freezes the server tick rate for other entities, while the user,
 * entities the user permanently owns and the wave entities keep ticking. Time stop state is read
 * both from YogTimeStopManager and from the last YogTimeStopStatePayload in NetworkManager.SENT. A
 * test that freezes the server by hand unfreezes it before it ends.
 */
package com.galroro.yog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.yogsothoth.YogSothothSkill;
import com.galroro.ability.skill.yogsothoth.YogTimeStopManager;
import com.galroro.entity.YogTimeStopWaveEntity;
import com.galroro.network.YogTimeStopStatePayload;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.menu.SpatialStorageMenu;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** YOG-2 delegated powers and Infinity Storage, YOG-3 Time Stop (mode 8). */
class YogSothothTest {
    /**
     * Grants Yog-Sothoth unmastered; orElseThrow fails the test if the registry lookup yields no
     * skill.
     */
    private static ManasSkillInstance yog(ServerPlayer player) {
        return TestHost.grant(player, GalroRoSkills.yogSothoth().orElseThrow(), false);
    }

    /**
     * Press only, with no release: every mode these tests check takes effect on the press.
     */
    private static void press(ServerPlayer player, ManasSkillInstance instance, int mode) {
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, mode);
    }

    @Test
    void delegatedModesRunOnChildSubInstancesAndInfinityStorageOpensYogsOwnStorage() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance yog = yog(player);

        press(player, yog, 0); // Infinity Prison imprison, on its sub-instance
        press(player, yog, 4); // Usurper rob
        assertEquals(2, yog.getMastery()); // a point per delegated press
        press(player, yog, 7); // Time Traveler (S&T Extras) is not installed: nothing happens
        // Mode 2's press reads the cooldown set here on slot 5: mastery stays at 2, so that press
        // did not run.
        yog.setCoolDown(5, 2);
        press(player, yog, 2); // on cooldown, which Absolute Severance does not ignore
        assertEquals(2, yog.getMastery());
        // The three delegated skills are present as sub-instances keyed by their registry entries.
        assertTrue(yog.getSubInstances().keySet().containsAll(List.of(skill(YogSothothSkill.INFINITY_PRISON),
                skill(YogSothothSkill.ABSOLUTE_SEVERANCE), skill(YogSothothSkill.USURPER))));

        press(player, yog, 1);
        // Mode 1 opens a spatial storage menu bound to the Yog instance itself, with six rows of
        // 27 slots, 162 in all.
        SpatialStorageMenu menu = assertInstanceOf(SpatialStorageMenu.class, player.containerMenu);
        assertSame(yog, menu.getSkillInstance());
        assertEquals(6 * 27, menu.getContainer().getContainerSize());
        // Two shift-clicks of 64 stone from inventory slot 0 move both stacks into storage.
        for (int i = 0; i < 2; i++) {
            player.getInventory().setItem(0, new ItemStack(Items.STONE, 64));
            menu.quickMoveStack(player, 0);
        }
        player.closeContainer();
        // Reopening shows the storage persists, and the two stacks merged into one slot of 128,
        // past the usual 64.
        press(player, yog, 1);
        ItemStack stored = ((SpatialStorageMenu) player.containerMenu).getContainer().getItem(0);
        assertEquals(128, stored.getCount()); // stacks up to 999
    }

    @Test
    void timeStopFreezesEveryoneButTheUserUntilPressedAgain() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance yog = yog(player);
        Fox fox = TestHost.spawn(EntityType.FOX, 3, player.getY(), 0);
        Fox pet = TestHost.spawn(EntityType.FOX, -3, player.getY(), 0);
        // The player is the permanent owner of this fox, so it keeps ticking through the stop.
        TensuraStorages.getExistenceFrom(pet).setPermanentOwner(player.getUUID());

        press(player, yog, YogSothothSkill.MODE_TIME_STOP);
        assertTrue(YogTimeStopManager.isActiveForOwner(player));
        assertTrue(StandInHost.server().tickRateManager().isFrozen());
        // Starting the stop freezes the server and charges 100,000 up front, from 1,000,000 to
        // 900,000.
        assertEquals(900_000, TensuraStorages.getExistenceFrom(player).getMagicule(), 1e-6);
        assertEquals(new YogTimeStopStatePayload(true, player.getUUID()), lastState());
        assertTrue(YogTimeStopManager.isClientActive());
        // The wave spawned by the start is expanding, not contracting.
        assertFalse(waves().get(0).isContracting());

        int foxTicks = fox.tickCount, playerTicks = player.tickCount;
        TestHost.tick(20);
        assertEquals(foxTicks, fox.tickCount);
        assertEquals(playerTicks + 20, player.tickCount);
        // Over 20 ticks the unowned fox does not tick, the user ticks 20 times and another 100,000
        // is spent, so upkeep is 100,000 per 20-tick interval.
        assertEquals(800_000, TensuraStorages.getExistenceFrom(player).getMagicule(), 1e-6);
        // The isEntityFrozen mixin (not applied by the stand-in host) decides through these calls.
        assertTrue(YogTimeStopManager.isTimeStopActive(fox));
        assertFalse(YogTimeStopManager.shouldTickDuringTimeStop(fox));
        assertTrue(YogTimeStopManager.shouldTickDuringTimeStop(pet));
        assertTrue(YogTimeStopManager.shouldTickDuringTimeStop(waves().get(0)));

        // A second press ends the stop, unfreezes the server, sends an inactive state with no
        // owner and sets the waves contracting.
        press(player, yog, YogSothothSkill.MODE_TIME_STOP);
        assertFalse(YogTimeStopManager.isActive(StandInHost.server()));
        assertFalse(StandInHost.server().tickRateManager().isFrozen());
        assertEquals(new YogTimeStopStatePayload(false, null), lastState());
        assertTrue(waves().stream().anyMatch(YogTimeStopWaveEntity::isContracting));
        TestHost.tick(1);
        // The fox ticks again on the very next tick.
        assertEquals(foxTicks + 1, fox.tickCount);
    }

    @Test
    void timeStopNeedsASinglePlayerAndMagiculesAndEndsWhenAnyoneJoinsOrTheMagiculesRunOut() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance yog = yog(player);
        TestHost.spawn(EntityType.FOX, 3, player.getY(), 0);
        TestHost.spawn(EntityType.FOX, -3, player.getY(), 0);
        ServerPlayer second = TestHost.player();
        press(player, yog, YogSothothSkill.MODE_TIME_STOP);
        TestHost.tick(1);
        assertFalse(YogTimeStopManager.isActive(StandInHost.server()));
        // With a second player online the press does nothing, and no magicule is spent.
        assertEquals(1_000_000, TensuraStorages.getExistenceFrom(player).getMagicule(), 1e-6);

        StandInHost.server().getPlayerList().remove(second);
        press(player, yog, YogSothothSkill.MODE_TIME_STOP);
        assertTrue(YogTimeStopManager.isActiveForOwner(player));
        ServerPlayer joining = TestHost.player();
        // A joining player does not itself send a new state; the stop ends on the next tick
        // instead.
        assertEquals(new YogTimeStopStatePayload(true, player.getUUID()), lastState());
        TestHost.tick(1);
        assertFalse(YogTimeStopManager.isActive(StandInHost.server()));
        assertFalse(StandInHost.server().tickRateManager().isFrozen());
        StandInHost.server().getPlayerList().remove(joining);

        TensuraStorages.getExistenceFrom(player).setMagicule(150_000); // one more interval only
        press(player, yog, YogSothothSkill.MODE_TIME_STOP);
        // 150,000 pays the 100,000 start and leaves 50,000, short of the next 100,000 interval, so
        // within 20 ticks the stop ends on its own.
        TestHost.tick(20);
        assertFalse(YogTimeStopManager.isActive(StandInHost.server()));
        // A fresh press with 50,000 left fails, and its last message is the lack-of-magicule key.
        press(player, yog, YogSothothSkill.MODE_TIME_STOP);
        assertFalse(YogTimeStopManager.isActive(StandInHost.server()));
        TranslatableContents last = (TranslatableContents) player.messages.get(player.messages.size() - 1).getContents();
        assertEquals("tensura.skill.lack_magicule", last.getKey());

        // Creative users are not charged; losing the skill ends the stop; a server frozen before stays frozen.
        player.setGameMode(GameType.CREATIVE);
        StandInHost.server().tickRateManager().setFrozen(true);
        press(player, yog, YogSothothSkill.MODE_TIME_STOP);
        TestHost.tick(40);
        assertTrue(YogTimeStopManager.isActiveForOwner(player));
        // In creative the stop runs 40 ticks without charging, so magicule stays at 50,000.
        assertEquals(50_000, TensuraStorages.getExistenceFrom(player).getMagicule(), 1e-6);
        SkillAPI.getSkillsFrom(player).forgetSkill(yog.getSkill());
        assertFalse(YogTimeStopManager.isActive(StandInHost.server()));
        // The server was frozen before the stop began, so ending it by forgetting the skill leaves
        // the freeze in place.
        assertTrue(StandInHost.server().tickRateManager().isFrozen());
        // Unfrozen here so later tests start on a ticking server.
        StandInHost.server().tickRateManager().setFrozen(false);
    }

    /**
     * Registry lookup by id, used to compare against the sub-instance keys.
     */
    private static ManasSkill skill(ResourceLocation id) {
        return SkillAPI.getSkillRegistry().get(id);
    }

    /**
     * Most recent time stop state among all sent packets: reduce keeps the later of each pair so
     * the last survives, and orElseThrow fails the test if none was sent.
     */
    private static YogTimeStopStatePayload lastState() {
        return NetworkManager.SENT.stream().filter(YogTimeStopStatePayload.class::isInstance)
                .map(YogTimeStopStatePayload.class::cast).reduce((a, b) -> b).orElseThrow();
    }

    /**
     * Collects every wave entity in the level, in the level's own iteration order.
     */
    private static List<YogTimeStopWaveEntity> waves() {
        List<YogTimeStopWaveEntity> waves = new ArrayList<>();
        for (Entity entity : StandInHost.level().getAllEntities())
            if (entity instanceof YogTimeStopWaveEntity wave) waves.add(wave);
        return waves;
    }
}
