/*
 * Checks what eating each crystal does by driving real item use on a test server, then reading
 * skill mastery, effects, sent network payloads and saved lock data. The eat helper hands the
 * player one fresh stack per crystal and runs use followed by completeUsingItem, so every crystal
 * is eaten in full. Lock state is read through CrystalLockState on the server and
 * ClientCrystalLockState on the client. Counting SyncCrystalLockPayload entries in
 * NetworkManager.SENT checks that a lock is sent only once. Eaten counts live in the player's
 * persistent data under galroro, then crystal_eaten, keyed by skill id.
 */
package com.galroro.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.ciel.CielState;
import com.galroro.client.ClientCrystalLockState;
import com.galroro.config.AsmodeusConfig;
import com.galroro.config.GalroRoConfig;
import com.galroro.network.ShowWisdomCrystalEasterEggPayload;
import com.galroro.network.SyncCrystalLockPayload;
import com.galroro.registry.GalroRoItems;
import com.galroro.registry.GalroRoMobEffects;
import com.galroro.registry.GalroRoSkills;

import com.mojang.authlib.GameProfile;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** X-5 and YOG-4: crystals eaten as the host does (use, then the finished use), their boosts and lock permission. */
class CrystalEatingTest {
    /**
     * The texture the client draws when the easter egg payload arrives; the first test looks for
     * it among the blits of a rendered frame.
     */
    private static final ResourceLocation EASTER_EGG = ResourceLocation.fromNamespaceAndPath("galroro", "textures/gui/wisdom_crystal_easter_egg.png");

    /** Eats n of the item from the main hand: use starts eating, completeUsingItem is the end of the use time. */
    private static void eat(ServerPlayer player, Item item, int n) {
        // A new one-item stack each round makes the count independent of what the hand held
        // before. The first test asserts the hand is empty afterwards, so each round consumes
        // exactly one crystal.
        for (int i = 0; i < n; i++) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
            player.getItemInHand(InteractionHand.MAIN_HAND).use(player.level(), player, InteractionHand.MAIN_HAND);
            player.completeUsingItem();
        }
    }

    /**
     * Boosts are asserted as shares; for example, one wisdom crystal takes Raphael to 0.10.
     */
    private static double share(ManasSkillInstance instance) {
        return instance.getMastery() / instance.getMaxMastery();
    }

    /**
     * Counts payloads of one type in the NetworkManager.SENT log. Tests clear the log first, so
     * the count covers only their own eating.
     */
    private static <T> long sent(Class<T> type) {
        return NetworkManager.SENT.stream().filter(type::isInstance).count();
    }

    /**
     * The server-side lock check, keyed by the skill's registry name.
     */
    private static boolean locked(ServerPlayer player, ManasSkill skill) {
        return CrystalLockState.isCrystalLocked(player, skill.getRegistryName());
    }

    @Test
    void wisdomCrystalsBoostMasteryBuffShowTheEasterEggAndLockOnTheTenth() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        ManasSkillInstance raphael = TestHost.grant(player, GalroRoSkills.RAPHAEL.get(), false);
        ManasSkillInstance greatSage = TestHost.grant(player, UniqueSkills.GREAT_SAGE.get(), false);
        ManasSkillInstance sage = TestHost.grant(player, ExtraSkills.SAGE.get(), false);
        ManasSkillInstance fortuna = TestHost.grant(player, GalroRoSkills.FORTUNA.get(), false);
        NetworkManager.SENT.clear();

        // One crystal raises each wisdom skill by a fixed share: 0.10 for Raphael, 0.25 for Great
        // Sage and Sage, and 0.05 for Fortuna. It also gives a 12,000-tick buff, ten minutes at 20
        // ticks per second, and sends the easter egg payload, which the client then draws.
        eat(player, GalroRoItems.WISDOM_CRYSTAL.get(), 1);
        assertTrue(player.getMainHandItem().isEmpty());
        assertEquals(0.10, share(raphael), 1e-9);
        assertEquals(0.25, share(greatSage), 1e-9);
        assertEquals(0.25, share(sage), 1e-9);
        assertEquals(0.05, share(fortuna), 1e-9);
        assertEquals(12_000, player.getEffect(GalroRoMobEffects.WISDOM_BUFF).getDuration());
        assertEquals(1, sent(ShowWisdomCrystalEasterEggPayload.class));
        assertTrue(Minecraft.getInstance().renderFrame(0, 0).blits().contains(EASTER_EGG));

        // After nine crystals Raphael is at 9 × 0.10 = 0.90, and Great Sage is capped at 1.0
        // rather than 2.25. There is no lock and no sync payload yet, and the easter egg count is
        // still one, so the egg appears only for the first crystal.
        eat(player, GalroRoItems.WISDOM_CRYSTAL.get(), 8);
        assertEquals(0.90, share(raphael), 1e-9);
        assertEquals(1.0, share(greatSage), 1e-9);
        assertFalse(locked(player, GalroRoSkills.RAPHAEL.get()));
        assertEquals(0, sent(SyncCrystalLockPayload.class));
        assertEquals(1, sent(ShowWisdomCrystalEasterEggPayload.class));

        // The tenth crystal locks both Raphael and Fortuna, the player's two held targets, with a
        // single sync payload that updates the client state.
        eat(player, GalroRoItems.WISDOM_CRYSTAL.get(), 1);
        assertTrue(locked(player, GalroRoSkills.RAPHAEL.get()));
        assertTrue(locked(player, GalroRoSkills.FORTUNA.get()));
        assertEquals(1, sent(SyncCrystalLockPayload.class));
        assertTrue(ClientCrystalLockState.isLocked(GalroRoSkills.RAPHAEL.getId()));
        assertTrue(ClientCrystalLockState.isLocked(GalroRoSkills.FORTUNA.getId()));

        // Once the lock exists, an eleventh crystal sends no second sync payload.
        eat(player, GalroRoItems.WISDOM_CRYSTAL.get(), 1);
        assertEquals(1, sent(SyncCrystalLockPayload.class));
    }

    @Test
    void lockingDisabledInTheConfigStillBoostsButNeverCountsOrLocks() {
        TestHost.reset();
        // Holds the shared settings object; the finally block sets the three flags back to false.
        GalroRoConfig.SkillLockingSettings locking = GalroRoConfig.get().SkillLocking;
        try {
            locking.disableRaphaelLocking = true;
            locking.disableAsmodeusLocking = true;
            locking.disableVeldoraLocking = true;
            ServerPlayer player = TestHost.player();
            ManasSkillInstance raphael = TestHost.grant(player, GalroRoSkills.RAPHAEL.get(), false);
            TestHost.grant(player, GalroRoSkills.VELDORA.get(), false);
            // Ten of each of three sources are eaten with locking off. Raphael still reaches 10 ×
            // 0.10 = 1.0 and the buff still applies, but no lock is granted and nothing is written
            // under crystal_eaten.
            eat(player, GalroRoItems.WISDOM_CRYSTAL.get(), 10);
            eat(player, GalroRoItems.DESIRE_CRYSTAL.get(), 10);
            eat(player, TensuraMobDropItems.DRAGON_ESSENCE.get(), 10);

            assertEquals(1.0, share(raphael), 1e-9);
            assertTrue(player.hasEffect(GalroRoMobEffects.WISDOM_BUFF));
            assertTrue(CrystalLockState.getCrystalLocks(player).isEmpty());
            assertTrue(player.getPersistentData().getCompound("galroro").getCompound("crystal_eaten").isEmpty());
        } finally {
            locking.disableRaphaelLocking = false;
            locking.disableAsmodeusLocking = false;
            locking.disableVeldoraLocking = false;
        }
    }

    @Test
    void crystalsEatenWithoutTheBoostedSkillsGrantNothingButStillCountTowardTheLock() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        // A gluttony crystal gives no wisdom buff; in these tests only wisdom crystals give it.
        eat(player, GalroRoItems.GLUTTONY_CRYSTAL.get(), 1);
        assertFalse(player.hasEffect(GalroRoMobEffects.WISDOM_BUFF));

        // Ten wisdom crystals eaten without any of the four skills grant none of them. They still
        // give the buff and lock Raphael's id.
        eat(player, GalroRoItems.WISDOM_CRYSTAL.get(), 10);
        for (ManasSkill skill : List.<ManasSkill>of(GalroRoSkills.RAPHAEL.get(), GalroRoSkills.FORTUNA.get(), UniqueSkills.GREAT_SAGE.get(), ExtraSkills.SAGE.get()))
            assertFalse(TestHost.has(player, skill));
        assertTrue(player.hasEffect(GalroRoMobEffects.WISDOM_BUFF));
        assertEquals(Set.of(GalroRoSkills.RAPHAEL.getId()), CrystalLockState.getCrystalLocks(player));
    }

    @Test
    void eachCrystalBoostsItsOwnSkillsOnlyAndLocksItsOwnTarget() {
        TestHost.reset();
        AsmodeusConfig.AsmodeusSettings asmodeus = AsmodeusConfig.settings();
        int lockAt = asmodeus.crystalsForLockPermission;
        try {
            // The threshold is lowered to three so desire crystals lock Asmodeus sooner; it is
            // restored in finally.
            asmodeus.crystalsForLockPermission = 3;
            ServerPlayer player = TestHost.player();
            ManasSkillInstance gluttony = TestHost.grant(player, UniqueSkills.GLUTTONY.get(), false);
            ManasSkillInstance predator = TestHost.grant(player, UniqueSkills.PREDATOR.get(), false);
            ManasSkillInstance prison = TestHost.grant(player, UniqueSkills.INFINITY_PRISON.get(), false);
            ManasSkillInstance wrath = TestHost.grant(player, UniqueSkills.WRATH.get(), false);
            // A negative mastery on Wrath checks that the wrath crystal leaves such a value
            // unchanged.
            wrath.setMastery(-1.0);

            // The gluttony crystal raises Gluttony and Predator by 0.25 each but not Infinity
            // Prison, which the covenant crystal raises instead.
            eat(player, GalroRoItems.GLUTTONY_CRYSTAL.get(), 1);
            assertEquals(0.25, share(gluttony), 1e-9);
            assertEquals(0.25, share(predator), 1e-9);
            assertEquals(0.0, prison.getMastery());
            eat(player, GalroRoItems.COVENANT_CRYSTAL.get(), 1);
            assertEquals(0.25, share(prison), 1e-9);
            eat(player, GalroRoItems.WRATH_CRYSTAL.get(), 1);
            assertEquals(-1.0, wrath.getMastery());

            // Two desire crystals stay under the threshold of three; the third locks Asmodeus.
            eat(player, GalroRoItems.DESIRE_CRYSTAL.get(), 2);
            assertFalse(locked(player, GalroRoSkills.ASMODEUS.get()));
            eat(player, GalroRoItems.DESIRE_CRYSTAL.get(), 1);
            assertTrue(locked(player, GalroRoSkills.ASMODEUS.get()));
            // Ten each of the other four crystals add the locks of Shub Niggurath, Velgrynd,
            // Azathoth and Samael, making five locked ids in all. None of these crystals gives the
            // wisdom buff.
            for (Item crystal : List.of(GalroRoItems.HARVEST_CRYSTAL.get(), GalroRoItems.FLAME_CRYSTAL.get(),
                    GalroRoItems.VOID_CRYSTAL.get(), GalroRoItems.POISON_CRYSTAL.get()))
                eat(player, crystal, 10);
            assertEquals(Set.of(GalroRoSkills.ASMODEUS.getId(), GalroRoSkills.SHUB_NIGGURATH.getId(), GalroRoSkills.VELGRYND.getId(),
                    GalroRoSkills.AZATHOTH.getId(), GalroRoSkills.SAMAEL.getId()), CrystalLockState.getCrystalLocks(player));
            assertFalse(player.hasEffect(GalroRoMobEffects.WISDOM_BUFF));
        } finally {
            asmodeus.crystalsForLockPermission = lockAt;
        }
    }

    @Test
    void anAwakenedCielTakesOverRaphaelsCrystalProgress() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        TestHost.grant(player, GalroRoSkills.RAPHAEL.get(), false);
        // Nine crystals count toward Raphael, one short of the lock.
        eat(player, GalroRoItems.WISDOM_CRYSTAL.get(), 9);
        // An awakened player whose Raphael progress was never moved (CielAwakening moves it when it runs).
        CielState.setAwakened(player, true);

        // The tenth crystal reaches the lock under Ciel's id, and crystal_eaten then holds only
        // Ciel's key. The nine earlier crystals were therefore carried over from Raphael to Ciel
        // rather than counted again from zero.
        eat(player, GalroRoItems.WISDOM_CRYSTAL.get(), 1);
        assertEquals(Set.of(GalroRoSkills.CIEL.getId()), CrystalLockState.getCrystalLocks(player));
        assertEquals(Set.of(GalroRoSkills.CIEL.getId().toString()),
                player.getPersistentData().getCompound("galroro").getCompound("crystal_eaten").getAllKeys());
    }

    @Test
    void timeCrystalBoostsTimeTravelerTeleportsAndCoolsDown() {
        TestHost.reset();
        // Time Traveler comes from TNO Tensura Extras, which the stand-in host does not load: registered here as that mod would.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tno_tensura_extras", "time_traveler");
        // The check skips registering the id again when the registry already holds it.
        if (SkillAPI.getSkillRegistry().get(id) == null)
            Registry.register(SkillAPI.getSkillRegistry(), id, new Skill(Skill.SkillType.UNIQUE));
        ServerPlayer player = TestHost.player();
        ManasSkillInstance traveler = TestHost.grant(player, SkillAPI.getSkillRegistry().get(id), false);
        // A known start point lets the teleport be measured from it.
        player.teleportTo(100, 64, 100);

        // The time crystal adds 0.25 to Time Traveler and moves the player off the start by at
        // most 8 blocks on each axis. It also puts the item on cooldown and gives no wisdom buff.
        eat(player, GalroRoItems.TIME_CRYSTAL.get(), 1);
        assertEquals(0.25, share(traveler), 1e-9);
        assertNotEquals(100.0, player.getX());
        assertTrue(Math.abs(player.getX() - 100) <= 8 && Math.abs(player.getZ() - 100) <= 8 && Math.abs(player.getY() - 64) <= 8);
        assertTrue(player.getCooldowns().isOnCooldown(GalroRoItems.TIME_CRYSTAL.get()));
        assertFalse(player.hasEffect(GalroRoMobEffects.WISDOM_BUFF));

        // Nine more make ten, which locks the id that yogSothothHolder returns; orElseThrow fails
        // the test if it returns none.
        eat(player, GalroRoItems.TIME_CRYSTAL.get(), 9);
        assertEquals(Set.of(GalroRoSkills.yogSothothHolder().orElseThrow().getId()), CrystalLockState.getCrystalLocks(player));
    }

    @Test
    void tenDragonEssencesLockVeldoraForItsHolderOnly() {
        TestHost.reset();
        ServerPlayer holder = TestHost.player();
        ServerPlayer other = TestHost.player();
        TestHost.grant(holder, GalroRoSkills.VELDORA.get(), false);
        NetworkManager.SENT.clear();

        // Ten essences eaten without Veldora lock nothing and send no payload, as the single sync
        // payload counted later shows.
        eat(other, TensuraMobDropItems.DRAGON_ESSENCE.get(), 10);
        assertFalse(locked(other, GalroRoSkills.VELDORA.get()));
        // Nine essences for the holder stay under the lock; the tenth locks Veldora.
        eat(holder, TensuraMobDropItems.DRAGON_ESSENCE.get(), 9);
        assertFalse(locked(holder, GalroRoSkills.VELDORA.get()));
        eat(holder, TensuraMobDropItems.DRAGON_ESSENCE.get(), 1);
        assertTrue(locked(holder, GalroRoSkills.VELDORA.get()));
        assertEquals(1, sent(SyncCrystalLockPayload.class));
        // Three more leave the stored count at 10, so counting stops at the threshold.
        eat(holder, TensuraMobDropItems.DRAGON_ESSENCE.get(), 3);
        assertEquals(10, holder.getPersistentData().getCompound("galroro").getCompound("crystal_eaten").getInt(GalroRoSkills.VELDORA.getId().toString()));
    }

    @Test
    void locksSurviveRespawnAndAreSentAtLoginUnderCurrentIds() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        // Ten covenant crystals lock Uriel; the lock survives respawn on the server and is also
        // held in the client state.
        eat(player, GalroRoItems.COVENANT_CRYSTAL.get(), 10);
        ServerPlayer respawned = StandInHost.server().getPlayerList().respawn(player, false);
        assertTrue(locked(respawned, GalroRoSkills.URIEL.get()));
        assertTrue(ClientCrystalLockState.isLocked(GalroRoSkills.URIEL.getId()));

        // A player whose saved data still holds the old Beelzebub id logs in.
        TestHost.reset();
        // The player is built by hand so its persistent data can be filled before login: 12 eaten
        // under the old key, plus a lock list holding that key.
        ServerPlayer legacy = new ServerPlayer(StandInHost.server(), StandInHost.level(), new GameProfile(UUID.randomUUID(), "Legacy"));
        CompoundTag data = new CompoundTag();
        CompoundTag eaten = new CompoundTag();
        eaten.putInt("galroro:beelzebub", 12);
        data.put("crystal_eaten", eaten);
        ListTag locks = new ListTag();
        locks.add(StringTag.valueOf("galroro:beelzebub"));
        data.put("wisdom_crystal_locked", locks);
        legacy.getPersistentData().put("galroro", data);
        // The client is started before placeNewPlayer so the client lock state can be checked once
        // the login has run.
        Minecraft.getInstance().startClient(legacy);
        StandInHost.server().getPlayerList().placeNewPlayer(legacy);
        // At login the old key is read as the current Beelzebub id, and that lock reaches the
        // client. Uriel, locked before the reset, is no longer locked on the client.
        assertEquals(Set.of(GalroRoSkills.BEELZEBUB.getId()), CrystalLockState.getCrystalLocks(legacy));
        assertTrue(ClientCrystalLockState.isLocked(GalroRoSkills.BEELZEBUB.getId()));
        assertFalse(ClientCrystalLockState.isLocked(GalroRoSkills.URIEL.getId()));
    }
}
