/*
 * Tests the Samael skill against TestHost's world. It covers how Poison and Merciless fuse into
 * Samael for magicules, how its touch poison lands and stacks, and how holders resist ordinary
 * poison. It also covers how Weakness Identification analyses the target ahead and how Death World
 * charges, releases or is cancelled. Helpers build a slotted holder, spawn witches straight ahead
 * along +Z and filter Death World packets out of NetworkManager.SENT. Each test calls
 * TestHost.reset(); tests that change the stack chance or lay a stone floor restore them in
 * finally blocks.
 */
package com.galroro.samael;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.config.SamaelConfig;
import com.galroro.effect.SamaelPoisonEffect;
import com.galroro.network.SamaelAnalysisPayload;
import com.galroro.network.SamaelDeathWorldPayload;
import com.galroro.registry.GalroRoMobEffects;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** SAM-1..4: Samael from Poison and Merciless, its touch poison and immunity, Weakness Identification and Death World. */
class SamaelTest {
    private static double magicule(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity).getMagicule();
    }

    /** A Samael holder with the skill in its active preset's first slot. */
    private static ServerPlayer holder(double magicules) {
        // The magicule amount is the budget for presses. With 5,000, analysis spends 2,000; 1,000
        // is too little for it; 20,000 covers Death World's 10,000.
        ServerPlayer player = TestHost.player(magicules);
        TestHost.grant(player, GalroRoSkills.SAMAEL.get(), false);
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, 0, GalroRoSkills.SAMAEL.get(), 0);
        return player;
    }

    private static ManasSkillInstance samael(LivingEntity entity) {
        // Throws rather than returning null, since every caller has already granted Samael.
        return SkillAPI.getSkillsFrom(entity).getSkill(GalroRoSkills.SAMAEL.get()).orElseThrow();
    }

    /** A witch with the given health, straight ahead of a player at the origin who looks along +Z. */
    private static Witch witch(double z, double health) {
        // Max health is raised first so that setHealth is not clamped to the witch's default
        // maximum when asked for 100 or 1000.
        Witch witch = TestHost.spawn(EntityType.WITCH, 0, 0, z);
        witch.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        witch.setHealth((float) health);
        return witch;
    }

    private static List<SamaelDeathWorldPayload> worldPackets() {
        // Keeps only Death World packets, in send order, so tests can compare the first and last
        // phase and token.
        return NetworkManager.SENT.stream().filter(p -> p instanceof SamaelDeathWorldPayload)
                .map(p -> (SamaelDeathWorldPayload) p).toList();
    }

    @Test
    void sam1MasteredPoisonAndMercilessBuySamaelFor700kMagicules() {
        TestHost.reset();
        // 800,000 minus the 700,000 cost leaves 100,000, and both source skills are kept.
        ServerPlayer player = TestHost.player(800_000);
        TestHost.grant(player, CommonSkills.POISON.get(), true);
        TestHost.grant(player, UniqueSkills.MERCILESS.get(), true);
        TestHost.tick(20);
        assertTrue(TestHost.has(player, GalroRoSkills.SAMAEL.get()));
        assertTrue(TestHost.has(player, CommonSkills.POISON.get()) && TestHost.has(player, UniqueSkills.MERCILESS.get()));
        assertEquals(100_000, magicule(player), 1e-6);
    }

    @Test
    void sam1RefusedWithoutMasteryOrMagicules() {
        TestHost.reset();
        // 699,999 is one short of the 700,000 cost, and green has Merciless not mastered. After 40
        // ticks neither player fuses, and neither pays anything.
        ServerPlayer poor = TestHost.player(699_999), green = TestHost.player(800_000);
        TestHost.grant(poor, CommonSkills.POISON.get(), true);
        TestHost.grant(poor, UniqueSkills.MERCILESS.get(), true);
        TestHost.grant(green, CommonSkills.POISON.get(), true);
        TestHost.grant(green, UniqueSkills.MERCILESS.get(), false);
        TestHost.tick(40);
        assertFalse(TestHost.has(poor, GalroRoSkills.SAMAEL.get()) || TestHost.has(green, GalroRoSkills.SAMAEL.get()));
        assertEquals(699_999, magicule(poor), 1e-6);
        assertEquals(800_000, magicule(green), 1e-6);
    }

    @Test
    void sam2HoldersHitPoisonsAMobWhoseHitDoesNotPoisonBack() {
        TestHost.reset();
        ServerPlayer player = holder(0);
        Witch witch = witch(2, 100);
        // Being hit by the witch must not poison the witch; only the holder's own attack applies
        // the poison.
        player.hurt(StandInHost.level().damageSources().mobAttack(witch), 1);
        assertFalse(witch.hasEffect(GalroRoMobEffects.SAMAEL_POISON));
        player.attack(witch);
        MobEffectInstance poison = witch.getEffect(GalroRoMobEffects.SAMAEL_POISON);
        // One hit gives amplifier 0 and 600 ticks, and the attack's 1 damage drops health from 100
        // to 99.
        assertEquals(0, poison.getAmplifier());
        assertEquals(600, poison.getDuration());
        assertEquals(99, witch.getHealth());
        // Fatal poison of 20 every 20 ticks, from the first tick; that one lands within the hit's
        // invulnerability frames, so only its excess over the hit's 1 counts.
        TestHost.tick(40);
        // 99 minus 19 from the first poison tick, minus 20 from the second, leaves 60.
        assertEquals(99 - 19 - 20, witch.getHealth());
    }

    @Test
    void sam2HolderShrugsOffAPoisonedMobsPoison() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        // Poison is applied before the grant, so granting Samael is what has to clear it.
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        TestHost.grant(player, GalroRoSkills.SAMAEL.get(), false);
        assertFalse(player.hasEffect(MobEffects.POISON));
        Witch witch = witch(2, 26);
        // hurt returns false for Tensura poison damage from the witch and addEffect refuses Fatal
        // Poison, so health stays at its maximum.
        assertFalse(player.hurt(StandInHost.level().damageSources().source(TensuraDamageTypes.POISON, witch), 5));
        assertFalse(player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON), 200), witch));
        assertEquals(player.getMaxHealth(), player.getHealth());
    }

    @Test
    void sam2StacksCapAtFiveAndOnlySlottedHitsPoison() {
        TestHost.reset();
        ServerPlayer unslotted = TestHost.player();
        // Granted but never put in a slot, so this player's attack must not poison the witch.
        TestHost.grant(unslotted, GalroRoSkills.SAMAEL.get(), false);
        Witch witch = witch(2, 1000);
        unslotted.attack(witch);
        assertFalse(witch.hasEffect(GalroRoMobEffects.SAMAEL_POISON));
        ServerPlayer player = holder(0);
        // stackChance is a shared config value. It is forced to 1.0 so every hit stacks and reset
        // to its default in finally.
        SamaelConfig.stackChance.set(1.0);
        try {
            for (int hit = 0; hit < 6; hit++) player.attack(witch);
        } finally {
            SamaelConfig.stackChance.set(SamaelConfig.stackChance.getDefault());
        }
        MobEffectInstance poison = witch.getEffect(GalroRoMobEffects.SAMAEL_POISON);
        // Six hits cap at five levels, giving amplifier 4 and a duration of 5 × 600 = 3,000 ticks,
        // so the sixth hit changes nothing.
        assertEquals(4, poison.getAmplifier());
        assertEquals(600 * 5, poison.getDuration());
    }

    @Test
    void sam3WeaknessIdentificationMakesThePoisonAdaptToTheTarget() throws Exception {
        TestHost.reset();
        ServerPlayer player = holder(5_000);
        Witch witch = witch(3, 1000);
        // SENT is cleared so the later contains check sees only packets from this press.
        NetworkManager.SENT.clear();
        SkillAPI.getSkillsFrom(player).handleSkillPress(samael(player), 0, 0);
        // Analysis completes on exactly the 60th tick of holding: after 59 the witch is not yet
        // analysed, and one more tick marks it.
        TestHost.tick(59);
        assertFalse(SamaelPoisonEffect.isAnalyzed(witch, player.getUUID()));
        TestHost.tick(1);
        assertTrue(SamaelPoisonEffect.isAnalyzed(witch, player.getUUID()));
        // 5,000 minus the 2,000 analysis cost leaves 3,000.
        assertEquals(3_000, magicule(player), 1e-6);
        // The payload carries the witch's id, UUID and 600, and is found in SENT by equality.
        assertTrue(NetworkManager.SENT.contains(new SamaelAnalysisPayload(witch.getId(), witch.getUUID(), 600)));
        player.attack(witch);
        // The analysed target takes twice the poison (40) as galroro:samael_adaptation damage.
        TestHost.tick(40);
        // 1000 minus 1 for the hit is 999, minus 39 for the first adapted tick and 40 for the
        // second, which leaves 920.
        assertEquals(999 - 39 - 40, witch.getHealth());
        // The shipped damage type data names the death message of the type the poison used.
        String msgId = BuiltInRegistries.DAMAGE_TYPE.get(ResourceLocation.fromNamespaceAndPath("galroro", "samael_adaptation")).msgId();
        // The damage type JSON is read as a classpath resource; its message_id must equal the
        // registered msgId, and a death.attack translation must exist for it.
        String data = new String(SamaelTest.class.getResourceAsStream("/data/galroro/damage_type/samael_adaptation.json").readAllBytes());
        assertTrue(data.contains("\"message_id\": \"" + msgId + "\"") && Language.getInstance().has("death.attack." + msgId));
    }

    @Test
    void sam3LookingAwayOrLackingMagiculesFailsAndAnalysisPiercesAnotherHolder() {
        TestHost.reset();
        ServerPlayer player = holder(5_000);
        witch(3, 26);
        SkillAPI.getSkillsFrom(player).handleSkillPress(samael(player), 0, 0);
        TestHost.tick(30);
        // After 30 ticks the player turns to yaw 180, away from the witch at +Z. The analysis
        // aborts: no magicules are spent and nothing stays held.
        player.setYRot(180);
        TestHost.tick(40);
        assertEquals(5_000, magicule(player), 1e-6);
        assertTrue(SkillAPI.getSkillsFrom(player).getHeldSkills().isEmpty());

        // Another holder ahead: refuses the poison until analysed, which a holder short of MP can't do.
        ServerPlayer poor = holder(1_000), other = TestHost.player();
        TestHost.grant(other, GalroRoSkills.SAMAEL.get(), false);
        // The player still faces yaw 180, so other at z = -2 is straight ahead. poor stands at x =
        // 3 and turns to yaw 90, which faces -X toward other.
        other.teleportTo(0, 0, -2);
        poor.teleportTo(3, 0, -2);
        poor.setYRot(90);
        // Before any analysis, the other holder refuses the touch poison.
        player.attack(other);
        assertFalse(other.hasEffect(GalroRoMobEffects.SAMAEL_POISON));
        // Both analyses run during the same 60 ticks. poor's 1,000 is short of the 2,000 cost, so
        // it pays nothing and gets lack_magicule, while the player's analysis succeeds.
        SkillAPI.getSkillsFrom(poor).handleSkillPress(samael(poor), 0, 0);
        SkillAPI.getSkillsFrom(player).handleSkillPress(samael(player), 0, 0);
        TestHost.tick(60);
        assertEquals(1_000, magicule(poor), 1e-6);
        assertTrue(poor.messages.stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t
                && t.getKey().equals("tensura.skill.lack_magicule")));
        assertFalse(SamaelPoisonEffect.isAnalyzed(other, poor.getUUID()));
        assertTrue(SamaelPoisonEffect.isAnalyzed(other, player.getUUID()));
        player.attack(other);
        assertTrue(other.hasEffect(GalroRoMobEffects.SAMAEL_POISON));
        // Adaptation damage is no poison damage, so the other holder's immunity lets it through.
        TestHost.tick(1);
        assertFalse(other.isAlive());
    }

    @Test
    void sam4DeathWorldReleasedAfterTheFullChargeFloodsAndKillsWhatStandsInIt() {
        TestHost.reset();
        // A 17 by 17 stone floor is laid before the holder and witch are placed, and it is set
        // back to air in finally.
        floor(Blocks.STONE.defaultBlockState());
        try {
            ServerPlayer player = holder(20_000);
            player.teleportTo(X, 0, 0);
            Witch witch = TestHost.spawn(EntityType.WITCH, X + 3, 0, 0);
            NetworkManager.SENT.clear();
            // Mode 1 charges Death World. Magicules stay at 20,000 through tick 99, and the 10,000
            // cost is taken on tick 100 when the charge is full.
            SkillAPI.getSkillsFrom(player).handleSkillPress(samael(player), 0, 1);
            TestHost.tick(99);
            assertEquals(20_000, magicule(player), 1e-6);
            TestHost.tick(1);
            assertEquals(10_000, magicule(player), 1e-6);
            // The release sets a cooldown of 60 on mode 1, which is why the press at the end
            // returns false.
            assertEquals(60, samael(player).getCoolDown(1));
            assertTrue(worldPackets().stream().anyMatch(p -> p.phase() == SamaelDeathWorldPayload.RELEASED));
            assertTrue(witch.isAlive());
            // The flood spreads from the release point; 1000 damage a touch, never to the owner.
            TestHost.tick(40);
            assertFalse(witch.isAlive());
            // The owner stays at full health while the flood kills the witch 3 blocks away.
            assertEquals(player.getMaxHealth(), player.getHealth());
            assertFalse(SkillAPI.getSkillsFrom(player).handleSkillPress(samael(player), 0, 1));
        } finally {
            floor(Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void sam4DeathWorldReleasedEarlyIsCancelledForFree() {
        TestHost.reset();
        floor(Blocks.STONE.defaultBlockState());
        try {
            ServerPlayer player = holder(20_000);
            player.teleportTo(X, 0, 0);
            Witch witch = TestHost.spawn(EntityType.WITCH, X + 3, 0, 0);
            NetworkManager.SENT.clear();
            SkillAPI.getSkillsFrom(player).handleSkillPress(samael(player), 0, 1);
            TestHost.tick(50);
            // Releasing at tick 50, before the 100-tick charge completes, cancels Death World: no
            // magicules are spent, no cooldown is set and no RELEASED packet is sent.
            SkillAPI.getSkillsFrom(player).handleSkillRelease(samael(player), 0, 1, false);
            TestHost.tick(100);
            assertTrue(witch.isAlive());
            assertEquals(20_000, magicule(player), 1e-6);
            assertEquals(0, samael(player).getCoolDown(1));
            // The charge visual sent to nearby players is withdrawn under the same token.
            List<SamaelDeathWorldPayload> sent = worldPackets();
            // The last Death World packet is CANCEL and carries the same token as the first, tying
            // the withdrawal to the charge it ends.
            assertEquals(SamaelDeathWorldPayload.CANCEL, sent.getLast().phase());
            assertEquals(sent.getFirst().token(), sent.getLast().token());
            assertTrue(sent.stream().noneMatch(p -> p.phase() == SamaelDeathWorldPayload.RELEASED));
        } finally {
            floor(Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * The column the Death World tests centre on; both teleport the holder to x = X.
     */
    private static final int X = 5_000;

    /**
     * Covers x from X - 8 to X + 8 and z from -8 to 8, which is 289 blocks at y = -1, just under
     * where the holder and witch stand.
     */
    private static void floor(BlockState state) {
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++) StandInHost.level().setBlock(new BlockPos(X + x, -1, z), state, 3);
    }
}
