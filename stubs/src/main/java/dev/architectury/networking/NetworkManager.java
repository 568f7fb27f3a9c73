// Stand-in for Architectury API: written from galroro's call sites.
package dev.architectury.networking;

import dev.architectury.utils.Env;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.StandInHost;

/**
 * Payload transport. Client and server run in one process here: a payload is encoded with the codec
 * registered for its type and direction, decoded again and handed to the other side's handler at once.
 */
public final class NetworkManager {
    /** Every payload delivered, in order (a test may read it). */
    public static final List<CustomPacketPayload> SENT = Collections.synchronizedList(new ArrayList<>());
    private static final Map<Side, Map<ResourceLocation, Receiver<?>>> RECEIVERS = Map.of(Side.S2C, new LinkedHashMap<>(), Side.C2S, new LinkedHashMap<>());

    private NetworkManager() {}

    public enum Side { S2C, C2S }

    /** What a handler learns about the delivery. */
    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable runnable);

        Env getEnvironment();
    }

    private record Receiver<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, PacketContext> handler) {}

    /** Registers how payloads of {@code type} travel in direction {@code side} and who handles them at the other end. */
    public static <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, PacketContext> handler) {
        if (RECEIVERS.get(side).putIfAbsent(type.id(), new Receiver<>(codec, handler)) != null)
            throw new IllegalStateException("Payload " + type.id() + " is already registered for " + side);
    }

    /** The payload types registered for one direction, in registration order. */
    public static List<ResourceLocation> registeredTypes(Side side) { return List.copyOf(RECEIVERS.get(side).keySet()); }

    /** Sends to the client of {@code player}; handled when that player is the stand-in client's player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Receiver<?> receiver = receiver(Side.S2C, payload);
        Player clientPlayer = Minecraft.getInstance().player;
        SENT.add(payload);
        if (clientPlayer != null && clientPlayer.getUUID().equals(player.getUUID()))
            deliver(receiver, payload, clientPlayer, Env.CLIENT);
    }

    /** Sends from the stand-in client to the server, where the client's player is the sender. */
    public static void sendToServer(CustomPacketPayload payload) {
        Receiver<?> receiver = receiver(Side.C2S, payload);
        Player clientPlayer = Minecraft.getInstance().player;
        if (clientPlayer == null) throw new IllegalStateException("No client player to send " + payload.type().id() + " from");
        ServerPlayer sender = StandInHost.server().getPlayerList().getPlayer(clientPlayer.getUUID());
        SENT.add(payload);
        if (sender != null) deliver(receiver, payload, sender, Env.SERVER);
    }

    private static Receiver<?> receiver(Side side, CustomPacketPayload payload) {
        Receiver<?> receiver = RECEIVERS.get(side).get(payload.type().id());
        if (receiver == null) throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered for " + side);
        return receiver;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Receiver<T> receiver, CustomPacketPayload payload, Player player, Env env) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        receiver.codec().encode(buf, (T) payload);
        T decoded = receiver.codec().decode(buf);
        receiver.handler().accept(decoded, new PacketContext() {
            public Player getPlayer() { return player; }
            public void queue(Runnable runnable) { runnable.run(); }
            public Env getEnvironment() { return env; }
        });
    }
}
