/*
 * Tests the Shub-Niggurath warehouse both through the client screen and through the action payload
 * the screen sends. holder() builds a fresh player with two mastered skills and Shub-Niggurath in
 * ability slot 0. act() then sends action 0 to copy, 1 to synthesize or 2 to prepare a gift, and a
 * mode-1 skill press delivers a prepared gift to the looked-at entity. Results are read from the
 * player's messages, the last OpenShubWarehousePayload recorded in NetworkManager.SENT, the
 * archived skill list and the base maximum magicule. The extra recipe is added to the shared
 * config once before all tests and removed after them.
 */
package com.galroro.shub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.shubniggurath.ShubNiggurathWarehouse;
import com.galroro.client.screen.ShubWarehouseScreen;
import com.galroro.config.ShubNiggurathConfig;
import com.galroro.network.OpenShubWarehousePayload;
import com.galroro.network.RequestShubWarehouseActionPayload;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SHUB-2..5: the warehouse screen, copy, synthesis and gift, driven as a player would. */
class ShubNiggurathWarehouseTest {
    /**
     * POISON and BREATH are the two materials every holder starts with, SAGE is what RECIPE
     * yields, SPATIAL starts unarchived, and HAKI is learnt and lost before any scan.
     */
    private static final ResourceLocation POISON = tensura("poison"), BREATH = tensura("flame_breath"),
            SAGE = tensura("sage"), SPATIAL = tensura("spatial_manipulation"), HAKI = tensura("haki");
    // None of the default recipes has all three skills in the stand-in registry, so the tests add one.
    private static final String RECIPE = "tensura:flame_breath+tensura:poison=tensura:sage";

    /**
     * Pairs the player with the Shub-Niggurath instance, so tests can press it and read its
     * mastery and tag.
     */
    private record Holder(ServerPlayer player, ManasSkillInstance shub) {
    }

    @BeforeAll
    static void addRecipe() {
        TestHost.reset();
        ShubNiggurathConfig.get().ShubNiggurath.creationRecipes.add(RECIPE);
    }

    @AfterAll
    static void removeRecipe() {
        // Removing the same string after the class keeps the added recipe out of the shared config
        // afterwards.
        ShubNiggurathConfig.get().ShubNiggurath.creationRecipes.remove(RECIPE);
    }

    /** The client's player, 1M magicules, mastered poison and flame breath, then Shub-Niggurath in slot 0 (archive: both). */
    private static Holder holder() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        TestHost.grant(player, skill(POISON), true);
        TestHost.grant(player, skill(BREATH), true);
        ManasSkillInstance shub = TestHost.grant(player, GalroRoSkills.SHUB_NIGGURATH.get(), false);
        // Preset 0, slot 0, mode 0. The last refusal in the not-archived test shows warehouse
        // actions fail with this slot emptied.
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, 0, GalroRoSkills.SHUB_NIGGURATH.get(), 0);
        // Grant messages are cleared, so keys() and lastKey() only see what the test itself
        // causes.
        player.messages.clear();
        return new Holder(player, shub);
    }

    @Test
    void pressOpensTheWarehouseScreenAndItsSynthesizeClickReachesTheServer() {
        Holder h = holder();
        SkillAPI.getSkillsFrom(h.player).handleSkillPress(h.shub, 0, 0);
        Minecraft mc = Minecraft.getInstance();
        ShubWarehouseScreen screen = assertInstanceOf(ShubWarehouseScreen.class, mc.screen);
        // The open payload carries the archive at this point: flame breath, then poison.
        assertEquals(List.of(BREATH, POISON), lastOpen().skills());

        // Centres a 233 by 140 panel; for example, a screen 433 wide gives left = 100. The clicks
        // below are offsets from that corner.
        int left = (screen.width - 233) / 2, top = (screen.height - 140) / 2;
        click(left + 10, top + 45);   // list row 0: flame breath
        click(left + 135, top + 73);  // input A
        click(left + 10, top + 58);   // list row 1: poison, dragged ...
        // Pressing on the poison row and releasing over input B drags it there, so both inputs are
        // filled.
        screen.mouseReleased(left + 199, top + 73, 0); // ... onto input B
        // The mouse hovers the synthesize button, and the rendered frame's only tooltip must be
        // the confirm text, which appears only when A + B match a recipe.
        mc.mouseX = left + 165;
        mc.mouseY = top + 120;
        assertEquals(List.of(Component.translatable("galroro.skill.shub_niggurath.create.confirm").getString()),
                mc.renderFrame(0.0F, 1.0F).tooltips()); // A + B has a recipe: synthesize is offered
        mc.pressMouse(0);             // synthesize

        assertTrue(TestHost.has(h.player, skill(SAGE)));
        // The server reopens the warehouse with the new archive.
        assertEquals(List.of(BREATH, POISON, SAGE), lastOpen().skills());
        // A different screen instance proves the warehouse was reopened, not merely updated.
        assertNotSame(screen, assertInstanceOf(ShubWarehouseScreen.class, mc.screen));
    }

    @Test
    void copyGrantsALostArchivedSkillForPermanentEp() {
        Holder h = holder();
        // Forgetting poison keeps it in the archive, which is what makes it copyable.
        SkillAPI.getSkillsFrom(h.player).forgetSkill(POISON);
        act(0, POISON, null);

        ManasSkillInstance copy = SkillAPI.getSkillsFrom(h.player).getSkill(POISON).orElseThrow();
        assertEquals(0, copy.getMastery());
        assertTrue(copy.getTag().getBoolean("GiftedInstance") && copy.getTag().getBoolean("NoMagiculeCost"));
        // 1,000,000 to 980,000: the copy takes 20,000 from base maximum magicule, not from current
        // magicule.
        assertEquals(980_000, EnergyHelper.getBaseMaxMagicule(h.player), 1e-6);
        // A successful copy raises Shub-Niggurath's mastery from 0 to 1.
        assertEquals(1, h.shub.getMastery());
        assertTrue(keys(h.player).contains("galroro.skill.shub_niggurath.copy.success"));

        // 300 s cooldown on copying.
        SkillAPI.getSkillsFrom(h.player).forgetSkill(BREATH);
        // Flame breath is archived and no longer held, yet the copy is refused because the first
        // copy started the cooldown.
        act(0, BREATH, null);
        assertFalse(TestHost.has(h.player, skill(BREATH)));
        assertEquals("galroro.skill.shub_niggurath.warehouse.cooldown", lastKey(h.player));
    }

    @Test
    void synthesisConsumesBothMaterialsAndPermanentEp() {
        Holder h = holder();
        // Breath and poison match RECIPE. Both are removed from the player but stay archived, and
        // SAGE is archived as well.
        act(1, BREATH, POISON);

        assertTrue(TestHost.has(h.player, skill(SAGE)));
        assertFalse(TestHost.has(h.player, skill(POISON)) || TestHost.has(h.player, skill(BREATH)));
        assertTrue(ShubNiggurathWarehouse.readArchivedSkills(h.shub).containsAll(List.of(POISON, BREATH, SAGE)));
        // 1,000,000 to 950,000: synthesis costs 50,000 of base maximum.
        assertEquals(950_000, EnergyHelper.getBaseMaxMagicule(h.player), 1e-6);
        assertTrue(keys(h.player).containsAll(List.of("galroro.skill.shub_niggurath.create.success",
                "galroro.skill.shub_niggurath.create.materials_consumed")));

        // The second synthesis is answered with the cooldown message, so the cooldown check is
        // reached before any material check.
        act(1, POISON, BREATH);
        assertEquals("galroro.skill.shub_niggurath.warehouse.cooldown", lastKey(h.player));
    }

    @Test
    void giftGoesToTheLookedAtTamedMobButNotToAStranger() {
        Holder h = holder();
        // The fox, three blocks ahead on +z and owned by the player, counts as tamed; the stranger
        // stands three blocks behind on -z.
        Fox fox = TestHost.spawn(EntityType.FOX, h.player.getX(), h.player.getY(), h.player.getZ() + 3);
        TensuraStorages.getExistenceFrom(fox).setPermanentOwner(h.player.getUUID());
        ServerPlayer stranger = TestHost.player();
        stranger.setPos(h.player.getX(), h.player.getY(), h.player.getZ() - 3);

        // Preparing a gift switches slot 0 to mode 1, so the next press delivers instead of
        // opening the screen.
        act(2, POISON, null);
        assertEquals(1, TensuraStorages.getAbilityFrom(h.player).getAbilitySlot(0, 0).getMode());
        assertEquals("galroro.skill.shub_niggurath.gift.prepared", lastKey(h.player));

        face(h.player, stranger);
        // Looking at an unowned player gives invalid_target and grants nothing.
        SkillAPI.getSkillsFrom(h.player).handleSkillPress(h.shub, 0, 1);
        assertEquals("galroro.skill.shub_niggurath.gift.invalid_target", lastKey(h.player));
        assertFalse(TestHost.has(stranger, skill(POISON)));

        face(h.player, fox);
        SkillAPI.getSkillsFrom(h.player).handleSkillPress(h.shub, 0, 1);
        assertTrue(TestHost.has(fox, skill(POISON)));
        // 1,000,000 to 750,000: the gift takes 250,000 from current magicule.
        assertEquals(750_000, TensuraStorages.getExistenceFrom(h.player).getMagicule(), 1e-6);
        assertTrue(keys(h.player).contains("galroro.skill.shub_niggurath.gift.success"));
        assertFalse(ShubNiggurathWarehouse.hasPendingGift(h.shub));
        // Delivery clears the pending gift and puts the slot back on mode 0.
        assertEquals(0, TensuraStorages.getAbilityFrom(h.player).getAbilitySlot(0, 0).getMode());
    }

    @Test
    void warehouseActionsOnSkillsThatAreNotArchivedOrNotHeldAreRefusedForFree() {
        Holder h = holder();
        // Each refusal below is checked by its last message key, and the checks at the end confirm
        // none of them cost base maximum or mastery.
        act(0, SPATIAL, null);
        assertEquals("galroro.skill.shub_niggurath.copy.not_archived", lastKey(h.player));
        act(2, SPATIAL, null);
        assertEquals("galroro.skill.shub_niggurath.copy.failed", lastKey(h.player));
        act(1, SPATIAL, POISON);
        assertEquals("galroro.skill.shub_niggurath.create.missing_information", lastKey(h.player));
        // The same skill in both inputs is refused the same way as an unarchived input.
        act(1, POISON, POISON);
        assertEquals("galroro.skill.shub_niggurath.create.missing_information", lastKey(h.player));
        act(0, POISON, null); // already held
        assertEquals("galroro.skill.shub_niggurath.copy.failed", lastKey(h.player));
        SkillAPI.getSkillsFrom(h.player).forgetSkill(BREATH);
        // Both are archived, but flame breath is no longer held, so the materials are missing.
        act(1, POISON, BREATH); // archived but no longer held
        assertEquals("galroro.skill.shub_niggurath.create.missing_materials", lastKey(h.player));
        assertFalse(TestHost.has(h.player, skill(SAGE)) || TestHost.has(h.player, skill(SPATIAL)));
        assertEquals(1_000_000, EnergyHelper.getBaseMaxMagicule(h.player), 1e-6);
        assertEquals(0, h.shub.getMastery());

        // Shub-Niggurath must sit in the named slot of the active preset.
        TensuraStorages.getAbilityFrom(h.player).setAbilitySlot(0, 0, null, 0);
        SkillAPI.getSkillsFrom(h.player).forgetSkill(POISON);
        act(0, POISON, null);
        assertEquals("tensura.ability.activation_failed", lastKey(h.player));
        assertFalse(TestHost.has(h.player, skill(POISON)));
    }

    @Test
    void scanArchivesHeldSkillsAndRemovalArchivesLostOnesButNotTemporaryOrUltimatesBeforeMastery() {
        Holder h = holder();
        // Held without mastery, and still archived by the scan.
        TestHost.grant(h.player, skill(SPATIAL), false);
        ManasSkillInstance temporary = skill(SAGE).createDefaultInstance();
        // Given a removal time, so it is gone within the 25 ticks before the scan checks the
        // player.
        temporary.setRemoveTime(5);
        SkillAPI.getSkillsFrom(h.player).learnSkill(temporary);
        // A mastered ultimate, left out of the scan while Shub-Niggurath itself is unmastered.
        TestHost.grant(h.player, GalroRoSkills.HELL_SNIPER.get(), true);
        TestHost.tick(25); // the temporary skill runs out before the scan
        assertFalse(TestHost.has(h.player, skill(SAGE)));
        // The archive is exactly these three in this order: neither the temporary skill nor the
        // ultimate got in.
        assertEquals(List.of(BREATH, POISON, SPATIAL), List.copyOf(ShubNiggurathWarehouse.readArchivedSkills(h.shub)));

        TestHost.grant(h.player, skill(HAKI), false);
        // Losing the skill adds it to the archive at once, with no scan between.
        SkillAPI.getSkillsFrom(h.player).forgetSkill(HAKI); // lost before any scan
        assertTrue(ShubNiggurathWarehouse.readArchivedSkills(h.shub).contains(HAKI));

        // Once Shub-Niggurath is at maximum mastery, the next scan also takes in the held
        // ultimate.
        h.shub.setMastery(h.shub.getMaxMastery());
        TestHost.tick(25);
        assertTrue(ShubNiggurathWarehouse.readArchivedSkills(h.shub).contains(GalroRoSkills.HELL_SNIPER.getId()));
    }

    @Test
    void ultimateGiftsNeedMasteryAndGoOnlyToSubordinatesUnderTheLimit() {
        Holder h = holder();
        ResourceLocation sniper = GalroRoSkills.HELL_SNIPER.getId();
        // The ultimate is archived directly, so the checks below exercise only the gift rules.
        ShubNiggurathWarehouse.archiveSkills(h.shub, List.of(sniper));
        act(2, sniper, null);
        assertEquals("galroro.skill.shub_niggurath.gift.ultimate.requires_mastery", lastKey(h.player));

        h.shub.setMastery(h.shub.getMaxMastery());
        act(2, sniper, null);
        assertEquals("galroro.skill.shub_niggurath.gift.ultimate.prepared", lastKey(h.player));
        ServerPlayer ally = TestHost.player();
        TensuraStorages.getExistenceFrom(ally).setPermanentOwner(h.player.getUUID());
        ally.setPos(h.player.getX(), h.player.getY(), h.player.getZ() + 3);
        face(h.player, ally);
        // An owned player is refused for ultimates, with a key of its own.
        SkillAPI.getSkillsFrom(h.player).handleSkillPress(h.shub, 0, 1);
        assertEquals("galroro.skill.shub_niggurath.gift.ultimate.players_forbidden", lastKey(h.player));

        Fox fox = TestHost.spawn(EntityType.FOX, h.player.getX(), h.player.getY(), h.player.getZ() - 3);
        TensuraStorages.getExistenceFrom(fox).setPermanentOwner(h.player.getUUID());
        // The fox already holds one ultimate, so it is at the limit and receives nothing.
        TestHost.grant(fox, GalroRoSkills.SAMAEL.get(), false); // already one ultimate: the limit is 1
        face(h.player, fox);
        SkillAPI.getSkillsFrom(h.player).handleSkillPress(h.shub, 0, 1);
        assertEquals("galroro.skill.shub_niggurath.gift.ultimate.limit", lastKey(h.player));
        assertFalse(TestHost.has(fox, GalroRoSkills.HELL_SNIPER.get()));

        // Sneak + press cancels the pending gift and opens the warehouse.
        h.player.setShiftKeyDown(true);
        SkillAPI.getSkillsFrom(h.player).handleSkillPress(h.shub, 0, 1);
        assertFalse(ShubNiggurathWarehouse.hasPendingGift(h.shub));
        assertInstanceOf(ShubWarehouseScreen.class, Minecraft.getInstance().screen);
        // None of the refused ultimate gifts, nor the cancel, took any magicule.
        assertEquals(1_000_000, TensuraStorages.getExistenceFrom(h.player).getMagicule(), 1e-6);
    }

    private static void act(int action, ResourceLocation primary, ResourceLocation secondary) {
        // Goes through NetworkManager.sendToServer, the same route the screen's buttons use, with
        // 0 as the payload's second field.
        NetworkManager.sendToServer(new RequestShubWarehouseActionPayload(action, 0, primary, secondary));
    }

    /**
     * Moves the client mouse to the point, then presses button 0 (left).
     */
    private static void click(double x, double y) {
        Minecraft.getInstance().mouseX = x;
        Minecraft.getInstance().mouseY = y;
        Minecraft.getInstance().pressMouse(0);
    }

    /** Turns the player's eyes to the centre of the target's box. */
    private static void face(ServerPlayer player, LivingEntity target) {
        // Yaw is atan2(-dx, dz), so a target straight ahead on +z gives 0 and one behind on -z
        // gives 180. Pitch is negative when the target is above the eyes.
        Vec3 d = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        player.setXRot((float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }

    private static OpenShubWarehousePayload lastOpen() {
        // Keeps the last matching payload ever sent; orElseThrow fails the test if the warehouse
        // was never opened.
        return NetworkManager.SENT.stream().filter(OpenShubWarehousePayload.class::isInstance)
                .map(OpenShubWarehousePayload.class::cast).reduce((a, b) -> b).orElseThrow();
    }

    private static List<String> keys(ServerPlayer player) {
        // Translatable messages yield their key, and any other message yields its contents'
        // toString.
        return player.messages.stream().map(Component::getContents)
                .map(c -> c instanceof TranslatableContents t ? t.getKey() : c.toString()).toList();
    }

    private static String lastKey(ServerPlayer player) {
        List<String> keys = keys(player);
        // Returns null when no messages were received, so an equality assertion on it fails rather
        // than throwing.
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    private static ManasSkill skill(ResourceLocation id) {
        return SkillAPI.getSkillRegistry().get(id);
    }

    private static ResourceLocation tensura(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensura", path);
    }
}
