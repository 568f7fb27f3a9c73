/*
 * Tests the predation filter, a per-player list of item ids that the Beelzebub and Gluttony
 * stomachs refuse to take in. It covers the update and request payloads, the sync reply, the click
 * overlay on the storage screens and the EMI exclusion areas. Each test starts from
 * TestHost.reset(), grants skills and sends payloads through NetworkManager.sendToServer. It then
 * reads PredationFilter, the packets recorded in NetworkManager.SENT and what the client draws.
 * The helpers open a SpatialStorageScreen over a granted skill, click on it by setting the mouse
 * position before pressing, and turn one rendered frame back into item ids.
 */
package com.galroro.beelzebub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.beelzebub.BeelzebubSkill;
import com.galroro.ability.skill.beelzebub.PredationFilter;
import com.galroro.compat.emi.GalroRoEmiPlugin;
import com.galroro.network.RequestPredationFilterSyncPayload;
import com.galroro.network.SyncPredationFilterPayload;
import com.galroro.network.UpdatePredationFilterPayload;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;
import dev.emi.emi.api.EmiExclusionArea;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.widget.Bounds;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.screen.SpatialStorageScreen;
import io.github.manasmods.tensura.menu.SpatialStorageMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** BEEL-2: the predation filter (store, payloads, overlay on both stomach screens) and its EMI exclusion areas. */
class PredationFilterTest {
    /**
     * Tests compare ordered lists of these ids, so the expected results also check that the filter
     * keeps entries in the order they were added.
     */
    private static final ResourceLocation STONE = ResourceLocation.withDefaultNamespace("stone");
    private static final ResourceLocation COBBLESTONE = ResourceLocation.withDefaultNamespace("cobblestone");

    /** Opens Tensura's storage screen over the client player's instance of the skill, as Tensura's client does. */
    private static SpatialStorageScreen storageScreen(ManasSkill skill) {
        Minecraft minecraft = Minecraft.getInstance();
        // orElseThrow fails the test at once if the client player lacks the skill, so callers
        // grant it first.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(minecraft.player).getSkill(skill).orElseThrow();
        SpatialStorageScreen screen = new SpatialStorageScreen(new SpatialStorageMenu(7, minecraft.player.getInventory(), instance,
                new SpatialStorageContainer(54, 64)), minecraft.player.getInventory(), Component.literal("storage"));
        // Making this the open screen is what later click() and shown() act on; the overlay test
        // shows that opening it also fetches the stored filter.
        minecraft.setScreen(screen);
        return screen;
    }

    /** A mouse click on the open screen at (x, y), as the mouse handler passes it. */
    private static void click(int x, int y, int button) {
        // The position is stored before pressMouse because the press reads the current
        // mouseX/mouseY; button 0 adds the carried item and button 1 removes an entry in these
        // tests.
        Minecraft.getInstance().mouseX = x;
        Minecraft.getInstance().mouseY = y;
        Minecraft.getInstance().pressMouse(button);
    }

    /** What the client shows in the overlay: the items drawn in one frame. */
    private static List<ResourceLocation> shown() {
        // Each drawn stack is mapped back to its registry id, so the list follows drawing order,
        // which the tests expect to match filter order.
        return Minecraft.getInstance().renderFrame(0.0F, 0.0F).items().stream()
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem())).toList();
    }

    private static SyncPredationFilterPayload lastSync() {
        // This only holds if the most recent packet is a sync, so it must be called right after an
        // action that answers with one.
        return assertInstanceOf(SyncPredationFilterPayload.class, NetworkManager.SENT.getLast());
    }

    @Test
    void filterUpdateWithTwoIdsThenNone() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        TestHost.grant(player, UniqueSkills.GLUTTONY.get(), false);
        // Sending two ids is expected both to store them in order and to send back a sync carrying
        // the same list.
        NetworkManager.sendToServer(new UpdatePredationFilterPayload(List.of(STONE, COBBLESTONE)));
        assertEquals(List.of(STONE, COBBLESTONE), PredationFilter.get(player));
        assertEquals(List.of(STONE, COBBLESTONE), lastSync().items());

        // An empty list clears the stored filter and is echoed as an empty sync.
        NetworkManager.sendToServer(new UpdatePredationFilterPayload(List.of()));
        assertTrue(PredationFilter.get(player).isEmpty());
        assertTrue(lastSync().items().isEmpty());
    }

    @Test
    void updatesKeepOnlyRegisteredItemsOnceAndOnlyForAGluttonyOrBeelzebubHolder() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        // The count is taken first, so the check below sees exactly two new entries for the two
        // sends while the player holds neither skill and the filter stays empty.
        int sent = NetworkManager.SENT.size();
        NetworkManager.sendToServer(new UpdatePredationFilterPayload(List.of(STONE)));
        NetworkManager.sendToServer(new RequestPredationFilterSyncPayload());
        assertTrue(PredationFilter.get(player).isEmpty());
        assertEquals(sent + 2, NetworkManager.SENT.size());

        TestHost.grant(player, GalroRoSkills.BEELZEBUB.get(), false);
        // Input holds a duplicate, air and an unregistered id; the expected result keeps only the
        // first STONE and COBBLESTONE, in order.
        NetworkManager.sendToServer(new UpdatePredationFilterPayload(List.of(STONE, STONE, ResourceLocation.withDefaultNamespace("air"),
                ResourceLocation.fromNamespaceAndPath("galroro", "no_such_item"), COBBLESTONE)));
        assertEquals(List.of(STONE, COBBLESTONE), PredationFilter.get(player));

        // The filter outlives a respawn, and the new player's Beelzebub still keeps filtered items out.
        player = StandInHost.server().getPlayerList().respawn(player, false);
        assertEquals(List.of(STONE, COBBLESTONE), PredationFilter.get(player));
        ManasSkillInstance beelzebub = SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.BEELZEBUB.get()).orElseThrow();
        BeelzebubSkill skill = (BeelzebubSkill) beelzebub.getSkill();
        // The returned stack is what was not stored: all 2 stone come back because stone is
        // filtered.
        assertEquals(2, skill.addItemToSpatialStorage(beelzebub, player, new ItemStack(Items.STONE, 2)).getCount());
        // After the update leaves only STONE in the filter, cobblestone is accepted: the remainder
        // is empty and the item sits in slot 0.
        NetworkManager.sendToServer(new UpdatePredationFilterPayload(List.of(STONE)));
        assertTrue(skill.addItemToSpatialStorage(beelzebub, player, new ItemStack(Items.COBBLESTONE, 2)).isEmpty());
        assertEquals(Items.COBBLESTONE, skill.getSpatialStorage(beelzebub, player.level().registryAccess()).getItem(0).getItem());
    }

    @Test
    void overlayOnGluttonyStorageScreenAddsTheCarriedItemAndRemovesOnRightClick() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        TestHost.grant(player, UniqueSkills.GLUTTONY.get(), false);
        TestHost.grant(player, UniqueSkills.MERCILESS.get(), false);
        // Setting the filter directly skips the payload, so any overlay content can only have come
        // from the fetch on opening.
        PredationFilter.set(player, List.of(COBBLESTONE));
        SpatialStorageScreen screen = storageScreen(UniqueSkills.GLUTTONY.get());
        // Opening the screen fetched the stored filter.
        assertEquals(List.of(COBBLESTONE), shown());

        // The overlay starts 4 pixels right of the screen's right edge, the same x the EMI test
        // expects for the exclusion panel.
        int left = screen.getGuiLeft() + screen.getXSize() + 4;
        screen.getMenu().setCarried(new ItemStack(Items.STONE));
        // A left click with stone carried, at the overlay's top-left, appends stone after
        // cobblestone; the carried stack is cleared next so later clicks add nothing.
        click(left + 1, screen.getGuiTop() + 1, 0);
        screen.getMenu().setCarried(ItemStack.EMPTY);
        assertEquals(List.of(COBBLESTONE, STONE), PredationFilter.get(player));
        assertEquals(List.of(COBBLESTONE, STONE), shown());
        // The first cell sits below the title line.
        click(left + 5, screen.getGuiTop() + 17, 1);
        assertEquals(List.of(STONE), PredationFilter.get(player));

        // Tensura's storage screen over any other skill gets no overlay.
        int sent = NetworkManager.SENT.size();
        // The click reuses the old screen's coordinates; over Merciless nothing is sent and the
        // filter stays [STONE].
        storageScreen(UniqueSkills.MERCILESS.get()).getMenu().setCarried(new ItemStack(Items.DIRT));
        click(left + 1, screen.getGuiTop() + 1, 0);
        assertEquals(sent, NetworkManager.SENT.size());
        assertEquals(List.of(STONE), PredationFilter.get(player));
    }

    @Test
    void emiKeepsOutOfTheOverlayOnBeelzebubAndGluttonyStorageScreensOnly() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        Map<Class<?>, EmiExclusionArea<?>> areas = new HashMap<>();
        // EMI finds the @EmiEntrypoint class and hands it its registry; areas are kept by exact screen class.
        new GalroRoEmiPlugin().register(new EmiRegistry() {
            @Override
            public <T extends Screen> void addExclusionArea(Class<T> clazz, EmiExclusionArea<T> area) {
                areas.put(clazz, area);
            }
        });

        TestHost.grant(player, GalroRoSkills.BEELZEBUB.get(), false);
        TestHost.grant(player, UniqueSkills.GLUTTONY.get(), false);
        // Pressing Beelzebub in MODE_STOMACH opens its own stomach screen, which is read back from
        // Minecraft.screen.
        SkillAPI.getSkillsFrom(player).handleSkillPress(GalroRoSkills.BEELZEBUB.getId(), 0, BeelzebubSkill.MODE_STOMACH);
        AbstractContainerScreen<?> beelzebub = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        List<Bounds> bounds = bounds(areas, beelzebub);
        assertEquals(1, bounds.size());
        Bounds panel = bounds.getFirst();
        // The single panel starts at the same origin the overlay uses for clicks, so EMI is kept
        // off exactly that region.
        assertEquals(beelzebub.getGuiLeft() + beelzebub.getXSize() + 4, panel.x());
        assertEquals(beelzebub.getGuiTop(), panel.y());
        // A click at the far corner of the area still lands on the overlay, not on the screen below.
        ((SpatialStorageMenu) beelzebub.getMenu()).setCarried(new ItemStack(Items.STONE));
        // The width-1 and height-1 offsets pick the last pixel inside the area, which must still
        // reach the overlay.
        click(panel.x() + panel.width() - 1, panel.y() + panel.height() - 1, 0);
        assertEquals(List.of(STONE), PredationFilter.get(player));

        // The Gluttony storage screen gets the identical panel. The same screen class over
        // Beelzebub gets an area that adds nothing, because the area checks the skill as well as
        // the class.
        assertEquals(List.of(panel), bounds(areas, storageScreen(UniqueSkills.GLUTTONY.get())));
        assertTrue(bounds(areas, storageScreen(GalroRoSkills.BEELZEBUB.get())).isEmpty());
        // No area is registered on the base Screen class, so other screens are left alone.
        assertFalse(areas.containsKey(Screen.class));
    }

    @SuppressWarnings("unchecked")
    private static List<Bounds> bounds(Map<Class<?>, EmiExclusionArea<?>> areas, Screen screen) {
        List<Bounds> found = new ArrayList<>();
        // Lookup uses the exact runtime class, not superclasses; the unchecked cast holds because
        // each area was stored under the class it accepts.
        EmiExclusionArea<Screen> area = (EmiExclusionArea<Screen>) areas.get(screen.getClass());
        // A screen with no registered area yields an empty list.
        if (area != null) area.addExclusionArea(screen, found::add);
        return found;
    }
}
