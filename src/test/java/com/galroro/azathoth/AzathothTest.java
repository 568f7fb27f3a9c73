/*
 * Tests that drive the Azathoth skill through the same press, tick and release calls a key handler
 * makes, then check the world, the player's magicules, cooldowns, chat keys and sent packets. Each
 * test first calls TestHost.reset(). Most tests build a player through holder(), which starts at
 * 1,000,000 magicules, so costs read as plain subtraction. Tests that need ground lay a stone
 * floor and clear it in a finally block, so later tests in the shared level find air again. A
 * changed config value is restored in the same way.
 */
package com.galroro.azathoth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.azathoth.AzathothCombat;
import com.galroro.ability.skill.azathoth.AzathothSkill;
import com.galroro.client.AzathothChargeVisuals;
import com.galroro.config.AzathothConfig;
import com.galroro.network.AzathothChargeVisualPayload;
import com.galroro.registry.GalroRoDataComponents;
import com.galroro.registry.GalroRoSkills;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.menu.SpatialStorageMenu;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** Azathoth: acquisition, its six modes and the toggled defences. */
class AzathothTest {
    /**
     * Mode indices passed as the third argument of handleSkillPress and handleSkillRelease; every
     * test relies on this order of the skill's six modes.
     */
    private static final int SOUL = 0, VOID = 1, STORAGE = 2, SPATIAL = 3, DRAGONS = 4, CORE = 5;
    /**
     * A 200-block cube centred on the origin, large enough to hold every dragon and dropped item
     * these tests create near it.
     */
    private static final AABB WORLD = new AABB(-100, -100, -100, 100, 100, 100);

    /**
     * Max health is raised before setHealth because setHealth clamps to the current maximum, so a
     * 1000-health witch needs the attribute in place first.
     */
    private static Witch mob(double x, double z, float health) {
        Witch witch = TestHost.spawn(EntityType.WITCH, x, 0, z);
        witch.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        witch.setHealth(health);
        return witch;
    }

    /**
     * The skill is granted directly with the mastered flag false, skipping acquisition; the
     * 1,000,000 magicules are the base of every cost checked below.
     */
    private static ServerPlayer holder() {
        ServerPlayer player = TestHost.player(1_000_000);
        TestHost.grant(player, GalroRoSkills.AZATHOTH.get(), false);
        return player;
    }

    /**
     * orElseThrow fails the test at once if the player no longer holds the skill.
     */
    private static ManasSkillInstance azathoth(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.AZATHOTH.get()).orElseThrow();
    }

    /** Holds the skill key for {@code ticks} server ticks (0: a tap), then lets go. */
    private static void hold(ServerPlayer player, int mode, int ticks) {
        // Key slot 0 is pressed with the given mode, the server runs while the key is held, and
        // the release uses the same slot and mode.
        SkillAPI.getSkillsFrom(player).handleSkillPress(azathoth(player), 0, mode);
        TestHost.tick(ticks);
        SkillAPI.getSkillsFrom(player).handleSkillRelease(azathoth(player), 0, mode, false);
    }

    /**
     * Shift is held only around a zero-tick tap and is then dropped, so the tap counts as a sneak
     * press and later holds are plain; the tests use it to change sub-modes.
     */
    private static void sneakTap(ServerPlayer player, int mode) {
        player.setShiftKeyDown(true);
        hold(player, mode, 0);
        player.setShiftKeyDown(false);
    }

    private static double magicule(ServerPlayer player) {
        return TensuraStorages.getExistenceFrom(player).getMagicule();
    }

    /**
     * Only translatable messages count, and the key must match exactly; plain text messages are
     * ignored.
     */
    private static boolean told(ServerPlayer player, String key) {
        return player.messages.stream().anyMatch(m -> m.getContents() instanceof TranslatableContents text && text.getKey().equals(key));
    }

    /**
     * Summoned dragons are found as CloneEntity instances, so any other clone inside WORLD would
     * count too.
     */
    private static List<CloneEntity> dragons() {
        return StandInHost.level().getEntitiesOfClass(CloneEntity.class, WORLD);
    }

    /** Stone (or air) under y = 0 from x -5..5, z -5..30. */
    private static void floor(boolean stone) {
        // Flag 3 both updates neighbours and notifies clients; the 11 by 36 area reaches z 30, so
        // targets at z 8 and z 20 land on stone.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 30; z++)
            StandInHost.level().setBlock(new BlockPos(x, -1, z), (stone ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
    }

    /** A player with the four prerequisites (mastered unless named in {@code unmastered}). */
    private static ServerPlayer candidate(double magicules, String unmastered) {
        // The magicule amount is passed in, so a test can start a candidate above or below the
        // acquisition cost.
        ServerPlayer player = TestHost.player(magicules);
        // Each prerequisite's mastered flag is false only when its id equals unmastered; an empty
        // string masters all four.
        for (String id : List.of("raphael", "beelzebuth", "veldora", "velgrynd"))
            TestHost.grant(player, SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("galroro", id)), !id.equals(unmastered));
        return player;
    }

    /** What the player renderer mixin does for the main arm: AzathothChargeVisuals.renderArm; the batches drawn. */
    private static int coilFlushes(ServerPlayer player) {
        // The arm is drawn into a 65,536-byte immediate buffer, and endBatch forces every pending
        // batch out so flushes() counts them; 1 means the coil was drawn and 0 means nothing was
        // drawn.
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(1 << 16));
        AzathothChargeVisuals.renderArm(player, new ModelPart(), new PoseStack(), buffers, 0);
        buffers.endBatch();
        return buffers.flushes().size();
    }

    @Test
    void aza1FourMasteredPrerequisitesAwakenAzathothForHalfAMillionMagicules() {
        // Twenty ticks give the acquisition check a chance to run; it costs 500,000, leaving half
        // of the 1,000,000, and it keeps Velgrynd.
        TestHost.reset();
        ServerPlayer player = candidate(1_000_000, "");
        // Read before awakening so the +2 warp points below can be measured.
        int warpPoints = TensuraStorages.getPlayerDataFrom(player).getMaxWarpPoints();
        TestHost.tick(20);
        assertTrue(TestHost.has(player, GalroRoSkills.AZATHOTH.get()));
        assertTrue(TestHost.has(player, GalroRoSkills.VELGRYND.get()));
        assertEquals(500_000, magicule(player));
        assertEquals(warpPoints + 2, TensuraStorages.getPlayerDataFrom(player).getMaxWarpPoints());
    }

    @Test
    void acquisitionNeedsEveryPrerequisiteMasteredTheMagiculesAndNoOtherOwner() {
        // Three blocks are checked in turn: an unmastered prerequisite, one magicule too few, and
        // another owner; forgetting then frees the skill for the candidate.
        TestHost.reset();
        ServerPlayer player = candidate(1_000_000, "velgrynd");
        TestHost.tick(20);
        assertFalse(TestHost.has(player, GalroRoSkills.AZATHOTH.get()));
        // A mastery of 1,000,000 counts as mastered, so only the magicule check remains.
        SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.VELGRYND.get()).orElseThrow().setMastery(1_000_000);
        // One below the 500,000 cost; the assertion below shows that a refused attempt takes
        // nothing.
        TestHost.magicules(player, 499_999);
        TestHost.tick(20);
        assertFalse(TestHost.has(player, GalroRoSkills.AZATHOTH.get()));
        assertEquals(499_999, magicule(player));
        ServerPlayer owner = holder(); // owns the one Azathoth
        int warpPoints = TensuraStorages.getPlayerDataFrom(owner).getMaxWarpPoints();
        TestHost.magicules(player, 1_000_000);
        TestHost.tick(20);
        assertFalse(TestHost.has(player, GalroRoSkills.AZATHOTH.get()));
        SkillAPI.getSkillsFrom(owner).forgetSkill(GalroRoSkills.AZATHOTH.get());
        // Forgetting takes back the two warp points that acquisition added.
        assertEquals(warpPoints - 2, TensuraStorages.getPlayerDataFrom(owner).getMaxWarpPoints());
        TestHost.tick(20);
        assertTrue(TestHost.has(player, GalroRoSkills.AZATHOTH.get()));
    }

    @Test
    void aza2SoulGluttonyHeldOnAWeakMobConsumesItsSoul() {
        // A 20-health witch counts as weak here; a 25-tick hold is long enough to finish the
        // consumption.
        TestHost.reset();
        ServerPlayer player = holder();
        Witch witch = mob(0, 5, 20);
        TensuraStorages.getExistenceFrom(witch).setMagicule(300);
        hold(player, SOUL, 25);
        assertTrue(witch.isRemoved());
        // 5,000 paid; 300 magicules + 20 health x 10 recovered; 10% of its 300 EP split to max magicule and aura
        assertEquals(1_000_000 - 5_000 + 300 + 200 + 15, magicule(player));
        // The other half of the 30 EP share lifts max magicule from 1,000,000 to 1,000,015.
        assertEquals(1_000_015, player.getAttribute(TensuraAttributes.MAX_MAGICULE).getValue());
    }

    @Test
    void soulGluttonyAreaTakesBothWeakMobsButStrongOnesOnlyWhenWeakened() {
        // A 1000-health witch survives a full hold; in area mode a 10-tick hold is too short, and
        // a full one takes both weak witches plus the strong one once it is at a tenth of its
        // health.
        TestHost.reset();
        ServerPlayer player = holder();
        Witch strong = mob(0, 5, 1000);
        hold(player, SOUL, 25);
        assertFalse(strong.isRemoved());
        Witch first = mob(-3, 5, 20), second = mob(3, 8, 20);
        sneakTap(player, SOUL); // area mode
        hold(player, SOUL, 10); // let go too early
        assertFalse(first.isRemoved());
        // 100 of its 1000 max health, low enough for the area hold below to take it.
        strong.setHealth(100);
        hold(player, SOUL, 25);
        assertTrue(first.isRemoved() && second.isRemoved() && strong.isRemoved());
    }

    @Test
    void aza3VoidCollapseChargedOnASwordStrikesTheMobWithDarkness() {
        // 600 ticks charge the held sword; the charge is stored on the item as a data component,
        // and the cooldown of 150 is a quarter of the 600 charged ticks.
        TestHost.reset();
        ServerPlayer player = holder();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        Witch witch = mob(0, 2, 1000);
        // Cleared so that getLast below returns the payload from this charge and not one left from
        // earlier.
        NetworkManager.SENT.clear();
        hold(player, VOID, 600); // half of the 60 s charge
        ManasSkillInstance instance = azathoth(player);
        assertEquals(600, player.getMainHandItem().get(GalroRoDataComponents.AZATHOTH_CHARGE.get()).ticks());
        // 1,000,000 - 950,000 = 50,000 paid for this charge.
        assertEquals(950_000, magicule(player));
        assertEquals(150, instance.getCoolDown(VOID));
        AzathothChargeVisualPayload last = (AzathothChargeVisualPayload) NetworkManager.SENT.getLast();
        assertTrue(last.active() && last.weaponToken() != null);
        assertTrue(AzathothChargeVisuals.active(player)); // what the hand and item renderer mixins ask

        player.attack(witch);
        assertEquals(1000 - 500.1F, witch.getHealth(), 0.01F); // 1000 x 0.5 + 10% of the attack damage (1)
        // The hit consumes the charge: the component is gone and the client side no longer reports
        // an active charge.
        assertNull(player.getMainHandItem().get(GalroRoDataComponents.AZATHOTH_CHARGE.get()));
        assertFalse(AzathothChargeVisuals.active(player));
    }

    @Test
    void voidChargeOnTheBareHandNeedsAnEmptyHandAndIsLostWhenTheHeldItemChanges() {
        // With slot 0 selected and empty, a 120-tick hold charges the bare hand; its cooldown of
        // 30 is again a quarter of the charged ticks.
        TestHost.reset();
        ServerPlayer player = holder();
        Witch witch = mob(0, 2, 1000);
        // The sword sits in slot 1 while the selected slot 0 stays empty.
        player.getInventory().setItem(1, new ItemStack(Items.DIAMOND_SWORD));
        hold(player, VOID, 120);
        assertEquals(30, azathoth(player).getCoolDown(VOID));
        assertEquals(1, coilFlushes(player)); // the coil the hand renderer mixin draws round the bare arm
        // Pressing again is refused while the 30-tick cooldown runs.
        assertFalse(SkillAPI.getSkillsFrom(player).handleSkillPress(azathoth(player), 0, VOID));
        player.getInventory().selected = 1;
        player.attack(witch); // a weapon in hand: an ordinary hit
        // 1000 - 999: only the plain 1-damage punch, and the bare-hand charge is kept.
        assertEquals(999, witch.getHealth(), 0.01F);
        player.getInventory().selected = 0;
        // Clearing the hurt-immunity window stops the second hit being ignored right after the
        // first.
        witch.invulnerableTime = 0;
        player.attack(witch);
        assertEquals(999 - 100, witch.getHealth(), 0.01F);
        assertEquals(0, coilFlushes(player));

        // The cooldown is cleared so that a new charge can start at once.
        azathoth(player).setCoolDown(0, VOID);
        SkillAPI.getSkillsFrom(player).handleSkillPress(azathoth(player), 0, VOID);
        TestHost.tick(40);
        player.getInventory().selected = 1; // what the inventory packet mixin reports after a slot change
        // Called between the slot change and the release, so the release finds no charge to
        // finish.
        AzathothCombat.cancelChargeIfItemChanged(player);
        SkillAPI.getSkillsFrom(player).handleSkillRelease(azathoth(player), 0, VOID, false);
        assertNull(player.getMainHandItem().get(GalroRoDataComponents.AZATHOTH_CHARGE.get()));
        // A cancelled charge sets no cooldown and leaves no READY tag in the skill's data.
        assertEquals(0, azathoth(player).getCoolDown(VOID));
        assertFalse(azathoth(player).getOrCreateTag().contains(AzathothCombat.READY));
    }

    @Test
    void aza4ImaginarySpaceOpensA540SlotStorageThatIsDroppedOnForget() {
        // A 900-stick stack, well over the normal 64, is put in slot 100 and must survive
        // reopening, then drop as one item entity when the skill is forgotten.
        TestHost.reset();
        ServerPlayer player = holder();
        hold(player, STORAGE, 0);
        SpatialStorageMenu menu = (SpatialStorageMenu) player.containerMenu;
        assertEquals(540, menu.getContainer().getContainerSize());
        menu.getContainer().setItem(100, new ItemStack(Items.STICK, 900));
        player.closeContainer();
        hold(player, STORAGE, 0);
        assertEquals(900, ((SpatialStorageMenu) player.containerMenu).getContainer().getItem(100).getCount());
        SkillAPI.getSkillsFrom(player).forgetSkill(GalroRoSkills.AZATHOTH.get());
        // The dropped entity keeps the full count of 900 in one stack.
        assertEquals(900, StandInHost.level().getEntitiesOfClass(ItemEntity.class, WORLD).getFirst().getItem().getCount());
    }

    @Test
    void aza5SpacetimeDominationTeleportsToTheGroundLookedAt() {
        // The floor is removed in finally even if an assertion fails, so later tests see air below
        // y 0.
        TestHost.reset();
        try {
            floor(true);
            ServerPlayer player = holder();
            player.setXRot(10); // the look meets the floor about 9 blocks ahead
            hold(player, SPATIAL, 0);
            // The .5 offsets are the centre of block (0, 8); y 0 is the top of the stone at y -1.
            assertEquals(new Vec3(0.5, 0, 8.5), player.position());
            // 1,000,000 - 996,000 = 4,000 for one jump, with a cooldown of 5.
            assertEquals(996_000, magicule(player));
            assertEquals(5, azathoth(player).getCoolDown(SPATIAL));
        } finally {
            floor(false);
        }
    }

    @Test
    void spatialSubModesCycleToPortalAndToClonesAndNoSafeSpotCostsNothing() {
        // With no floor there is no place to land, so the jump fails with a message and takes no
        // magicules.
        TestHost.reset();
        ServerPlayer player = holder();
        hold(player, SPATIAL, 0); // nothing to stand on
        assertTrue(told(player, "tensura.ability.activation_failed"));
        assertEquals(1_000_000, magicule(player));
        try {
            floor(true);
            // Summons one dragon, which the clone sub-mode uses below as a jump target.
            hold(player, DRAGONS, 0);
            CloneEntity dragon = dragons().getFirst();
            sneakTap(player, SPATIAL);
            assertTrue(((AzathothSkill) azathoth(player).getSkill()).canPortal(azathoth(player), player));
            sneakTap(player, SPATIAL);
            // The dragon is moved on top of the floor at z 20, and the jump lands on the centre of
            // its block.
            dragon.setPos(3, 0, 20);
            hold(player, SPATIAL, 0);
            assertEquals(new Vec3(3.5, 0, 20.5), player.position());
        } finally {
            floor(false);
        }
    }

    @Test
    void aza6DragonLiberationSummonsFightingDragonsUpToTheCap() {
        TestHost.reset();
        // The cooldown is saved and set to 0 so four summons fit in one test, then restored in
        // finally.
        int cooldown = AzathothConfig.settings().dragonCooldownSeconds;
        AzathothConfig.settings().dragonCooldownSeconds = 0;
        try {
            floor(true);
            ServerPlayer player = holder();
            hold(player, DRAGONS, 0);
            CloneEntity oldest = dragons().getFirst();
            for (int i = 0; i < 3; i++) {
                TestHost.tick(1);
                hold(player, DRAGONS, 0);
            }
            // Four summons with a cap of three: the first dragon is removed to make room.
            assertEquals(3, dragons().size());
            assertTrue(oldest.isRemoved());
            // 1,000,000 - 800,000 = 200,000 spent over the four summons.
            assertEquals(800_000, magicule(player));
            Witch witch = mob(0, 12, 1000);
            TestHost.tick(20);
            // Twenty ticks let the dragons attack a witch at z 12 on their own.
            assertTrue(witch.getHealth() < 1000);
            // CORE mode does nothing yet but send the coming_soon message.
            hold(player, CORE, 0);
            assertTrue(told(player, "galroro.skill.azathoth.coming_soon"));
        } finally {
            AzathothConfig.settings().dragonCooldownSeconds = cooldown;
            floor(false);
        }
    }

    @Test
    void dragonSubmodesCycleWithoutSummoningFrostDragonsTakeHalfAndForgettingRecallsThem() {
        // Two sneak taps only cycle the sub-mode and summon nothing; the next plain hold summons a
        // frost dragon.
        TestHost.reset();
        try {
            floor(true);
            ServerPlayer player = holder();
            sneakTap(player, DRAGONS);
            sneakTap(player, DRAGONS); // scorching -> storm -> frost
            assertTrue(dragons().isEmpty());
            hold(player, DRAGONS, 0);
            assertFalse(SkillAPI.getSkillsFrom(player).handleSkillPress(azathoth(player), 0, DRAGONS)); // 60 s cooldown
            CloneEntity frost = dragons().getFirst();
            float health = frost.getHealth();
            frost.hurt(player.damageSources().generic(), 10);
            // 10 generic damage takes only 5 from the frost dragon.
            assertEquals(health - 5, frost.getHealth(), 0.01F);
            SkillAPI.getSkillsFrom(player).forgetSkill(GalroRoSkills.AZATHOTH.get());
            // Forgetting the skill recalls its dragons as well.
            assertTrue(frost.isRemoved());
        } finally {
            floor(false);
        }
    }

    @Test
    void aza7ToggledDefencesCutPhysicalAndUltimateDamageAndShatterBarriers() {
        // Before the toggle, a 10-damage mob hit takes the full 10; after it the same hit takes 3
        // and an ultimate skill's darkness hit takes 2.
        TestHost.reset();
        ServerPlayer player = holder();
        Witch witch = mob(0, 2, 20);
        player.hurt(player.damageSources().mobAttack(witch), 10);
        assertEquals(10, player.getHealth(), 0.01F);
        SkillAPI.getSkillsFrom(player).handleSkillToggle(azathoth(player));
        player.setHealth(20);
        // The hurt-immunity window is cleared before each hit so that no hit is ignored.
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().mobAttack(witch), 10);
        assertEquals(17, player.getHealth(), 0.01F);
        player.invulnerableTime = 0;
        // The witch gets Hell Sniper so that the source below is made by a skill and not by a mob
        // attack.
        ManasSkillInstance sniper = TestHost.grant(witch, GalroRoSkills.HELL_SNIPER.get(), false);
        player.hurt(GalroRoSkills.HELL_SNIPER.get().createSource(sniper, witch, TensuraDamageTypes.DARKNESS_ELEMENTAL, 0), 10);
        assertEquals(15, player.getHealth(), 0.01F);

        // One attack by the toggled player removes the barrier entity outright.
        BarrierEntity barrier = TestHost.spawn(MiscEntityTypes.BARRIER.get(), 0, 0, 3);
        player.attack(barrier);
        assertTrue(barrier.isRemoved());
    }
}
