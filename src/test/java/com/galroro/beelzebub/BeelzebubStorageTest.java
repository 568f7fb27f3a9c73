/*
 * Tests for Beelzebub's stomach, driven by key taps in MODE_PREDATION and MODE_STOMACH. Predation
 * targets what stands about three blocks in front of the player: a water source goes into a fluid
 * map keyed by fluid id, a creature becomes a captured-entity item in the spatial storage, and
 * players, filtered items and empty air are refused with chat keys. Stomach mode opens a
 * SpatialStorageMenu on the server and a BeelzebubStorageScreen on the client for the same
 * container id. Fluid extraction requests are answered only for the open menu's id, with an empty
 * bucket and at least a bucket's volume stored.
 */
package com.galroro.beelzebub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.beelzebub.BeelzebubSkill;
import com.galroro.ability.skill.beelzebub.PredationFilter;
import com.galroro.client.screen.BeelzebubStorageScreen;
import com.galroro.item.beelzebub.CapturedEntityItem;
import com.galroro.network.RequestBeelzebubFluidExtractPayload;
import com.galroro.network.SyncPredationFilterPayload;
import com.galroro.network.UpdatePredationFilterPayload;
import com.galroro.registry.GalroRoItems;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.menu.SpatialStorageMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** BEEL-2: Beelzebub's stomach: predation into it, its screen, fluid extraction and captured creatures. */
class BeelzebubStorageTest {
    /**
     * The key under which getStoredFluids reports drunk water.
     */
    private static final ResourceLocation WATER = ResourceLocation.withDefaultNamespace("water");

    /**
     * Grants the skill unmastered and returns its instance; orElseThrow fails the test if the
     * grant did not take.
     */
    private static ManasSkillInstance beelzebub(ServerPlayer player) {
        TestHost.grant(player, GalroRoSkills.BEELZEBUB.get(), false);
        return SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.BEELZEBUB.get()).orElseThrow();
    }

    /** A key press of the given mode, as the host's key handler sends it. */
    private static void press(ServerPlayer player, ManasSkillInstance instance, int mode) {
        // Press and release in the same tick, a tap with no hold time.
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, mode);
        SkillAPI.getSkillsFrom(player).handleSkillRelease(instance, 0, mode, false);
    }

    private static SpatialStorageContainer storage(ServerPlayer player, ManasSkillInstance instance) {
        // Storage contents are read through the skill with the level's registry access.
        return ((BeelzebubSkill) instance.getSkill()).getSpatialStorage(instance, player.level().registryAccess());
    }

    private static int count(ServerPlayer player, Item item) {
        int count = 0;
        // Sums every slot, so items split over several stacks are all counted.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).is(item)) count += player.getInventory().getItem(slot).getCount();
        return count;
    }

    /** Predation on a water source in the player's line of sight; returns what is left in its place. */
    private static BlockState drinkWater(ServerPlayer player, ManasSkillInstance instance) {
        BlockPos source = BlockPos.containing(0, 1, 3);
        // Flag 3 sends the update to clients; the state read back afterwards shows whether
        // predation removed the source.
        StandInHost.level().setBlock(source, Blocks.WATER.defaultBlockState(), 3);
        press(player, instance, BeelzebubSkill.MODE_PREDATION);
        return StandInHost.level().getBlockState(source);
    }

    static boolean told(ServerPlayer player, String key) {
        return player.messages.stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    @Test
    void stomachModeOpensBeelzebubStorageScreen() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        ManasSkillInstance instance = beelzebub(player);
        BeelzebubSkill skill = (BeelzebubSkill) instance.getSkill();
        // The two stacks fill slots 0 and 1 in this order, as the screen checks below expect.
        skill.addItemToSpatialStorage(instance, player, new ItemStack(Items.GOLD_INGOT, 12));
        skill.addItemToSpatialStorage(instance, player, new ItemStack(Items.STICK, 64));
        press(player, instance, BeelzebubSkill.MODE_STOMACH);

        SpatialStorageMenu menu = assertInstanceOf(SpatialStorageMenu.class, player.containerMenu);
        assertSame(instance, menu.getSkillInstance());
        BeelzebubStorageScreen screen = assertInstanceOf(BeelzebubStorageScreen.class, Minecraft.getInstance().screen);
        // The same container id ties the client screen to the server menu.
        assertEquals(menu.containerId, screen.getMenu().containerId);
        SpatialStorageContainer shown = screen.getMenu().getContainer();
        assertEquals(menu.getContainer().getContainerSize(), shown.getContainerSize());
        assertTrue(ItemStack.matches(new ItemStack(Items.GOLD_INGOT, 12), shown.getItem(0)));
        assertTrue(ItemStack.matches(new ItemStack(Items.STICK, 64), shown.getItem(1)));
        // Dirt shift-clicked into the stomach while the screen is open reaches it on the next broadcast.
        player.getInventory().setItem(0, new ItemStack(Items.DIRT));
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        menu.broadcastChanges();
        // Slot 2 is the first free one after the gold and the sticks.
        assertTrue(ItemStack.matches(new ItemStack(Items.DIRT), shown.getItem(2)));
        // Opening the screen asked for the predation filter, and the server answered.
        assertInstanceOf(SyncPredationFilterPayload.class, NetworkManager.SENT.getLast());
    }

    @Test
    void waterDrunkByPredationIsDrawnOffIntoAnEmptyBucket() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        ManasSkillInstance instance = beelzebub(player);
        // The source turns to air and exactly one bucket's volume is stored under water.
        assertTrue(drinkWater(player, instance).isAir());
        assertEquals(Map.of(WATER, BeelzebubSkill.BUCKET_VOLUME), BeelzebubSkill.getStoredFluids(instance));

        // Two empty buckets; drawing one leaves one water bucket and one empty bucket.
        player.getInventory().add(new ItemStack(Items.BUCKET, 2));
        press(player, instance, BeelzebubSkill.MODE_STOMACH);
        BeelzebubStorageScreen screen = (BeelzebubStorageScreen) Minecraft.getInstance().screen;
        // The fluid column sits left of the panel; a left click on its first cell draws one bucket.
        Minecraft.getInstance().mouseX = screen.getGuiLeft() - 20;
        Minecraft.getInstance().mouseY = screen.getGuiTop() + 1;
        // Button 0 is the left button.
        Minecraft.getInstance().pressMouse(0);
        assertEquals(1, count(player, Items.WATER_BUCKET));
        assertEquals(1, count(player, Items.BUCKET));
        // The map held exactly one bucket's volume, so the entry goes once it is drawn.
        assertTrue(BeelzebubSkill.getStoredFluids(instance).isEmpty());
    }

    @Test
    void extractionNeedsTheOpenMenuAFullBucketsWorthAndAnEmptyBucket() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        ManasSkillInstance instance = beelzebub(player);
        // Leaves exactly one bucket's volume of water stored.
        drinkWater(player, instance);

        // No Beelzebub menu open: ignored.
        NetworkManager.sendToServer(new RequestBeelzebubFluidExtractPayload(0, WATER));
        press(player, instance, BeelzebubSkill.MODE_STOMACH);
        int id = player.containerMenu.containerId;
        // The menu id is right but the inventory has no bucket, so the player is told there is
        // none.
        NetworkManager.sendToServer(new RequestBeelzebubFluidExtractPayload(id, WATER));
        assertTrue(told(player, "galroro.skill.beelzebuth.fluid.no_bucket"));
        player.getInventory().add(new ItemStack(Items.BUCKET));
        // A wrong menu id is ignored; lava was never drunk, so asking for it reports not enough.
        NetworkManager.sendToServer(new RequestBeelzebubFluidExtractPayload(id + 1, WATER));
        NetworkManager.sendToServer(new RequestBeelzebubFluidExtractPayload(id, ResourceLocation.withDefaultNamespace("lava")));
        assertTrue(told(player, "galroro.skill.beelzebuth.fluid.not_enough"));
        // Neither refused request took water or the bucket.
        assertEquals(BeelzebubSkill.BUCKET_VOLUME, BeelzebubSkill.getStoredFluids(instance).get(WATER));
        assertEquals(1, count(player, Items.BUCKET));

        // The first request draws the only bucket's worth; the second finds nothing left, so only
        // one water bucket results.
        NetworkManager.sendToServer(new RequestBeelzebubFluidExtractPayload(id, WATER));
        NetworkManager.sendToServer(new RequestBeelzebubFluidExtractPayload(id, WATER));
        assertEquals(1, count(player, Items.WATER_BUCKET));
        assertTrue(BeelzebubSkill.getStoredFluids(instance).isEmpty());
    }

    @Test
    void predationSwallowsACreatureWholeAndItsItemLetsItOut() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        ManasSkillInstance instance = beelzebub(player);
        // The fox stands in front of the player at 3 health, which the released copy must keep.
        Fox fox = TestHost.spawn(EntityType.FOX, 0, 1.3, 3);
        fox.setHealth(3.0F);
        press(player, instance, BeelzebubSkill.MODE_PREDATION);

        assertTrue(fox.isRemoved());
        // The stomach was empty, so the capture lands in slot 0.
        ItemStack captured = storage(player, instance).getItem(0);
        assertTrue(captured.is(GalroRoItems.CAPTURED_ENTITY.get()));
        assertSame(EntityType.FOX, CapturedEntityItem.getCapturedType(captured));

        // A copy goes in the hand, so using it shrinks only the hand stack and leaves the stored
        // item alone.
        player.setItemInHand(InteractionHand.MAIN_HAND, captured.copy());
        player.getItemInHand(InteractionHand.MAIN_HAND).use(player.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty());
        // Released foxes are looked for within 8 blocks of the player.
        List<Fox> released = StandInHost.level().getEntitiesOfClass(Fox.class, player.getBoundingBox().inflate(8));
        assertEquals(1, released.size());
        assertEquals(3.0F, released.getFirst().getHealth());
        // The released fox keeps the captured health but has a new UUID, so it is a fresh entity.
        assertFalse(released.getFirst().getUUID().equals(fox.getUUID()));
    }

    @Test
    void predationRefusesPlayersFilteredCapturesAndEmptyAir() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        ManasSkillInstance instance = beelzebub(player);
        // Nothing stands in front of the player, so predation reports no target.
        press(player, instance, BeelzebubSkill.MODE_PREDATION);
        assertTrue(told(player, "galroro.skill.beelzebuth.predation.no_target"));

        ServerPlayer other = TestHost.player();
        // Another player in the target spot is refused and stays in the world; it is then moved
        // away so the fox below is the target.
        other.setPos(0, 0, 3);
        press(player, instance, BeelzebubSkill.MODE_PREDATION);
        assertTrue(told(player, "galroro.skill.beelzebuth.predation.cannot_capture"));
        assertFalse(other.isRemoved());
        other.setPos(0, 0, -30);

        // A captured creature on the filter stays out of the stomach, and so stays in the world.
        PredationFilter.set(player, List.of(GalroRoItems.CAPTURED_ENTITY.getId()));
        Fox fox = TestHost.spawn(EntityType.FOX, 0, 1.3, 3);
        press(player, instance, BeelzebubSkill.MODE_PREDATION);
        assertTrue(told(player, "galroro.skill.beelzebuth.predation.refused"));
        assertFalse(fox.isRemoved());
        assertTrue(storage(player, instance).isEmpty());
        // A captured-entity stack with no creature stored in it reports no type.
        assertNull(CapturedEntityItem.getCapturedType(new ItemStack(GalroRoItems.CAPTURED_ENTITY.get())));
    }
}
