// Stand-in for Architectury API: written from galroro's call sites.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

/** Player events; the stand-in loader fires PLAYER_JOIN from NeoForge's PlayerLoggedInEvent. */
public interface PlayerEvent {
    Event<PlayerJoin> PLAYER_JOIN = EventFactory.createLoop();

    @FunctionalInterface
    interface PlayerJoin {
        void join(ServerPlayer player);
    }
}
