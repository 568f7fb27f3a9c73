/*
 * Exercises the Velgrynd skill on a test server: evolution from four prerequisites, the four key
 * modes pressed by index, and the toggled passives. Each test calls TestHost.reset, builds a
 * player with a set magicule pool, grants the skill and drives it through SkillAPI press, release
 * and toggle calls. It then advances time with TestHost.tick before reading cooldowns, magicule,
 * positions and health. The helpers spawn high-health witches as targets, list clones inside a
 * fixed box around the origin, and search a player's received chat by translation key. The one
 * test that changes the shared VelgryndConfig restores it in a finally block.
 */
package com.galroro.velgrynd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.velgrynd.VelgryndSkill;
import com.galroro.client.VelgryndGlintRenderState;
import com.galroro.config.VelgryndConfig;
import com.galroro.registry.GalroRoDataComponents;
import com.galroro.registry.GalroRoMobEffects;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** Velgrynd: evolution, the four key modes and the toggled passives. */
class VelgryndTest {
    /**
     * Mode indices passed as the third argument of handleSkillPress and handleSkillRelease, and
     * used to read each mode's cooldown from the instance.
     */
    private static final int LIBERATION = 0, EXCITATION = 1, JUMP = 2, ACCELERATION = 3;

    /**
     * Spawns a witch at x 0, y 0 and the given z with 1000 health, so damage assertions read as
     * 1000 minus the damage and no hit here kills it.
     */
    private static Witch mob(double z) {
        Witch witch = TestHost.spawn(EntityType.WITCH, 0, 0, z);
        witch.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        // Set after the attribute because setHealth clamps to the current maximum health.
        witch.setHealth(1000);
        return witch;
    }

    /**
     * Current magicule of the player's existence storage, not the maximum held in the MAX_MAGICULE
     * attribute.
     */
    private static double magicule(ServerPlayer player) {
        return TensuraStorages.getExistenceFrom(player).getMagicule();
    }

    /**
     * A tap of one mode: release follows press with no ticks between, so a hold-to-charge never
     * completes through this helper, which is why the acceleration tests call press and release
     * separately.
     */
    private static void press(ServerPlayer player, ManasSkillInstance instance, int mode) {
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, mode);
        SkillAPI.getSkillsFrom(player).handleSkillRelease(instance, 0, mode, false);
    }

    /**
     * All clones within a 200-block cube centred on the origin; every player and avatar in these
     * tests stays near the origin, so the box sees them all.
     */
    private static List<CloneEntity> avatars() {
        return StandInHost.level().getEntitiesOfClass(CloneEntity.class, new net.minecraft.world.phys.AABB(-100, -100, -100, 100, 100, 100));
    }

    /**
     * True if any message the player received has translatable contents with exactly this key; the
     * message's arguments are not checked.
     */
    private static boolean told(ServerPlayer player, String key) {
        return player.messages.stream().anyMatch(message -> message.getContents() instanceof TranslatableContents text && text.getKey().equals(key));
    }

    /** A player with the four evolution prerequisites, the flame breath mastered or not. */
    private static ServerPlayer candidate(double maxMagicule, boolean breathMastered) {
        // The three prerequisites other than flame breath are always granted mastered, so only the
        // breath's mastery and the magicule pool vary between candidates.
        ServerPlayer player = TestHost.player(maxMagicule);
        for (ManasSkill skill : List.of(ExtraSkills.FLAME_DOMINATION.get(), ExtraSkills.THOUGHT_ACCELERATION.get(), ExtraSkills.SPATIAL_MANIPULATION.get()))
            TestHost.grant(player, skill, true);
        TestHost.grant(player, ExtraSkills.FLAME_BREATH.get(), breathMastered);
        return player;
    }

    @Test
    void vlg1MasteredFlameSkillsEvolveIntoVelgryndConsumingFlameBreathAndCapacity() {
        TestHost.reset();
        ServerPlayer player = candidate(3_500_000, true);
        // Evolution is asserted only after ticking, so it happens during server ticks rather than
        // at grant time.
        TestHost.tick(20);
        assertTrue(TestHost.has(player, GalroRoSkills.VELGRYND.get()));
        assertFalse(TestHost.has(player, ExtraSkills.FLAME_BREATH.get()));
        assertTrue(TestHost.has(player, ExtraSkills.FLAME_MANIPULATION.get()));
        // The cap drops from 3,500,000 to 500,000, so the evolution spends 3,000,000 maximum
        // magicule; the next test shows 2,999,999 is too little.
        assertEquals(500_000, player.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue());
        assertEquals(500_000, magicule(player));
    }

    @Test
    void evolutionNeedsMasteryAndCapacityAndForgettingRevokesOnlyGrantedSkills() {
        TestHost.reset();
        // One candidate is a single magicule short of the 3,000,000 cost, the other has enough but
        // an unmastered flame breath.
        ServerPlayer poor = candidate(2_999_999, true), unmastered = candidate(3_500_000, false);
        TestHost.tick(20);
        for (ServerPlayer player : List.of(poor, unmastered)) {
            assertFalse(TestHost.has(player, GalroRoSkills.VELGRYND.get()));
            // A failed evolution leaves flame breath in place, so it is consumed only on success.
            assertTrue(TestHost.has(player, ExtraSkills.FLAME_BREATH.get()));
        }
        ServerPlayer player = candidate(3_500_000, true);
        TestHost.tick(20);
        SkillAPI.getSkillsFrom(player).forgetSkill(GalroRoSkills.VELGRYND.get());
        // Flame manipulation came with the evolution and is revoked, while flame domination was
        // held before and stays.
        assertFalse(TestHost.has(player, ExtraSkills.FLAME_MANIPULATION.get()));
        assertTrue(TestHost.has(player, ExtraSkills.FLAME_DOMINATION.get()));
    }

    @Test
    void vlg2LiberationSpawnsAnAvatarSwapsBodiesWithItAndFusionRecallsIt() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.VELGRYND.get(), false);
        // The first press spawns one avatar and splits off 50,000: the caster drops from 1,000,000
        // to 950,000, the avatar also holds 950,000, and a 60-tick cooldown starts.
        press(player, instance, LIBERATION);
        CloneEntity avatar = avatars().getFirst();
        assertEquals(1, avatars().size());
        assertEquals(950_000, magicule(player));
        assertEquals(950_000, TensuraStorages.getExistenceFrom(avatar).getMagicule());
        assertEquals(60, instance.getCoolDown(LIBERATION));

        // Looking at the avatar swaps bodies, cooldown or not: a new avatar stands where the caster was.
        Vec3 avatarPos = avatar.position();
        // At yaw 0 the player looks toward positive z, where the avatar stands; stepping back to z
        // -5 keeps it in sight and gives the new avatar a distinct spot.
        player.setPos(0, 0, -5);
        press(player, instance, LIBERATION);
        assertEquals(avatarPos, player.position());
        assertTrue(avatar.isRemoved());
        // The replacement avatar stands where the caster stood before the swap.
        assertEquals(new Vec3(0, 0, -5), avatars().getFirst().position());

        // A sneaking press followed by a normal press is the fusion sequence; afterwards no avatar
        // remains.
        player.setShiftKeyDown(true);
        press(player, instance, LIBERATION);
        player.setShiftKeyDown(false);
        press(player, instance, LIBERATION);
        assertTrue(avatars().isEmpty());
    }

    @Test
    void liberationWaitsForItsCooldownKeepsTheAvatarCapAndForgetsDeadAvatars() {
        TestHost.reset();
        // Saved so the finally block can restore the shared config for later tests.
        int maxAvatars = VelgryndConfig.settings().maxAvatars;
        // With a cap of one, a new avatar has to replace the first rather than add to it.
        VelgryndConfig.settings().maxAvatars = 1;
        try {
            ServerPlayer player = TestHost.player(1_000_000);
            ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.VELGRYND.get(), false);
            press(player, instance, LIBERATION);
            CloneEntity first = avatars().getFirst();
            // Turning to yaw 180 looks away from the first avatar, so the press tries to spawn
            // instead of swap, and during the 60-tick cooldown it does nothing.
            player.setYRot(180);
            press(player, instance, LIBERATION);
            assertEquals(1, avatars().size());
            // 1200 ticks runs far past the 60-tick cooldown.
            TestHost.tick(1200);
            press(player, instance, LIBERATION);
            // After the cooldown a new avatar spawns and the cap of one removes the first, leaving
            // one.
            assertTrue(first.isRemoved());
            assertEquals(1, avatars().size());
            // Killing the last avatar clears the avatar list from the instance tag.
            avatars().getFirst().hurt(player.damageSources().genericKill(), 1.0E6F);
            assertFalse(instance.getTag().contains("VelgryndAvatars"));
        } finally {
            VelgryndConfig.settings().maxAvatars = maxAvatars;
        }
    }

    @Test
    void vlg3ExcitationSpeedsCasterAndAvatarsAndBoostsTheirHeatDamage() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.VELGRYND.get(), false);
        player.setYRot(180);
        press(player, instance, LIBERATION);
        CloneEntity avatar = avatars().getFirst();
        player.setYRot(0);
        // Excitation reaches both the caster and the avatar already spawned.
        press(player, instance, EXCITATION);
        assertTrue(avatar.hasEffect(GalroRoMobEffects.VELGRYND_EXCITATION));
        // 0.15 against the player base movement speed of 0.1 is a 50 percent rise.
        assertEquals(0.15, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1.0E-9);
        assertEquals(300, instance.getCoolDown(EXCITATION));
        Witch witch = mob(3);
        witch.hurt(player.damageSources().source(TensuraDamageTypes.FIRE_ELEMENTAL, player), 10);
        // A 10-point fire elemental hit from the excited caster takes 15 health, so heat damage is
        // multiplied by 1.5.
        assertEquals(985, witch.getHealth());
        // The avatar's buff follows the caster's.
        player.removeEffect(GalroRoMobEffects.VELGRYND_EXCITATION);
        // A single tick is enough for the avatar to drop the effect once the caster no longer has
        // it.
        TestHost.tick(1);
        assertFalse(avatar.hasEffect(GalroRoMobEffects.VELGRYND_EXCITATION));
    }

    @Test
    void vlg4DimensionJumpWarpsBeforeTheLookedAtBlock() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.VELGRYND.get(), false);
        // Stone one block up at z 20, straight ahead of the player at the origin.
        StandInHost.level().setBlock(new BlockPos(0, 1, 20), Blocks.STONE.defaultBlockState(), 3);
        press(player, instance, JUMP);
        // The jump lands on the centre of the block space in front of the stone, x 0.5 and z 19.5,
        // at y 1.
        assertEquals(new Vec3(0.5, 1, 19.5), player.position());
        assertEquals(30, instance.getCoolDown(JUMP));
        // This 19.5-block jump cost 4,000 of the 1,000,000 magicule.
        assertEquals(996_000, magicule(player));
    }

    @Test
    void dimensionJumpIsBlockedByASpatialBlockadeAndSneakSelectsAnAvatarToArriveAt() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.VELGRYND.get(), false);
        press(player, instance, LIBERATION);
        Vec3 avatarPos = avatars().getFirst().position();
        player.setYRot(180);
        // Movement interference counts as a spatial blockade: the jump sends the blockade key and
        // leaves the player at the origin.
        player.addEffect(new MobEffectInstance(TensuraMobEffects.MOVEMENT_INTERFERENCE, 100));
        press(player, instance, JUMP);
        assertTrue(told(player, "tensura.skill.spatial_blockade"));
        assertEquals(Vec3.ZERO, player.position());
        player.removeEffect(TensuraMobEffects.MOVEMENT_INTERFERENCE);
        // A sneaking press picks an avatar as the destination and the next plain press lands on
        // it, although the player is facing away at yaw 180.
        player.setShiftKeyDown(true);
        press(player, instance, JUMP);
        player.setShiftKeyDown(false);
        press(player, instance, JUMP);
        assertEquals(avatarPos, player.position());
    }

    @Test
    void vlg5ChargedSwordDealsTheAccelerationStrikeOnItsNextHit() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.VELGRYND.get(), false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        Witch witch = mob(2);
        // Press without release starts the charge; holding for 101 ticks completes it.
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, ACCELERATION);
        TestHost.tick(101);
        ItemStack sword = player.getMainHandItem();
        // The charge is stored on the stack and tied to the player who charged it.
        assertTrue(VelgryndSkill.isChargedBy(sword, player));
        // What the ItemStack#hasFoil mixin asks.
        assertTrue(VelgryndGlintRenderState.isCharged(sword));
        // A completed charge starts the 600-tick cooldown and costs 20,000, from 1,000,000 to
        // 980,000.
        assertEquals(600, instance.getCoolDown(ACCELERATION));
        assertEquals(980_000, magicule(player));
        player.attack(witch);
        // The charged hit takes 300, leaving 700.
        assertEquals(700, witch.getHealth());
        // Landing the strike removes the charge component from the sword.
        assertNull(sword.get(GalroRoDataComponents.VELGRYND_CHARGE.get()));
    }

    @Test
    void accelerationNeedsAWeaponAFullChargeAndEnergyAndItsStrikeBreaksBarriers() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.VELGRYND.get(), false);
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, ACCELERATION);
        // With an empty main hand the press only sends the requires-weapon message.
        assertTrue(told(player, "galroro.skill.velgrynd.acceleration.requires_weapon"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, ACCELERATION);
        TestHost.tick(50);
        // This hold is released after 50 ticks, half of the 101 ticks the full charges here are
        // given.
        SkillAPI.getSkillsFrom(player).handleSkillRelease(instance, 0, ACCELERATION, false);
        TestHost.tick(60);
        // 19,999 is one below the 20,000 cost, so a full hold neither charges the sword nor starts
        // the cooldown.
        TensuraStorages.getExistenceFrom(player).setMagicule(19_999);
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, ACCELERATION);
        TestHost.tick(101);
        assertFalse(VelgryndSkill.isChargedBy(player.getMainHandItem(), player));
        assertEquals(0, instance.getCoolDown(ACCELERATION));

        TensuraStorages.getExistenceFrom(player).setMagicule(1_000_000);
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, ACCELERATION);
        TestHost.tick(101);
        // Avatars carry copies of the equipment without the charge.
        player.setYRot(180);
        press(player, instance, LIBERATION);
        assertFalse(avatars().getFirst().getItemBySlot(EquipmentSlot.MAINHAND).has(GalroRoDataComponents.VELGRYND_CHARGE.get()));
        // Only a direct physical hit spends the charge; it strips the barrier effect.
        Witch witch = mob(-2);
        witch.addEffect(new MobEffectInstance(TensuraMobEffects.MAGIC_BARRIER, 200));
        // This magic hit is not a direct physical hit, so the sword keeps its charge.
        witch.hurt(player.damageSources().source(TensuraDamageTypes.MAGIC, player), 1);
        assertTrue(VelgryndSkill.isChargedBy(player.getMainHandItem(), player));
        // Cleared so the melee hit right after the magic hit is not absorbed by the damage
        // cooldown window.
        witch.invulnerableTime = 0;
        player.attack(witch);
        assertFalse(witch.hasEffect(TensuraMobEffects.MAGIC_BARRIER));
        // 1000 minus the 1-point magic hit minus the 300-point strike leaves 699.
        assertEquals(1000 - 1 - 300, witch.getHealth());
    }

    @Test
    void vlg6ToggledPassivesIgnoreStrayFireResistHitsAndIgniteWhatTheyStrike() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.VELGRYND.get(), false);
        Witch witch = mob(2);
        // The first toggle turns the passives on; the second, further down, turns them off.
        SkillAPI.getSkillsFrom(player).handleSkillToggle(instance);
        player.igniteForSeconds(5);
        // With passives on, in-fire damage is refused, so hurt returns false, and the burn set
        // just before is put out.
        assertFalse(player.hurt(player.damageSources().inFire(), 5));
        assertFalse(player.isOnFire());
        // Fire elemental damage from another entity is refused as well.
        assertFalse(player.hurt(player.damageSources().source(TensuraDamageTypes.FIRE_ELEMENTAL, witch), 5));
        player.hurt(player.damageSources().mobAttack(witch), 10);
        // A 10-point mob attack is not a fire hit and still lands, leaving 13 health.
        assertEquals(13, player.getHealth(), 1.0E-4);
        player.attack(witch);
        // The player's melee strike sets the witch on fire.
        assertTrue(witch.isOnFire());

        SkillAPI.getSkillsFrom(player).handleSkillToggle(instance);
        // Cleared so the hurt call after toggling off is not swallowed by the damage cooldown left
        // from the earlier hit.
        player.invulnerableTime = 0;
        assertTrue(player.hurt(player.damageSources().inFire(), 5));
    }
}
