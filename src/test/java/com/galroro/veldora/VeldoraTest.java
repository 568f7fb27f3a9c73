/*
 * Tests Veldora's acquisition, its four pressed modes and its passives on a server built by
 * TestHost. Modes are numbered 0 to 3 and usually driven by use(), which presses, ticks and
 * releases. A witch with 1000 health at z = 6 shows what is in reach, and one at z = 40 shows what
 * is not. Acquisition is reached by killing an ender dragon or by awarding the dragon advancement,
 * with wind mastery, enough magicule and a free unique slot. The passive test reads attribute base
 * values, elemental damage taken and the level's unique-skill owner.
 */
package com.galroro.veldora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.veldora.VeldoraSkill;
import com.galroro.client.VeldoraSlashAnimation;
import com.galroro.entity.VeldoraBlackMistProjectile;
import com.galroro.event.VeldoraAcquisitionHandler;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** Veldora: acquisition, the four key modes (near mob at 6 blocks, far mob at 40) and the passives. */
class VeldoraTest {
    /**
     * Mode indices, passed both to press and release and to getCoolDown.
     */
    private static final int BREATH = 0, LIGHTNING = 1, DOMAIN = 2, SLASH = 3;

    private static Witch mob(double z) {
        Witch witch = TestHost.spawn(EntityType.WITCH, 0, 0, z);
        // Raising maximum health to 1000 keeps each witch alive, so damage can be read as exact
        // differences from 1000.
        witch.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        witch.setHealth(1000);
        return witch;
    }

    private static ManasSkillInstance veldora(ServerPlayer player) {
        return TestHost.grant(player, GalroRoSkills.VELDORA.get(), false);
    }

    private static double magicule(ServerPlayer player) {
        return TensuraStorages.getExistenceFrom(player).getMagicule();
    }

    /** Presses the mode, holds it for the ticks, releases it. */
    private static void use(ServerPlayer player, ManasSkillInstance instance, int mode, int ticks) {
        // Release passes false as its last argument in every use of this helper.
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, mode);
        TestHost.tick(ticks);
        SkillAPI.getSkillsFrom(player).handleSkillRelease(instance, 0, mode, false);
    }

    private static boolean told(ServerPlayer player, String key) {
        return player.messages.stream().anyMatch(message -> message.getContents() instanceof TranslatableContents text && text.getKey().equals(key));
    }

    private static void killDragon(ServerPlayer player) {
        // The dragon spawns 60 blocks out, far beyond both witches, and 1e9 damage credited to the
        // player kills it outright.
        TestHost.spawn(EntityType.ENDER_DRAGON, 0, 0, 60).hurt(player.damageSources().playerAttack(player), 1.0E9F);
    }

    private static ServerPlayer windMaster(double magicules) {
        ServerPlayer player = TestHost.player(magicules);
        TestHost.grant(player, ExtraSkills.WIND_MANIPULATION.get(), true);
        return player;
    }

    @Test
    void vel1DragonSlayerWithMasteredWindSkillObtainsVeldora() {
        TestHost.reset();
        // Holds Wind Manipulation without mastery, so killing the dragon is not enough.
        ServerPlayer other = TestHost.player(500_000);
        TestHost.grant(other, ExtraSkills.WIND_MANIPULATION.get(), false);
        killDragon(other);
        TestHost.tick(20);
        assertFalse(TestHost.has(other, GalroRoSkills.VELDORA.get()));
        ServerPlayer hero = windMaster(500_000);
        killDragon(hero);
        // The mastered hero gets Veldora from the kill itself, with no tick between, at mastery 0.
        assertEquals(0.0, SkillAPI.getSkillsFrom(hero).getSkill(GalroRoSkills.VELDORA.get()).orElseThrow().getMastery());
    }

    @Test
    void acquisitionNeedsEnergyNoReclaimAndAFreeTrulyUniqueSlot() {
        TestHost.reset();
        // 399,999 sits one below the 400,000 the test treats as the minimum.
        ServerPlayer poor = windMaster(399_999), reclaimed = windMaster(500_000), late = windMaster(500_000);
        var killed = StandInHost.server().getAdvancements().get(ResourceLocation.withDefaultNamespace("end/kill_dragon"));
        // Awarding the kill criterion gives the advancement without any dragon dying, which tests
        // the periodic advancement path.
        for (ServerPlayer player : List.of(poor, reclaimed)) player.getAdvancements().award(killed, "killed_dragon");
        VeldoraAcquisitionHandler.markInactivityReclaimed(reclaimed);
        TestHost.tick(20);
        assertFalse(TestHost.has(poor, GalroRoSkills.VELDORA.get()));
        assertFalse(TestHost.has(reclaimed, GalroRoSkills.VELDORA.get()));
        // A new dragon kill lifts the reclaim at once; the advancement alone then qualifies, but Veldora is taken.
        killDragon(reclaimed);
        assertTrue(TestHost.has(reclaimed, GalroRoSkills.VELDORA.get()));
        late.getAdvancements().award(killed, "killed_dragon");
        TestHost.tick(20);
        // Reclaimed now owns Veldora, so late qualifies by advancement and is still refused.
        assertFalse(TestHost.has(late, GalroRoSkills.VELDORA.get()));
    }

    @Test
    void vel2StormBreathHitsWithinItsRangeAndCoolsDownOnRelease() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(500_000);
        ManasSkillInstance instance = veldora(player);
        Witch near = mob(6), far = mob(40);
        // Held 40 ticks (two seconds) at 350 magicule per second: 700 in total.
        use(player, instance, BREATH, 40);
        assertTrue(near.getHealth() < 1000);
        assertEquals(1000, far.getHealth());
        assertEquals(500_000 - 2 * 350, magicule(player));
        // The cooldown starts on release and reads 3 straight after.
        assertEquals(3, instance.getCoolDown(BREATH));
    }

    @Test
    void vel3BlackLightningStrikesTheTargetOnceUntilItsCooldownEnds() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(500_000);
        ManasSkillInstance instance = veldora(player);
        Witch near = mob(6), far = mob(40);
        use(player, instance, LIGHTNING, 5);
        // 1000 - 80 - 20 = 900: one strike deals two parts totalling 100.
        assertEquals(1000 - 80 - 20, near.getHealth());
        assertEquals(1000, far.getHealth());
        assertEquals(6, instance.getCoolDown(LIGHTNING));
        // Pressed again inside the 6 cooldown: no second strike, and only the first strike's 2000
        // is charged.
        use(player, instance, LIGHTNING, 5);
        assertEquals(900, near.getHealth());
        assertEquals(500_000 - 2000, magicule(player));
    }

    @Test
    void vel4StormDomainStrikesAndSlowsEnemiesInItsRadiusUnderAThunderstorm() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = veldora(player);
        Witch near = mob(6), far = mob(40);
        use(player, instance, DOMAIN, 1);
        // The activation costs the larger of 10000 and 3% of the maximum.
        assertEquals(1_000_000 - 30_000, magicule(player));
        // Five ticks later the domain has struck and slowed the near witch only, under thunder.
        TestHost.tick(5);
        assertTrue(near.getHealth() < 1000);
        assertTrue(near.hasEffect(TensuraMobEffects.MOVEMENT_INTERFERENCE));
        assertEquals(1000, far.getHealth());
        assertFalse(far.hasEffect(TensuraMobEffects.MOVEMENT_INTERFERENCE));
        assertTrue(StandInHost.level().isThundering());
        assertEquals(120, instance.getCoolDown(DOMAIN));
    }

    @Test
    void domainUpkeepDrainsEverySecondAndEndsTheDomainAndStormWhenUnpaid() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = veldora(player);
        // Held 20 ticks: the 30,000 activation plus one second's upkeep of 3,000.
        use(player, instance, DOMAIN, 20);
        assertEquals(1_000_000 - 30_000 - 3_000, magicule(player));
        // 1,000 is below the 3,000 upkeep, so the next payment fails. The domain and storm end,
        // the end-time tag is removed, and magicule is left untouched.
        TensuraStorages.getExistenceFrom(player).setMagicule(1_000);
        TestHost.tick(20);
        assertFalse(StandInHost.level().isThundering());
        assertFalse(instance.getTag().contains("VeldoraDomainEndTime"));
        assertEquals(1_000, magicule(player));
    }

    @Test
    void vel5StormSlashWithASwordSendsAMistThatHitsWithinItsReach() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(500_000);
        ManasSkillInstance instance = veldora(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        Witch near = mob(6), far = mob(40);
        // Pressed rather than used, so the hold can be inspected before the release.
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, SLASH);
        TestHost.tick(5);
        // The slash pose (what the PlayerModel mixin calls) runs from the press; no strike yet.
        assertTrue(VeldoraSlashAnimation.isActive(player));
        assertEquals(1000, near.getHealth());
        // At 40 ticks in total, exactly one mist projectile is within five blocks of the player.
        TestHost.tick(35);
        assertEquals(1, StandInHost.level().getEntitiesOfClass(VeldoraBlackMistProjectile.class, player.getBoundingBox().inflate(5)).size());
        SkillAPI.getSkillsFrom(player).handleSkillRelease(instance, 0, SLASH, false);
        assertTrue(near.getHealth() < 1000);
        assertEquals(1000, far.getHealth());
        assertFalse(VeldoraSlashAnimation.isActive(player));
        assertEquals(4, instance.getCoolDown(SLASH));
        // Two seconds held at 2300 per second.
        assertEquals(500_000 - 2 * 2300, magicule(player));
    }

    @Test
    void slashNeedsASwordLocksTheAimAndBreaksUnderHeavyDamage() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(500_000);
        ManasSkillInstance instance = veldora(player);
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, SLASH);
        // No sword in hand: the press only sends a message and no slash pose starts.
        assertTrue(told(player, "galroro.skill.veldora.slash.requires_sword"));
        assertFalse(VeldoraSkill.isSlashAnimationActive(instance));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        // Places Veldora in slot 0 of the active preset on mode SLASH before pressing.
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(TensuraStorages.getAbilityFrom(player).getActivePreset(), 0, GalroRoSkills.VELDORA.get(), SLASH);
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, SLASH);
        TestHost.tick(2);
        // Turning the view to 90 degrees, one tick later it has been pulled back within 35
        // degrees.
        player.setYRot(90);
        TestHost.tick(1);
        assertTrue(Math.abs(player.getYRot()) <= 35.01, "view held within the 35 degree cone");
        // The guard takes 30%; 0.7 is below the 10%-of-max-health interrupt, 7.7 in total is not.
        player.hurt(player.damageSources().generic(), 1);
        // Health 20 minus the 0.7 that gets through the guard gives 19.3.
        assertEquals(19.3F, player.getHealth(), 1.0E-4);
        assertTrue(VeldoraSkill.isSlashAnimationActive(instance));
        // Clearing invulnerableTime lets the second hit land at once instead of being absorbed.
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().generic(), 10);
        assertFalse(VeldoraSkill.isSlashAnimationActive(instance));
        // A broken slash still leaves the usual 4 cooldown.
        assertEquals(4, instance.getCoolDown(SLASH));
    }

    @Test
    void everyModeIsRefusedWithTooLittleMagicule() {
        TestHost.reset();
        // 100 magicule is less than any mode's cost seen in the earlier tests.
        ServerPlayer player = TestHost.player(100);
        ManasSkillInstance instance = veldora(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        Witch near = mob(6);
        for (int mode = BREATH; mode <= SLASH; mode++) use(player, instance, mode, 40);
        assertEquals(1000, near.getHealth());
        assertEquals(100, magicule(player));
        assertTrue(told(player, "tensura.skill.lack_magicule"));
        assertFalse(StandInHost.level().isThundering());
        // The refused presses leave modes 0 to 2 without cooldown.
        for (int mode = BREATH; mode <= DOMAIN; mode++) assertEquals(0, instance.getCoolDown(mode));
    }

    @Test
    void vel6PassivesBoostWindAndLightningAndResistOnlyWhileSlotted() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(500_000);
        ManasSkillInstance instance = veldora(player);
        var wind = player.getAttribute(TensuraAttributes.WIND_BOOST);
        // Holding Veldora sets the wind boost base to 1.5 and the lightning boost to 1.6.
        assertEquals(1.5, wind.getBaseValue(), 1.0E-9);
        assertEquals(1.6, player.getAttribute(TensuraAttributes.LIGHTNING_BOOST).getBaseValue(), 1.0E-9);
        ResourceLocation id = GalroRoSkills.VELDORA.getId();
        assertEquals(player.getUUID(), TensuraStorages.getUniqueStorageFrom(StandInHost.level()).getOwner(id));
        // Toggling on and off again leaves the wind boost at 1.5.
        SkillAPI.getSkillsFrom(player).handleSkillToggle(instance);
        SkillAPI.getSkillsFrom(player).handleSkillToggle(instance);
        assertEquals(1.5, wind.getBaseValue(), 1.0E-9);

        // Not yet slotted: the full 10 wind damage lands, taking health from 20 to 10.
        player.hurt(player.damageSources().source(TensuraDamageTypes.WIND_ELEMENTAL), 10);
        assertEquals(10, player.getHealth());
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(TensuraStorages.getAbilityFrom(player).getActivePreset(), 0, GalroRoSkills.VELDORA.get(), 0);
        player.invulnerableTime = 0;
        // Slotted: 5 lightning damage costs only 1 health, 10 to 9.
        player.hurt(player.damageSources().source(TensuraDamageTypes.LIGHTNING_ELEMENTAL), 5);
        assertEquals(9, player.getHealth(), 1.0E-4);

        SkillAPI.getSkillsFrom(player).forgetSkill(GalroRoSkills.VELDORA.get());
        // Forgetting the skill restores the wind boost to 1.0 and clears the level's owner record.
        assertEquals(1.0, wind.getBaseValue(), 1.0E-9);
        assertNull(TensuraStorages.getUniqueStorageFrom(StandInHost.level()).getOwner(id));
    }
}
