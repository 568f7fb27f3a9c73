// Stand-in for ManasCore (network): written from galroro's call sites.
package io.github.manasmods.manascore.network.api.util;

import dev.architectury.networking.NetworkManager;
import java.util.function.BiConsumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class NetworkUtils {
    private NetworkUtils() {}

    /** A server-to-client payload: handled on the client. */
    public static <T extends CustomPacketPayload> void registerS2CPayload(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, NetworkManager.PacketContext> handler) {
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, type, codec, handler);
    }

    /** A client-to-server payload: handled on the server. */
    public static <T extends CustomPacketPayload> void registerC2SPayload(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, NetworkManager.PacketContext> handler) {
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, type, codec, handler);
    }
}
