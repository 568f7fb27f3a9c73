/*
 * Exercises the Raphael skill against the TestHost world. Helpers look up the skill instance,
 * press its modes, search a player's chat for a translation key and call the instant-cast mixin
 * handler directly. The tests first fuse Great Sage and Degenerate into Raphael over server ticks
 * and check what blocks that fusion. They then drive the toggle and the three press modes, and
 * finally run the naming prompt from the server packet through the client screen and back. Each
 * test begins with TestHost.reset(), and game rules or config fields it changes are restored in
 * finally blocks.
 */
package com.galroro.raphael;

import static org.junit.jupiter.api.Assertions.*;

import com.galroro.TestHost;
import com.galroro.ability.skill.ciel.CielState;
import com.galroro.ability.skill.raphael.RaphaelFusion;
import com.galroro.client.screen.RaphaelNamingScreen;
import com.galroro.config.RaphaelConfig;
import com.galroro.mixin.MixinMagic;
import com.galroro.network.OpenRaphaelNamingPayload;
import com.galroro.network.RequestRaphaelRenamePayload;
import com.galroro.registry.GalroRoSkills;
import com.galroro.world.FoxAblazeGameRules;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.menu.SpatialStorageMenu;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** RAP-1..3: the Raphael fusion, its modes and toggle, and the naming round trip. */
public class RaphaelTest {
    /**
     * Returns null rather than throwing when the player lacks Raphael, so tests can use assertNull
     * for refused fusions and for the state after Raphael turns into Ciel.
     */
    static ManasSkillInstance raphael(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.RAPHAEL.get()).orElse(null);
    }

    static void press(ServerPlayer player, ManasSkillInstance instance, int mode) {
        // Passes 0 as the second argument and the given mode. As the tests below check, mode 0
        // opens the spatial storage menu (or the naming prompt at the naming moment), mode 1
        // refines the main-hand stack and mode 2 integrates Charybdis cores.
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, mode);
    }

    static boolean said(ServerPlayer player, String key) {
        // Only translatable messages whose key matches exactly count, so literal text never
        // satisfies the check.
        return player.messages.stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    static ServerPlayer sage() {
        ServerPlayer player = TestHost.player();
        // Both skills are granted with true; the half player in fusionRefusals gets Degenerate
        // with false and never fuses, so this flag is needed for the fusion.
        TestHost.grant(player, UniqueSkills.GREAT_SAGE.get(), true);
        TestHost.grant(player, UniqueSkills.DEGENERATE.get(), true);
        return player;
    }

    /** MixinMagic is not applied here: its instant-cast handler is called as the mixin would at Magic#isInstantCast. */
    static boolean instantCast(LivingEntity entity) throws Exception {
        // The handler is looked up by exact name and parameter types, so renaming it or changing
        // its signature makes getDeclaredMethod throw NoSuchMethodException.
        Method handler = MixinMagic.class.getDeclaredMethod("galroro$raphaelInstantCast", ManasSkillInstance.class, LivingEntity.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        // The callback starts cancellable with a return value of false, so a true result can only
        // come from the handler setting it.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("isInstantCast", true, false);
        handler.invoke(new MixinMagic(), null, entity, cir);
        return cir.getReturnValueZ();
    }

    /** A Raphael holder whose Ciel naming moment holds: every rule of the awakening is met. */
    static ServerPlayer namingMoment(ServerPlayer player) {
        TensuraStorages.getExistenceFrom(player).setTrueDemonLord(true);
        CielState.recordRefinedItems(player, 64);
        CielState.recordIntegratedCharybdisCores(player, 5);
        CielState.unlockNaming(player);
        CielState.recordCombat(player);
        // The same player is returned so a call can be chained straight into press, as the naming
        // tests do.
        player.setHealth(3.0F);
        return player;
    }

    @Test
    void masteredGreatSageAndDegenerateFuseIntoRaphael() {
        TestHost.reset();
        ServerPlayer player = sage();
        // Twenty ticks give the server time to run the fusion. On success both source skills are
        // gone and the acquisition message has been sent.
        TestHost.tick(20);
        assertNotNull(raphael(player));
        assertFalse(TestHost.has(player, UniqueSkills.GREAT_SAGE.get()));
        assertFalse(TestHost.has(player, UniqueSkills.DEGENERATE.get()));
        assertTrue(said(player, "galroro.skill.raphael.acquisition.success"));
    }

    /** Runs body with the game rule set to value, then puts the rule back as it was. */
    public static void withRule(GameRules.Key<GameRules.BooleanValue> key, boolean value, Runnable body) {
        GameRules.BooleanValue rule = StandInHost.level().getGameRules().getRule(key);
        // The old value is read before the change, so the finally block restores it even when body
        // throws an assertion error.
        boolean old = rule.get();
        rule.set(value, StandInHost.server());
        try {
            body.run();
        } finally {
            rule.set(old, StandInHost.server());
        }
    }

    @Test
    void fusionRefusals() {
        TestHost.reset();
        // This world-level storage records which player owns each unique skill id. Adding Ciel
        // under a random UUID makes it owned by someone other than the test player.
        var unique = TensuraStorages.getUniqueStorageFrom(StandInHost.level());
        withRule(FoxAblazeGameRules.RAPHAEL_TRULY_UNIQUE, true, () -> {
            ServerPlayer blocked = sage();
            unique.addSkill(GalroRoSkills.CIEL.getId(), UUID.randomUUID());
            TestHost.tick(20);
            assertNull(raphael(blocked), "another player's Ciel blocks the fusion under the truly-unique rule");
            // Once the foreign entry is removed, the next ticks let the fusion through, and the
            // fused player becomes the recorded owner of the Ciel id.
            unique.removeSkill(GalroRoSkills.CIEL.getId());
            TestHost.tick(20);
            assertNotNull(raphael(blocked));
            assertEquals(blocked.getUUID(), unique.getOwner(GalroRoSkills.CIEL.getId()));
        });
        // Four players share one 20-tick window: one with Degenerate not mastered, one marked as
        // inactivity-reclaimed, one with no special race, and one holding the hero egg.
        TestHost.reset();
        ServerPlayer half = TestHost.player();
        TestHost.grant(half, UniqueSkills.GREAT_SAGE.get(), true);
        TestHost.grant(half, UniqueSkills.DEGENERATE.get(), false);
        ServerPlayer reclaimed = sage();
        RaphaelFusion.markInactivityReclaimed(reclaimed);
        ServerPlayer raceless = sage();
        ServerPlayer hero = sage();
        TensuraStorages.getExistenceFrom(hero).setHeroEgg(true);
        // fusionRequireSpecialRace is a shared mutable config field, so it is put back in finally.
        // While it is on, only the hero-egg player qualifies.
        boolean old = RaphaelConfig.settings().fusionRequireSpecialRace;
        RaphaelConfig.settings().fusionRequireSpecialRace = true;
        try {
            TestHost.tick(20);
        } finally {
            RaphaelConfig.settings().fusionRequireSpecialRace = old;
        }
        assertNull(raphael(half));
        assertNull(raphael(raceless));
        // The raceless player keeps Great Sage, so a refused fusion leaves the source skills in
        // place.
        assertTrue(TestHost.has(raceless, UniqueSkills.GREAT_SAGE.get()));
        assertNotNull(raphael(hero));
        assertNull(raphael(reclaimed));
        // Respawning returns a new ServerPlayer. The reclaimed mark must still be in its
        // persistent data and must still block the fusion 40 ticks later.
        ServerPlayer respawned = StandInHost.server().getPlayerList().respawn(reclaimed, false);
        TestHost.tick(40);
        assertTrue(respawned.getPersistentData().getBoolean("GalroRoRaphaelInactivityReclaimed"));
        assertNull(raphael(respawned));
    }

    @Test
    void modesAndToggle() throws Exception {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.RAPHAEL.get(), false);
        // The baseline is read before toggling, so the +70 check holds whatever other sources
        // already add to the attribute.
        double dodge = player.getAttributeValue(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        assertFalse(instantCast(player));
        // Toggling on enables instant casting and adds 70 to melee dodge chance; the second toggle
        // turns instant casting back off.
        SkillAPI.getSkillsFrom(player).handleSkillToggle(instance);
        assertTrue(instantCast(player));
        assertEquals(dodge + 70.0D, player.getAttributeValue(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE));
        SkillAPI.getSkillsFrom(player).handleSkillToggle(instance);
        assertFalse(instantCast(player));
        assertEquals(dodge, player.getAttributeValue(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE));

        press(player, instance, 0);
        assertInstanceOf(SpatialStorageMenu.class, player.containerMenu);
        // 64 raw iron become 64 iron ingots in place, and the refined count rises by the stack
        // size, from 0 to 64.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.RAW_IRON, 64));
        press(player, instance, 1);
        assertTrue(player.getMainHandItem().is(Items.IRON_INGOT));
        assertEquals(64, player.getMainHandItem().getCount());
        assertEquals(64, CielState.getRefinedItemCount(player));

        // Tensura's Charybdis Core, in the shipped galroro:charybdis_cores tag.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tensura", "charybdis_core")), 3));
        // Mode 2 consumes the whole stack of 3 and adds 3 to the integrated core count.
        press(player, instance, 2);
        assertTrue(player.getMainHandItem().isEmpty());
        assertEquals(3, CielState.getIntegratedCharybdisCores(player));
    }

    @Test
    void modesRefuseTheWrongItem() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.RAPHAEL.get(), false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT, 10));
        // Dirt is neither refinable nor a Charybdis core. Both presses leave the stack of 10 as it
        // was and the counters at 0, and each mode sends its own invalid message.
        press(player, instance, 1);
        press(player, instance, 2);
        assertEquals(10, player.getMainHandItem().getCount());
        assertTrue(player.getMainHandItem().is(Items.DIRT));
        assertEquals(0, CielState.getRefinedItemCount(player));
        assertEquals(0, CielState.getIntegratedCharybdisCores(player));
        assertTrue(said(player, "galroro.skill.raphael.refine.invalid"));
        assertTrue(said(player, "galroro.skill.raphael.charybdis.invalid"));
    }

    @Test
    void namingRoundTripAwakensCiel() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        TestHost.grant(player, GalroRoSkills.RAPHAEL.get(), true);
        // The press happens only after every condition is set, so mode 0 sends
        // OpenRaphaelNamingPayload instead of opening storage.
        press(namingMoment(player), raphael(player), 0);
        assertInstanceOf(OpenRaphaelNamingPayload.class, NetworkManager.SENT.getLast());
        RaphaelNamingScreen screen = assertInstanceOf(RaphaelNamingScreen.class, Minecraft.getInstance().screen);
        // Submitting without typing sends the name already in the field, which grants Ciel and
        // removes Raphael.
        screen.keyPressed(257, 0, 0);
        assertTrue(TestHost.has(player, GalroRoSkills.CIEL.get()));
        assertNull(raphael(player));
    }

    @Test
    void renameRefusals() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        TestHost.grant(player, GalroRoSkills.RAPHAEL.get(), true);
        // Before the naming moment a press runs the mode and sends no prompt.
        int sent = NetworkManager.SENT.size();
        press(player, raphael(player), 0);
        assertEquals(sent, NetworkManager.SENT.size());
        assertInstanceOf(SpatialStorageMenu.class, player.containerMenu);

        press(namingMoment(player), raphael(player), 0);
        // Typed text reaches the prompt's field, and a name other than Ciel does not awaken.
        RaphaelNamingScreen screen = assertInstanceOf(RaphaelNamingScreen.class, Minecraft.getInstance().screen);
        screen.charTyped('s', 0);
        screen.keyPressed(257, 0, 0);
        // The field starts with Ciel, so typing s yields Ciels, and that name is what the request
        // carries.
        assertEquals("Ciels", assertInstanceOf(RequestRaphaelRenamePayload.class, NetworkManager.SENT.getLast()).name());
        ResourceLocation ciel = GalroRoSkills.CIEL.getId();
        // Each of these three requests breaks one rule: an empty name, a container counter one
        // behind the player's current value, and Raphael's id in place of Ciel's. None grants
        // Ciel.
        NetworkManager.sendToServer(new RequestRaphaelRenamePayload(player.containerCounter, ciel, ""));
        NetworkManager.sendToServer(new RequestRaphaelRenamePayload(player.containerCounter - 1, ciel, "Ciel"));
        NetworkManager.sendToServer(new RequestRaphaelRenamePayload(player.containerCounter, GalroRoSkills.RAPHAEL.getId(), "Ciel"));
        assertFalse(TestHost.has(player, GalroRoSkills.CIEL.get()));
        // Only a request with the current containerCounter, Ciel's id and the name Ciel awakens
        // the skill.
        NetworkManager.sendToServer(new RequestRaphaelRenamePayload(player.containerCounter, ciel, "Ciel"));
        assertTrue(TestHost.has(player, GalroRoSkills.CIEL.get()));
    }
}
