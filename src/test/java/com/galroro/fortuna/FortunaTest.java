/*
 * Exercises Fortuna, from its evolution through four pressed modes to its toggled passives,
 * driving it through the skill storage's press, release and toggle handlers and advancing time
 * with TestHost.tick. The mode numbers map as follows: 0 warps behind a target, 1 opens the
 * damage-learning barrier, 2 is Sacred Haki, and 3 toggles the Haki coat. hit measures health lost
 * to one blow after clearing invulnerability frames. told searches every message the player has
 * received, and heir builds evolution candidates.
 */
package com.galroro.fortuna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.fortuna.FortunaSkill;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** FOR-1..5: Fortuna's evolution, Spacetime Operation, barrier, Sacred Haki and coat, passives and warp shot. */
class FortunaTest {
    /** Teleport tests run on a stone floor out here, away from every other test. */
    private static final int X = 1000;

    private static ManasSkill fortuna() {
        return GalroRoSkills.FORTUNA.get();
    }

    private static double magicule(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity).getMagicule();
    }

    private static boolean told(ServerPlayer player, String key) {
        return player.messages.stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    /**
     * Key 0 with the given mode; a press refused, for instance on cooldown, returns false.
     */
    private static boolean press(ServerPlayer player, ManasSkillInstance skill, int mode) {
        return SkillAPI.getSkillsFrom(player).handleSkillPress(skill, 0, mode);
    }

    /** Health lost to one hit (invulnerability frames reset first). */
    private static float hit(LivingEntity target, DamageSource source, float amount) {
        // Without this, a second hit in the same tick would be ignored and the measured loss would
        // be 0.
        target.invulnerableTime = 0;
        float before = target.getHealth();
        target.hurt(source, amount);
        return before - target.getHealth();
    }

    /**
     * Mathematician is always mastered; Usurper is mastered only when asked, so each refusal
     * condition can be set alone.
     */
    private static ServerPlayer heir(boolean trueHero, double magicule, boolean masteredUsurper) {
        ServerPlayer player = TestHost.player(magicule);
        TestHost.grant(player, UniqueSkills.MATHEMATICIAN.get(), true);
        TestHost.grant(player, UniqueSkills.USURPER.get(), masteredUsurper);
        TensuraStorages.getExistenceFrom(player).setTrueHero(trueHero);
        return player;
    }

    @Test
    void for1MasteredMathematicianAndUsurperEvolveIntoFortuna() {
        TestHost.reset();
        ServerPlayer player = heir(true, 600_000, true);
        // The evolution happens during ticks, not at grant time.
        TestHost.tick(20);

        assertTrue(TestHost.has(player, fortuna()));
        assertFalse(TestHost.has(player, UniqueSkills.MATHEMATICIAN.get()) || TestHost.has(player, UniqueSkills.USURPER.get()));
        // 600,000 before, 100,000 after: the evolution costs 500,000.
        assertEquals(100_000, magicule(player), 1e-6);
        assertTrue(told(player, "galroro.skill.fortuna.acquisition.success"));
    }

    @Test
    void for1RefusedWithoutTrueStatusMagiculeOrMastery() {
        TestHost.reset();
        // Each player misses one condition: plain isn't a true hero, poor is one magicule short of
        // 500,000, and learner's Usurper isn't mastered.
        ServerPlayer plain = heir(false, 600_000, true), poor = heir(true, 499_999, true), learner = heir(true, 600_000, false);
        TestHost.tick(20);
        for (ServerPlayer player : new ServerPlayer[] {plain, poor, learner}) {
            assertFalse(TestHost.has(player, fortuna()));
            assertTrue(TestHost.has(player, UniqueSkills.USURPER.get()));
        }
        assertEquals(600_000, magicule(plain), 1e-6);

        // True demon lord status qualifies as well as true hero.
        TensuraStorages.getExistenceFrom(plain).setTrueDemonLord(true);
        TestHost.tick(20);
        assertTrue(TestHost.has(plain, fortuna()));
    }

    @Test
    void for2SpacetimeOperationWarpsBehindTwoTargetsWithCooldownAndRefusals() {
        TestHost.reset();
        for (int x = -2; x <= 2; x++) for (int z = -4; z <= 12; z++)
            StandInHost.level().setBlock(new BlockPos(X + x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = TestHost.player();
        player.teleportTo(X, 0, 0);
        ManasSkillInstance skill = TestHost.grant(player, fortuna(), false);
        TestHost.spawn(EntityType.WITCH, X, 0, 10);

        // The witch looks along +Z, so "behind" it is 1.5 blocks back towards the player.
        press(player, skill, 0);
        // Witch at z = 10 facing +Z, so behind it is 10 - 1.5 = 8.5.
        assertEquals(new Vec3(X, 0, 8.5), player.position());
        // Refused at once: the first warp started the cooldown.
        assertFalse(press(player, skill, 0));

        TestHost.tick(100);
        TestHost.spawn(EntityType.WITCH, X, 0, 2);
        // Yaw 180 faces -Z, towards the new witch at z = 2; landing is at 2 - 1.5 = 0.5.
        player.setYRot(180);
        press(player, skill, 0);
        assertEquals(new Vec3(X, 0, 0.5), player.position());

        // No floor at the origin: nowhere safe to land.
        TestHost.tick(100);
        player.teleportTo(0, 0, 0);
        press(player, skill, 0);
        assertTrue(told(player, "galroro.skill.fortuna.teleport.no_safe_destination"));
        assertEquals(Vec3.ZERO, player.position());
        // A failed warp costs no cooldown.
        assertEquals(0, skill.getCoolDown(0));

        player.teleportTo(X, 0, 8);
        // Movement interference blocks the warp and leaves the player where they stood.
        player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 100));
        press(player, skill, 0);
        assertTrue(told(player, "tensura.skill.spatial_blockade"));
        assertEquals(new Vec3(X, 0, 8), player.position());
    }

    @Test
    void for3BarrierLearnsEachDamageTypeWhileSlotted() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(10_000);
        ManasSkillInstance skill = TestHost.grant(player, fortuna(), false);
        // Slot 0 holds Fortuna in mode 1; the barrier stays open only while it is slotted.
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, 0, fortuna(), 1);
        press(player, skill, 1);
        assertTrue(told(player, "galroro.skill.fortuna.barrier.enabled"));
        Witch witch = TestHost.spawn(EntityType.WITCH, 2, 0, 0);
        DamageSource melee = player.damageSources().mobAttack(witch);

        // 10% off the first three hits of a type, one more percent from the fourth.
        assertEquals(1.8F, hit(player, melee, 2), 1e-4);
        assertEquals(1.8F, hit(player, melee, 2), 1e-4);
        assertEquals(1.8F, hit(player, melee, 2), 1e-4);
        assertEquals(1.78F, hit(player, melee, 2), 1e-4);
        // Magic is a new damage type, so it starts again at 10%.
        assertEquals(1.8F, hit(player, player.damageSources().magic(), 2), 1e-4);

        // Out of the slot: the barrier closes on the next tick with its cooldown.
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, 0, null, 0);
        TestHost.tick(1);
        assertEquals(2.0F, hit(player, melee, 2), 1e-4);
        // Closing the barrier started its cooldown, so a new press is refused.
        assertFalse(press(player, skill, 1));
    }

    @Test
    void for3BarrierNeedsAndDrainsMagicule() {
        TestHost.reset();
        // 1,000 magicules are too few to open the barrier.
        ServerPlayer player = TestHost.player(1_000);
        ManasSkillInstance skill = TestHost.grant(player, fortuna(), false);
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, 0, fortuna(), 1);
        press(player, skill, 1);
        assertTrue(told(player, "galroro.skill.fortuna.barrier.insufficient_magicule"));
        assertFalse(skill.getOrCreateTag().getBoolean("FortunaBarrierActive"));

        TestHost.magicules(player, 5_000);
        player.messages.clear();
        press(player, skill, 1);
        assertTrue(skill.getTag().getBoolean("FortunaBarrierActive"));
        // 2,000 each second: two seconds paid, the third closes it.
        TestHost.tick(60);
        // 5,000 - 2,000 - 2,000 = 1,000; the third second can't be paid, so the barrier closes and
        // goes on cooldown.
        assertEquals(1_000, magicule(player), 1e-6);
        assertFalse(skill.getTag().getBoolean("FortunaBarrierActive"));
        assertTrue(told(player, "galroro.skill.fortuna.barrier.insufficient_magicule"));
        assertTrue(skill.onCoolDown(1));
    }

    @Test
    void for4SacredHakiFrightensTwoMobsAndCoatToggles() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(10_000);
        ManasSkillInstance skill = TestHost.grant(player, fortuna(), false);
        Witch a = TestHost.spawn(EntityType.WITCH, 3, 0, 0), b = TestHost.spawn(EntityType.WITCH, -3, 0, 0);
        ResourceLocation speed = ResourceLocation.fromNamespaceAndPath("galroro", "fortuna_sacred_haki_movement");

        press(player, skill, 2);
        TestHost.tick(15);
        assertNotNull(player.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(speed));
        assertTrue(a.hasEffect(TensuraMobEffects.FEAR) && b.hasEffect(TensuraMobEffects.FEAR));
        // 15 ticks of Sacred Haki cost 1,000 magicules and frightened both witches.
        assertEquals(9_000, magicule(player), 1e-6);
        SkillAPI.getSkillsFrom(player).handleSkillRelease(skill, 0, 2, false);
        // Releasing the key removes the speed modifier and sets a cooldown of 10 on mode 2.
        assertNull(player.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(speed));
        assertEquals(10, skill.getCoolDown(2));
        assertFalse(press(player, skill, 2));

        press(player, skill, 3);
        assertTrue(player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT)));
        // The coat costs 500: 9,000 becomes 8,500, and turning it off costs nothing.
        assertEquals(8_500, magicule(player), 1e-6);
        press(player, skill, 3);
        assertFalse(player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT)));
        assertEquals(8_500, magicule(player), 1e-6);

        // 499 is below the coat's 500 cost, so the press fails.
        TensuraStorages.getExistenceFrom(player).setMagicule(499);
        press(player, skill, 3);
        assertFalse(player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT)));
    }

    @Test
    void for5PassivesSpatialDamageAndWarpShotCost() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000);
        ManasSkillInstance skill = TestHost.grant(player, fortuna(), false);
        Witch witch = TestHost.spawn(EntityType.WITCH, 2, 0, 0);
        DamageSource spatial = player.damageSources().source(TensuraDamageTypes.SPACE_ATTACK, player);
        // Before the passives are on, a 1-point spatial hit takes exactly 1.
        assertEquals(1.0F, hit(witch, spatial, 1), 1e-4);

        SkillAPI.getSkillsFrom(player).handleSkillToggle(skill);
        assertEquals(70.0, player.getAttributeValue(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE), 1e-6);
        // With the passives on, the same 1-point spatial hit takes 6 health.
        assertEquals(6.0F, hit(witch, spatial, 1), 1e-4);
        TestHost.tick(100);
        assertEquals(1.0, skill.getMastery(), 1e-6);
        // 1,000 becomes 875 over the 100 ticks while the passives stay toggled on.
        assertEquals(875, magicule(player), 1e-6);

        // The warp-shot mixin asks getWarpShotMagiculeCost for the cost (mixins are not applied here).
        assertEquals(99.0, FortunaSkill.getWarpShotMagiculeCost(player, 99.0));
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, 0, fortuna(), 0);
        TestHost.tick(1);
        assertEquals(0.5, player.getAttributeValue(TensuraAttributes.WARP_SHOT), 1e-6);
        // Slotted in mode 0, the next tick sets Warp Shot to 0.5 and the cost drops from 99 to 30.
        assertEquals(30.0, FortunaSkill.getWarpShotMagiculeCost(player, 99.0));

        // An unpaid second turns the passives off.
        TensuraStorages.getExistenceFrom(player).setMagicule(10);
        // 10 magicules can't pay the next second, so the passives toggle off and the dodge bonus
        // is removed.
        TestHost.tick(20);
        assertFalse(skill.isToggled());
        assertTrue(told(player, "tensura.skill.lack_magicule.toggled_off"));
        assertEquals(0.0, player.getAttributeValue(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE), 1e-6);
    }
}
