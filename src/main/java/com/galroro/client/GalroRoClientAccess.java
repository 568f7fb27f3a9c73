package com.galroro.client;

import com.galroro.client.screen.ShubWarehouseScreen;
import com.galroro.network.OpenShubWarehousePayload;

import net.minecraft.client.Minecraft;

/**
 * The client half of payloads that common code handles. The payload records reach client classes
 * only through here, inside their client branch, so a dedicated server never loads a screen or an
 * overlay.
 */
public final class GalroRoClientAccess {
    private GalroRoClientAccess() {
    }

    /**
     * Opens the warehouse screen over whatever is shown; the screen keeps the payload's lists.
     */
    public static void handleOpenShubWarehouse(OpenShubWarehousePayload payload) {
        Minecraft.getInstance().setScreen(new ShubWarehouseScreen(payload));
    }

    /**
     * Starts the easter-egg image, or restarts it if it is already showing.
     */
    public static void showWisdomCrystalEasterEgg() {
        WisdomCrystalEasterEggOverlay.trigger();
    }
}
