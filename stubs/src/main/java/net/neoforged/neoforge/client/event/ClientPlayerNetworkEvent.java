// Stand-in for NeoForge 1.21.1 (client events): written from galroro's call sites.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

/** The client's connection: joining, leaving, and the local player being replaced (respawn, dimension change). */
public abstract class ClientPlayerNetworkEvent extends Event {
    private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(LocalPlayer player) { this.player = player; }

    public LocalPlayer getPlayer() { return player; }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player) { super(player); }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) { super(player); }
    }

    public static class Clone extends ClientPlayerNetworkEvent {
        private final LocalPlayer oldPlayer;

        public Clone(LocalPlayer oldPlayer, LocalPlayer newPlayer) {
            super(newPlayer);
            this.oldPlayer = oldPlayer;
        }

        public LocalPlayer getOldPlayer() { return oldPlayer; }

        public LocalPlayer getNewPlayer() { return getPlayer(); }
    }
}
