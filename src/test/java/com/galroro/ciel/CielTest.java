/*
 * Tests the awakening of Raphael into Ciel and what Ciel then does. ready() builds a mastered
 * Raphael holder who is a True Demon Lord, with core and refined-item counts recorded in
 * CielState. strike() hurts that player with a witch's melee attack, so the damage counts as
 * combat, and awakened() runs the whole path through to a healed Ciel holder. The tests check each
 * awakening condition and soul binding across learning, respawn and forgetting. They also cover
 * the attribute, cooldown and cost passives, the mode 6 takeover and its input lock, and the Great
 * Sage handler, called by reflection. Game rules are switched only for the length of a block
 * through RaphaelTest.withRule.
 */
package com.galroro.ciel;

import static com.galroro.raphael.RaphaelTest.withRule;
import static org.junit.jupiter.api.Assertions.*;

import com.galroro.TestHost;
import com.galroro.ability.skill.ciel.CielPassiveHandler;
import com.galroro.ability.skill.ciel.CielState;
import com.galroro.mixin.greatsage.GreatSageCielAccessMixin;
import com.galroro.registry.GalroRoSkills;
import com.galroro.world.FoxAblazeGameRules;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** CIEL-1..5 and CIEL-7: the awakening from Raphael, upkeep, passives, Authority Management and the Great Sage add-on. */
class CielTest {
    static ManasSkillInstance skill(ServerPlayer player, boolean ciel) {
        // Returns null instead of throwing, so tests can assert that a skill is absent.
        return SkillAPI.getSkillsFrom(player).getSkill(ciel ? GalroRoSkills.CIEL.get() : GalroRoSkills.RAPHAEL.get()).orElse(null);
    }

    static boolean said(ServerPlayer player, String key) {
        // A message counts only if its contents are translatable with exactly this key; plain text
        // never matches.
        return player.messages.stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }


    /** A mastered Raphael holder who is a True Demon Lord with the given cores integrated and 64 items refined. */
    static ServerPlayer ready(int cores) {
        // The takeover test's expected 990 magicule, after a 1 % drain, is derived from this 1000.
        ServerPlayer player = TestHost.player(1000.0D);
        TestHost.grant(player, GalroRoSkills.RAPHAEL.get(), true);
        TensuraStorages.getExistenceFrom(player).setTrueDemonLord(true);
        CielState.recordIntegratedCharybdisCores(player, cores);
        CielState.recordRefinedItems(player, 64);
        return player;
    }

    static Witch strike(ServerPlayer player, float amount) {
        // The witch stands 2 blocks away on x and is the damage source, so the hit is a mob
        // attack, unlike the generic damage used for the player left alone below.
        Witch witch = TestHost.spawn(EntityType.WITCH, player.getX() + 2, player.getY(), player.getZ());
        player.hurt(witch.damageSources().mobAttack(witch), amount);
        return witch;
    }

    /** Awakened by dropping to 15 % health in combat, then healed, the witch gone and the hurt frames over. */
    static ServerPlayer awakened() {
        ServerPlayer player = ready(5);
        // 17 damage from 20 health leaves 3, which is 15 % and below the 25 % trigger; the witch
        // is discarded so it cannot keep fighting later tests.
        strike(player, 17.0F).discard();
        assertNotNull(skill(player, true));
        player.setHealth(20.0F);
        TestHost.tick(20);
        return player;
    }

    @Test
    void raphaelAwakensIntoCielUnderTwentyFivePercentInCombat() {
        TestHost.reset();
        ServerPlayer player = ready(5);
        ManasSkillInstance raphael = skill(player, false);
        // Toggling Raphael on first lets the test check that the Ciel instance arrives toggled.
        SkillAPI.getSkillsFrom(player).handleSkillToggle(raphael);
        ((ISpatialStorage) raphael.getSkill()).addItemToSpatialStorage(raphael, player, new ItemStack(Items.DIAMOND_SWORD));
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, 2, GalroRoSkills.RAPHAEL.get(), 1);
        TensuraStorages.getPlayerDataFrom(player).addLockedSkill(GalroRoSkills.RAPHAEL.getId());
        withRule(FoxAblazeGameRules.RAPHAEL_TRULY_UNIQUE, true, () -> strike(player, 17.0F));
        ManasSkillInstance ciel = skill(player, true);
        assertNotNull(ciel);
        assertNull(skill(player, false));
        assertTrue(CielState.isAwakened(player));
        assertTrue(ciel.isToggled());
        assertEquals(ciel.getMaxMastery(), ciel.getMastery());
        assertTrue(ciel.getTag().getBoolean("CielSoulBound"));
        assertTrue(((ISpatialStorage) ciel.getSkill()).getSpatialStorage(ciel, player.level().registryAccess()).getItem(0).is(Items.DIAMOND_SWORD));
        var slot = TensuraStorages.getAbilityFrom(player).getAbilitySlot(0, 2);
        assertSame(GalroRoSkills.CIEL.get(), slot.getSkill());
        assertEquals(1, slot.getMode());
        assertTrue(TensuraStorages.getPlayerDataFrom(player).getLockedSkills().contains(GalroRoSkills.CIEL.getId()));
        assertFalse(TensuraStorages.getPlayerDataFrom(player).getLockedSkills().contains(GalroRoSkills.RAPHAEL.getId()));
        var unique = TensuraStorages.getUniqueStorageFrom(StandInHost.level());
        assertEquals(player.getUUID(), unique.getOwner(GalroRoSkills.CIEL.getId()));
        // Both ids stay owned by the player, so Raphael cannot be picked up by anyone else after
        // the swap.
        assertEquals(player.getUUID(), unique.getOwner(GalroRoSkills.RAPHAEL.getId()));
        assertTrue(said(player, "galroro.skill.ciel.awakening.success"));
    }

    @Test
    void awakeningWaitsForEveryRule() {
        TestHost.reset();
        withRule(FoxAblazeGameRules.RAPHAEL_TRULY_UNIQUE, false, () -> {
            // Each player misses one condition: 10 damage leaves 50 % health, 4 cores, no True
            // Demon Lord, and damage with no attacker; the 20 ticks let any delayed check run
            // before nothing is expected to change.
            ServerPlayer healthy = ready(5);
            strike(healthy, 10.0F);
            ServerPlayer fewCores = ready(4);
            strike(fewCores, 17.0F);
            ServerPlayer noLord = ready(5);
            TensuraStorages.getExistenceFrom(noLord).setTrueDemonLord(false);
            strike(noLord, 17.0F);
            ServerPlayer alone = ready(5);
            alone.hurt(alone.damageSources().generic(), 17.0F);
            TestHost.tick(20);
            for (ServerPlayer player : new ServerPlayer[] {healthy, fewCores, noLord, alone}) {
                assertNull(skill(player, true));
                assertNotNull(skill(player, false));
            }
            // Naming is not unlocked when the trigger never fired.
            assertFalse(CielState.isNamingUnlocked(healthy));
        });
        TestHost.reset();
        var unique = TensuraStorages.getUniqueStorageFrom(StandInHost.level());
        withRule(FoxAblazeGameRules.RAPHAEL_TRULY_UNIQUE, true, () -> {
            ServerPlayer taken = ready(5);
            // A random UUID already owns Ciel while the unique rule is on, so the awakening is
            // refused with unique_taken, yet naming is unlocked.
            unique.addSkill(GalroRoSkills.CIEL.getId(), UUID.randomUUID());
            strike(taken, 17.0F);
            assertNull(skill(taken, true));
            assertTrue(said(taken, "galroro.skill.ciel.awakening.unique_taken"));
            assertTrue(CielState.isNamingUnlocked(taken));
            // Once the other owner is gone, the periodic retry awakens while the trigger still holds.
            unique.removeSkill(GalroRoSkills.CIEL.getId());
            TestHost.tick(10);
            assertNotNull(skill(taken, true));
        });
    }

    @Test
    void cielStaysSoulBound() {
        TestHost.reset();
        ServerPlayer player = awakened();
        // Refusals go both ways: the awakened holder cannot relearn Raphael, and another player
        // cannot learn Ciel and is told why.
        assertFalse(SkillAPI.getSkillsFrom(player).learnSkill(GalroRoSkills.RAPHAEL.get()), "Raphael is refused once awakened");
        ServerPlayer other = TestHost.player();
        assertFalse(SkillAPI.getSkillsFrom(other).learnSkill(GalroRoSkills.CIEL.get()));
        assertTrue(said(other, "galroro.skill.ciel.acquisition_forbidden"));

        // After respawn the new player object must still be awakened and hold Ciel once ten ticks
        // have passed.
        player = StandInHost.server().getPlayerList().respawn(player, false);
        TestHost.tick(10);
        assertTrue(CielState.isAwakened(player));
        assertNotNull(skill(player, true));

        ServerPlayer awakened = player;
        // With protection on the forget is refused; with it off the forget goes through, and
        // ticking with protection back on rebuilds Ciel at mastery 100 from a backup.
        withRule(FoxAblazeGameRules.PROTECT_ULTIMATE_ON_RESET, true, () ->
                assertFalse(SkillAPI.getSkillsFrom(awakened).forgetSkill(GalroRoSkills.CIEL.get())));
        withRule(FoxAblazeGameRules.PROTECT_ULTIMATE_ON_RESET, false, () ->
                assertTrue(SkillAPI.getSkillsFrom(awakened).forgetSkill(GalroRoSkills.CIEL.get())));
        withRule(FoxAblazeGameRules.PROTECT_ULTIMATE_ON_RESET, true, () -> TestHost.tick(10));
        assertEquals(100.0D, skill(player, true).getMastery(), "rebuilt from the backup");
        // This last forget happens outside withRule, and after ten ticks Ciel is not rebuilt and
        // the awakened flag is cleared.
        assertTrue(SkillAPI.getSkillsFrom(player).forgetSkill(GalroRoSkills.CIEL.get()));
        TestHost.tick(10);
        assertNull(skill(player, true));
        assertFalse(CielState.isAwakened(player));
    }

    @Test
    void cielPassives() {
        TestHost.reset();
        ServerPlayer player = awakened();
        ManasSkillInstance ciel = skill(player, true);
        SkillAPI.getSkillsFrom(player).handleSkillToggle(ciel);
        ServerPlayer plain = TestHost.player();
        ManasSkillInstance sage = TestHost.grant(plain, UniqueSkills.GREAT_SAGE.get(), false);
        ciel.setCoolDown(20, 0);
        sage.setCoolDown(20, 0);
        TestHost.tick(100);
        // Subtracting a plain player's value isolates Ciel's bonus: +10 chant speed and +30
        // mastery gain.
        assertEquals(10.0D, player.getAttributeValue(TensuraAttributes.CHANT_SPEED) - plain.getAttributeValue(TensuraAttributes.CHANT_SPEED));
        assertEquals(30.0D, player.getAttributeValue(TensuraAttributes.ABILITY_MASTERY_GAIN) - plain.getAttributeValue(TensuraAttributes.ABILITY_MASTERY_GAIN));
        assertEquals(90.0D, player.getAttributeValue(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE));
        // Dodge is an absolute 90, and Raphael's own melee_dodge modifier is absent, so the two
        // are not stacked.
        assertFalse(player.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE).hasModifier(ResourceLocation.fromNamespaceAndPath("galroro", "raphael/melee_dodge")));
        assertEquals(13, ciel.getCoolDown(0), "five seconds at x0.7 take 7 off");
        // The Great Sage cooldown losing 5 over the same 100 ticks is the plain rate that Ciel's 7
        // is compared against.
        assertEquals(15, sage.getCoolDown(0));
        // The EnergyHelper/Magic mixins are not applied here; they pass every magicule cost through this call.
        assertEquals(70.0D, CielPassiveHandler.optimizeMagiculeCost(player, 100.0D), 1.0E-9D);
        assertEquals(100.0D, CielPassiveHandler.optimizeMagiculeCost(plain, 100.0D));

        SkillAPI.getSkillsFrom(player).forgetSkill(GalroRoSkills.CIEL.get());
        // Forgetting Ciel must remove the chant speed bonus again.
        assertEquals(plain.getAttributeValue(TensuraAttributes.CHANT_SPEED), player.getAttributeValue(TensuraAttributes.CHANT_SPEED));
    }

    @Test
    void authorityManagementFightsForThePlayer() {
        TestHost.reset();
        ServerPlayer player = awakened();
        ManasSkillInstance ciel = skill(player, true);
        // Slot 20 is in the main inventory, outside the hotbar, so the sword has to be swapped
        // into the hand.
        player.getInventory().setItem(20, new ItemStack(Items.DIAMOND_SWORD));
        SkillAPI.getSkillsFrom(player).handleSkillPress(ciel, 0, 6);
        assertTrue(CielState.isEmergencyTakeover(player));
        assertTrue(said(player, "galroro.skill.ciel.assistance.switched"));
        Witch witch = strike(player, 1.0F);
        float health = witch.getHealth();
        TestHost.tick(30);
        assertTrue(witch.getHealth() < health, "Ciel attacks the attacker");
        assertTrue(player.getMainHandItem().is(Items.DIAMOND_SWORD), "the strongest weapon is swapped into the hand");
        assertEquals(990.0D, TensuraStorages.getExistenceFrom(player).getMagicule(), 1.0E-6D, "1 % of the maximum each second");

        // 5 magicule is not enough to keep paying, so within 20 ticks the takeover ends with a
        // message and the sword goes back to slot 20.
        TensuraStorages.getExistenceFrom(player).setMagicule(5.0D);
        TestHost.tick(20);
        assertFalse(CielState.isEmergencyTakeover(player));
        assertTrue(said(player, "galroro.skill.ciel.takeover.insufficient_magicule"));
        assertTrue(player.getInventory().getItem(20).is(Items.DIAMOND_SWORD), "and put back when the takeover ends");

        // Modes 0..5 are Raphael's, run on the Ciel instance.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.RAW_GOLD, 3));
        SkillAPI.getSkillsFrom(player).handleSkillPress(ciel, 0, 1);
        assertTrue(player.getMainHandItem().is(Items.GOLD_INGOT));
    }

    @Test
    void takeoverLocksManualInput() {
        TestHost.reset();
        ServerPlayer player = awakened();
        ManasSkillInstance ciel = skill(player, true);
        ManasSkillInstance sage = TestHost.grant(player, UniqueSkills.GREAT_SAGE.get(), true);
        // A stone block and a witch give the player something to break and something to attack
        // while locked.
        BlockPos pos = new BlockPos(0, 5, 0);
        StandInHost.level().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        Witch witch = TestHost.spawn(EntityType.WITCH, 1, 0, 0);
        SkillAPI.getSkillsFrom(player).handleSkillPress(ciel, 0, 6);

        // During the takeover a manual attack leaves the witch at full health, breaking fails, and
        // presses on key 1 for either skill are refused.
        player.attack(witch);
        assertEquals(witch.getMaxHealth(), witch.getHealth());
        assertFalse(player.breakBlock(pos));
        assertTrue(StandInHost.level().getBlockState(pos).is(Blocks.STONE));
        assertFalse(SkillAPI.getSkillsFrom(player).handleSkillPress(sage, 1, 0));
        assertFalse(SkillAPI.getSkillsFrom(player).handleSkillPress(ciel, 1, 1));
        assertTrue(SkillAPI.getSkillsFrom(player).handleSkillPress(ciel, 0, 6), "mode 6 still switches back");
        assertFalse(CielState.isEmergencyTakeover(player));
        // Once mode 6 has switched the takeover off, the same attack does damage.
        player.attack(witch);
        assertTrue(witch.getHealth() < witch.getMaxHealth());
    }

    /** GreatSageCielAccessMixin is not applied here: its handler is called as the mixin would at GreatSageGameRules#holdsRaphael's return. */
    static boolean holdsRaphael(LivingEntity entity, boolean original) throws Exception {
        // The private handler is found by its exact name and parameter types, so renaming it or
        // changing its signature breaks this lookup.
        Method handler = GreatSageCielAccessMixin.class.getDeclaredMethod("galroro$recognizeCiel", LivingEntity.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        // The callback is cancellable and starts with the original answer, so the handler can only
        // change the result through it; getReturnValueZ reads it back as a primitive boolean.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("holdsRaphael", true, original);
        // The handler is static, hence the null target.
        handler.invoke(null, entity, cir);
        return cir.getReturnValueZ();
    }

    @Test
    void greatSageAddOnSeesCielAsRaphael() throws Exception {
        TestHost.reset();
        ServerPlayer player = awakened();
        // A Ciel holder counts as holding Raphael, an original true is left standing, an original
        // false stays false, and a Ciel instance at mastery -1 no longer counts.
        assertTrue(holdsRaphael(player, false));
        ServerPlayer plain = TestHost.player();
        assertTrue(holdsRaphael(plain, true), "the add-on's own yes stands");
        assertFalse(holdsRaphael(plain, false));
        skill(player, true).setMastery(-1.0D);
        assertFalse(holdsRaphael(player, false));
    }
}
