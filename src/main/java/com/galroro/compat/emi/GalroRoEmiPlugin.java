/*
 * Keeps EMI's widgets clear of the predation filter overlay on two storage screens. The Beelzebub
 * storage screen always gets the exclusion areas. The spatial storage screen gets them only when
 * its menu is a SpatialStorageMenu bound to the Gluttony unique skill. Both paths share emit,
 * which turns each rectangle the overlay reports into an EMI Bounds.
 */
package com.galroro.compat.emi;

import com.galroro.client.screen.BeelzebubStorageScreen;
import com.galroro.client.screen.PredationFilterOverlay;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.widget.Bounds;

import io.github.manasmods.tensura.client.screen.SpatialStorageScreen;
import io.github.manasmods.tensura.menu.SpatialStorageMenu;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

@EmiEntrypoint
public final class GalroRoEmiPlugin implements EmiPlugin {
    @Override
    public void register(EmiRegistry registry) {
        registry.addExclusionArea(BeelzebubStorageScreen.class,
                (screen, consumer) -> emit(screen, consumer));
        registry.addExclusionArea(SpatialStorageScreen.class, (screen, consumer) -> {
            var currentMenu = screen.getMenu();
            // Any other menu type adds no exclusion area.
            if (!(currentMenu instanceof SpatialStorageMenu menu)) {
                return;
            }

            // This is an identity check against the registered Gluttony skill, so spatial storage
            // opened by any other skill adds no exclusion area.
            if (menu.getSkill() != UniqueSkills.GLUTTONY.get()) {
                return;
            }

            emit(screen, consumer);
        });
    }

    private static void emit(
            AbstractContainerScreen<?> screen,
            Consumer<Bounds> consumer
    ) {
        // The overlay derives its rectangles from the container's left edge, top edge and width,
        // so screen height plays no part.
        PredationFilterOverlay.forEachOverlayBound(
                screen.getGuiLeft(),
                screen.getGuiTop(),
                screen.getXSize(),
                (x, y, width, height) -> consumer.accept(new Bounds(x, y, width, height))
        );
    }
}
