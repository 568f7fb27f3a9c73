/*
 * Drives the Asmodeus skill through TestHost as a player would. Each test resets the world and
 * creates players with set magicules, placing witches or foxes on the axis the player faces. It
 * then presses one of the skill's modes and ticks the server. Finally it reads magicules, aura,
 * health, effects and chat keys to check costs, drains, heals and refusals. Mode 0 is Drain, 1
 * Embrace, 2 Death Blessing, 3 Life Bestowal and 4 Rebirth; the regeneration toggle and the
 * healing of pets need no press.
 */
package com.galroro.asmodeus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.asmodeus.AsmodeusSupportHandler;
import com.galroro.entity.AsmodeusBlessingVisualEntity;
import com.galroro.registry.GalroRoMobEffects;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.monster.Witch;
import net.neoforged.fml.loading.StandInHost;
import net.neoforged.neoforge.common.EffectCures;

import org.junit.jupiter.api.Test;

/** ASM-1..6: Asmodeus from Lust, Drain, Embrace, Death Blessing, Life Bestowal with regeneration and pets, Rebirth. */
class AsmodeusTest {
    /**
     * Reads the Tensura existence storage that holds a mob's magicules, aura and spiritual health;
     * every pool check in these tests goes through it.
     */
    private static IExistence ep(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity);
    }

    /**
     * True when any chat message sent to the player is translatable text with exactly this key, so
     * refusals are checked by key and not by rendered wording.
     */
    private static boolean told(ServerPlayer player, String key) {
        return player.messages.stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    /**
     * Grants Asmodeus unmastered, so every cost and amount below is the base-level one.
     */
    private static ManasSkillInstance asmodeus(ServerPlayer player) {
        return TestHost.grant(player, GalroRoSkills.ASMODEUS.get(), false);
    }

    /**
     * Presses the given mode; the boolean is false when the press is refused, as a second press
     * during an active buff or cooldown shows.
     */
    private static boolean press(ServerPlayer player, ManasSkillInstance skill, int mode) {
        return SkillAPI.getSkillsFrom(player).handleSkillPress(skill, 0, mode);
    }

    /** A witch at z ahead of a player at the origin who looks along +Z, with the given magicules and aura. */
    private static Witch witch(double z, double magicules, double aura) {
        // Placed at x 0, so a player at the origin facing +Z has it straight ahead at distance z,
        // while a negative z puts it behind.
        Witch witch = TestHost.spawn(EntityType.WITCH, 0, 0, z);
        TestHost.magicules(witch, magicules);
        ep(witch).setBaseMaxAura(aura);
        ep(witch).setAura(aura);
        return witch;
    }

    @Test
    void asm1MasteredLustEvolvesIntoAsmodeusForAPermanent800kMagicules() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        TestHost.grant(player, UniqueSkills.LUST.get(), true);
        // Lust sits in ability slot (0, 2) with mode 3, so the check below shows that evolution
        // keeps the slot but sets its mode to 1.
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, 2, UniqueSkills.LUST.get(), 3);
        // Evolution happens on server ticks, not on a press.
        TestHost.tick(20);
        assertTrue(TestHost.has(player, GalroRoSkills.ASMODEUS.get()));
        assertFalse(TestHost.has(player, UniqueSkills.LUST.get()));
        // The 800,000 comes off the maximum for good: 1,000,000 - 800,000 = 200,000, and the
        // current pool drops to the same value.
        assertEquals(200_000, player.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(), 1e-6);
        assertEquals(200_000, ep(player).getMagicule(), 1e-6);
        AbilitySlot slot = TensuraStorages.getAbilityFrom(player).getAbilitySlot(0, 2);
        assertEquals(GalroRoSkills.ASMODEUS.get(), slot.getSkill());
        assertEquals(1, slot.getMode());
    }

    @Test
    void asm1RefusedWithoutMasteredLustOrHeadroom() {
        TestHost.reset();
        // Each player misses exactly one condition. green has the magicules but unmastered Lust;
        // poor has mastered Lust but 799,999, one below the 800,000 the evolution takes.
        ServerPlayer green = TestHost.player(1_000_000), poor = TestHost.player(799_999);
        TestHost.grant(green, UniqueSkills.LUST.get(), false);
        TestHost.grant(poor, UniqueSkills.LUST.get(), true);
        TestHost.tick(40);
        assertFalse(TestHost.has(green, GalroRoSkills.ASMODEUS.get()) || TestHost.has(poor, GalroRoSkills.ASMODEUS.get()));
        assertTrue(TestHost.has(poor, UniqueSkills.LUST.get()));
        // A refused evolution takes nothing from the maximum.
        assertEquals(799_999, poor.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(), 1e-6);
    }

    @Test
    void asm2DrainTakesAThousandFromEachPoolOfTheAimedMob() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(10_000);
        ManasSkillInstance skill = asmodeus(player);
        // Three blocks ahead, with 5,000 in both magicules and aura, so a drain of each pool
        // shows.
        Witch witch = witch(3, 5_000, 5_000);
        // With a mob in sight, mode 0 drains it at once and returns true.
        assertTrue(press(player, skill, 0));
        assertEquals(4_000, ep(witch).getMagicule(), 1e-6);
        assertEquals(4_000, ep(witch).getAura(), 1e-6);
        // 300 paid, 1000 of each pool gained, beyond the maximum.
        assertEquals(10_700, ep(player).getMagicule(), 1e-6);
        assertEquals(1_000, ep(player).getAura(), 1e-6);
    }

    @Test
    void asm2BuffDrainsOnHitOncePerIntervalAndExhaustionKills() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(10_000);
        ManasSkillInstance skill = asmodeus(player);
        player.setYRot(180);
        // No mob exists yet, so this press finds no target and gives the caster the drain buff
        // instead.
        assertTrue(press(player, skill, 0));
        assertTrue(player.hasEffect(GalroRoMobEffects.ASMODEUS_DRAIN));
        // The buff costs the same 300 as the aimed drain: 10,000 - 300 = 9,700.
        assertEquals(9_700, ep(player).getMagicule(), 1e-6);
        // A second press while the buff is active is refused.
        assertFalse(press(player, skill, 0));
        // Both witches have no aura, so only magicules are drained; drained holds 500, less than
        // one 1,000 drain.
        Witch witch = witch(-2, 5_000, 0), drained = witch(-2, 500, 0);
        player.attack(witch);
        // Two hits in the same tick drain once: 5,000 falls to 4,000, not 3,000.
        player.attack(witch);
        assertEquals(4_000, ep(witch).getMagicule(), 1e-6);
        // After 10 ticks the interval has passed, so the next hit drains another 1,000.
        TestHost.tick(10);
        player.attack(witch);
        assertEquals(3_000, ep(witch).getMagicule(), 1e-6);
        // Drained dry, the mob takes ten times its maximum health.
        player.attack(drained);
        assertFalse(drained.isAlive());
    }

    @Test
    void asm3EmbraceBindsDrainsAndLeavesTheTargetImmune() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(10_000);
        ManasSkillInstance skill = asmodeus(player);
        // With no mob in reach the press only sends no_target; the later 9,000 shows it charged
        // nothing.
        press(player, skill, 1);
        assertTrue(told(player, "galroro.asmodeus.embrace.no_target"));
        // 1.5 blocks ahead, close enough to be embraced.
        Witch witch = witch(1.5, 5_000, 0);
        press(player, skill, 1);
        assertTrue(player.hasEffect(GalroRoMobEffects.ASMODEUS_EMBRACE) && witch.hasEffect(GalroRoMobEffects.ASMODEUS_EMBRACE));
        // Binding costs 1,000: 10,000 - 1,000 = 9,000.
        assertEquals(9_000, ep(player).getMagicule(), 1e-6);
        // Over 20 ticks 1,000 moves from the witch to the caster, paying the cost back: the witch
        // goes from 5,000 to 4,000, the caster from 9,000 to 10,000.
        TestHost.tick(20);
        assertEquals(4_000, ep(witch).getMagicule(), 1e-6);
        assertEquals(10_000, ep(player).getMagicule(), 1e-6);
        // Pressing again lets go; the target is then immune for 100 ticks.
        press(player, skill, 1);
        assertFalse(player.hasEffect(GalroRoMobEffects.ASMODEUS_EMBRACE) || witch.hasEffect(GalroRoMobEffects.ASMODEUS_EMBRACE));
        // The released witch is still immune, so this press is refused with activation_failed.
        press(player, skill, 1);
        assertTrue(told(player, "tensura.ability.activation_failed"));
        assertFalse(witch.hasEffect(GalroRoMobEffects.ASMODEUS_EMBRACE));
        // Damage taken by the caster breaks a new embrace at once.
        witch.discard();
        Witch other = witch(1.5, 5_000, 0);
        press(player, skill, 1);
        assertTrue(other.hasEffect(GalroRoMobEffects.ASMODEUS_EMBRACE));
        // One point of generic damage to the caster ends the embrace on both sides.
        player.hurt(StandInHost.level().damageSources().generic(), 1);
        assertFalse(player.hasEffect(GalroRoMobEffects.ASMODEUS_EMBRACE) || other.hasEffect(GalroRoMobEffects.ASMODEUS_EMBRACE));
    }

    @Test
    void asm4DeathBlessingExecutesTheWeakAndWoundsTheStrong() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance skill = asmodeus(player);
        // weak holds 1,000 magicules, far below 75 % of the caster's, while strong holds
        // 1,000,000, above 95 %. They stand 5 blocks away on opposite sides.
        Witch weak = witch(5, 1_000, 0), strong = witch(-5, 1_000_000, 0);
        // At 3 health the weak witch would survive a quarter-health wound, so its death below
        // comes from execution.
        weak.setHealth(3);
        assertTrue(press(player, skill, 2));
        // Casting costs 12,000: 1,000,000 - 12,000 = 988,000.
        assertEquals(988_000, ep(player).getMagicule(), 1e-6);
        // Nothing happens in the first 99 ticks; the first pulse lands on tick 100.
        TestHost.tick(99);
        assertTrue(weak.isAlive());
        // First pulse: below 75 % of the caster's EP is executed and drained; at 95 % and above it
        // loses a quarter of its current health and 15 % of its energy; the caster recovers.
        TestHost.tick(1);
        assertFalse(weak.isAlive());
        assertEquals(0, ep(weak).getMagicule(), 1e-6);
        // A witch's 26 health loses a quarter: 26 × 0.75 = 19.5. Its 1,000,000 magicules lose 15
        // %, leaving 850,000.
        assertEquals(19.5, strong.getHealth(), 1e-6);
        assertEquals(850_000, ep(strong).getMagicule(), 1e-6);
        // What the pulse drains brings the caster from 988,000 back to 1,000,000.
        assertEquals(1_000_000, ep(player).getMagicule(), 1e-6);
    }

    @Test
    void asm4BlessingSparesTheFriendlyPulsesFourTimesAndHasACooldown() {
        TestHost.reset();
        ServerPlayer poor = TestHost.player(11_999);
        // 11,999 is one below the 12,000 cost; the press still returns true, but nothing is
        // charged.
        assertTrue(press(poor, asmodeus(poor), 2));
        assertEquals(11_999, ep(poor).getMagicule(), 1e-6);
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance skill = asmodeus(player);
        Witch strong = witch(-5, 1_000_000, 0);
        // A fox with no summoner, 5 blocks to the side; its health stays at 10, so no pulse
        // touches it.
        Fox fox = TestHost.spawn(EntityType.FOX, 5, 0, 0);
        fox.setHealth(10);
        press(player, skill, 2);
        // Exactly one visual entity appears within 5 blocks of the caster for the cast.
        List<AsmodeusBlessingVisualEntity> visual = StandInHost.level().getEntitiesOfClass(AsmodeusBlessingVisualEntity.class, player.getBoundingBox().inflate(5));
        assertEquals(1, visual.size());
        // A second cast while the first runs is refused.
        assertFalse(press(player, skill, 2));
        // 400 ticks cover four pulses, at ticks 100, 200, 300 and 400.
        TestHost.tick(400);
        // Each pulse takes a quarter of current health: 26 × 0.75^4 ≈ 8.23.
        assertEquals(26 * Math.pow(0.75, 4), strong.getHealth(), 1e-5);
        assertEquals(10, fox.getHealth());
        // The visual is gone once the fourth and last pulse has run.
        assertTrue(visual.getFirst().isRemoved());
    }

    @Test
    void asm5LifeBestowalHealsTheAimedMobForMagicules() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(10_000);
        ManasSkillInstance skill = asmodeus(player);
        // No magicules or aura, so nothing is drained and only healing changes.
        Witch witch = witch(3, 0, 0);
        witch.setHealth(10);
        // Mode 3 starts the bestowal on the aimed witch, which is at 10 of 26 health.
        press(player, skill, 3);
        // A pulse every 10 ticks: 2 health and 2 spiritual health, 80 magicules each.
        TestHost.tick(1);
        assertEquals(12, witch.getHealth());
        assertEquals(2, ep(witch).getSpiritualHealth(), 1e-6);
        // One pulse costs 2 × 80 = 160: 10,000 - 160 = 9,840.
        assertEquals(9_840, ep(player).getMagicule(), 1e-6);
        // The next pulse comes 10 ticks later: health 14, magicules 9,840 - 160 = 9,680.
        TestHost.tick(10);
        assertEquals(14, witch.getHealth());
        assertEquals(9_680, ep(player).getMagicule(), 1e-6);
    }

    @Test
    void asm5ToggledRegenerationPaysPerHealthYieldsAndReplacesInstantRegeneration() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_500);
        ManasSkillInstance skill = asmodeus(player);
        // Toggling on returns true, and while on it blocks base-level instant regeneration, so
        // adding that returns false.
        assertTrue(SkillAPI.getSkillsFrom(player).handleSkillToggle(skill));
        assertFalse(player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION), 200)));
        player.setHealth(10);
        // 100 magicules per health restored, a full interval after toggling on.
        TestHost.tick(10);
        // Ten health restored at 100 each: 1,500 - 1,000 = 500.
        assertEquals(20, player.getHealth());
        assertEquals(500, ep(player).getMagicule(), 1e-6);
        // It yields to stronger instant regeneration, then heals what it can pay for and toggles off.
        assertTrue(player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION), 200, 1)));
        player.setHealth(10);
        TestHost.tick(10);
        assertEquals(10, player.getHealth());
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
        // With 500 left at 100 per health, only 5 of the 10 missing health come back: health goes
        // from 10 to 15, the pool drops to 0, and the toggle switches itself off.
        TestHost.tick(10);
        assertEquals(15, player.getHealth());
        assertEquals(0, ep(player).getMagicule(), 1e-6);
        assertFalse(skill.isToggled());
        assertTrue(told(player, "tensura.skill.lack_magicule.toggled_off"));
        // Once the toggle is off, base-level instant regeneration is accepted again.
        assertTrue(player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION), 200)));
    }

    @Test
    void asm5PetsNearbyAreHealedEachSecond() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000);
        asmodeus(player);
        // pet gets the player as summoner below; stray gets none and stands on the other side.
        Fox pet = TestHost.spawn(EntityType.FOX, 3, 0, 0), stray = TestHost.spawn(EntityType.FOX, -3, 0, 0);
        ep(pet).setSummoner(player.getUUID());
        pet.setHealth(5);
        stray.setHealth(5);
        // 5 % of the pet's maximum health a second, 20 magicules per health; strays get nothing.
        TestHost.tick(40);
        // The pet gains 2 health, 5 to 7, for 2 × 20 = 40 magicules: 1,000 - 40 = 960.
        assertEquals(7, pet.getHealth());
        assertEquals(5, stray.getHealth());
        assertEquals(960, ep(player).getMagicule(), 1e-6);
    }

    /** A pet whose totem check is what MixinLivingEntityAsmodeusRebirth makes of it (the stand-in host applies no mixins). */
    private static Fox rebornPet(ServerPlayer owner) {
        Fox fox = new Fox(EntityType.FOX, StandInHost.level()) {
            @Override
            protected boolean checkTotemDeathProtection(DamageSource source) {
                // The vanilla totem check runs first, and rebirth is tried only when it returns
                // false, because of the short-circuit.
                return super.checkTotemDeathProtection(source) || AsmodeusSupportHandler.tryRebirth(this, source);
            }
        };
        // Two blocks ahead on +Z, in the line a caster at the origin aims along for mode 4.
        fox.setPos(0, 1.2, 2);
        StandInHost.level().addFreshEntity(fox);
        // Setting the summoner makes the fox the owner's pet, which is the kind of mob rebirth
        // accepts besides the caster.
        ep(fox).setSummoner(owner.getUUID());
        return fox;
    }

    @Test
    void asm6RebirthSavesThePetFromOneLethalHit() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(10_000);
        ManasSkillInstance skill = asmodeus(player);
        Fox pet = rebornPet(player);
        // Mode 4 marks the aimed pet with rebirth and costs 500: 10,000 - 500 = 9,500.
        assertTrue(press(player, skill, 4));
        assertTrue(pet.hasEffect(GalroRoMobEffects.ASMODEUS_REBIRTH));
        assertEquals(9_500, ep(player).getMagicule(), 1e-6);
        DamageSource hit = StandInHost.level().damageSources().mobAttack(player);
        // A 1,000 hit is lethal; rebirth leaves the pet at 1 health with regeneration, absorption
        // and fire resistance, and uses up the rebirth effect.
        pet.hurt(hit, 1_000);
        assertTrue(pet.isAlive());
        assertEquals(1, pet.getHealth());
        assertTrue(pet.hasEffect(MobEffects.REGENERATION) && pet.hasEffect(MobEffects.ABSORPTION) && pet.hasEffect(MobEffects.FIRE_RESISTANCE));
        assertFalse(pet.hasEffect(GalroRoMobEffects.ASMODEUS_REBIRTH));
        TestHost.tick(20);
        // With the effect spent, the next lethal hit kills it.
        pet.hurt(hit, 1_000);
        assertFalse(pet.isAlive());
    }

    @Test
    void asm6RebirthTargetsSelfOrOwnPetsOnlyAndNeverStopsAKill() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(10_000);
        ManasSkillInstance skill = asmodeus(player);
        // A witch with no summoner, neither the caster nor the caster's pet.
        Witch witch = witch(2, 0, 0);
        assertTrue(press(player, skill, 4));
        assertTrue(told(player, "galroro.asmodeus.rebirth.invalid_target"));
        assertFalse(witch.hasEffect(GalroRoMobEffects.ASMODEUS_REBIRTH));
        // Refused on an invalid target, the press charges nothing.
        assertEquals(10_000, ep(player).getMagicule(), 1e-6);
        witch.discard();
        // With nothing in front, mode 4 lands on the caster.
        press(player, skill, 4);
        assertTrue(player.hasEffect(GalroRoMobEffects.ASMODEUS_REBIRTH));
        // Cures that a totem triggers leave the rebirth effect in place.
        player.removeEffectsCuredBy(EffectCures.PROTECTED_BY_TOTEM);
        assertTrue(player.hasEffect(GalroRoMobEffects.ASMODEUS_REBIRTH));
        // Mode 4 now has a cooldown of 90, so the next press is refused.
        assertEquals(90, skill.getCoolDown(4));
        assertFalse(press(player, skill, 4));
        // Damage that bypasses invulnerability is never undone.
        Fox pet = rebornPet(player);
        // The effect is added by hand because mode 4 is on cooldown.
        pet.addEffect(new MobEffectInstance(GalroRoMobEffects.ASMODEUS_REBIRTH, 100));
        pet.hurt(StandInHost.level().damageSources().genericKill(), 1_000);
        assertFalse(pet.isAlive());
    }
}
