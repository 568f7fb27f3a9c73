/*
 * Empty client-to-server message asking the server to send the sender's predation filter again.
 * The server side is queued to PredationFilter.handleSyncRequest. The body has no bytes: encode
 * writes nothing and the reading constructor consumes nothing.
 */
package com.galroro.network;

import com.galroro.ability.skill.beelzebub.PredationFilter;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Carries no data; the client asks for its predation filter when a stomach screen opens.
 */
public record RequestPredationFilterSyncPayload() implements CustomPacketPayload {
    /**
     * The id galroro:request_predation_filter_sync is what tells this payload apart from the
     * others on the wire.
     */
    public static final CustomPacketPayload.Type<RequestPredationFilterSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "request_predation_filter_sync"));

    public static final StreamCodec<FriendlyByteBuf, RequestPredationFilterSyncPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            RequestPredationFilterSyncPayload::new
    );

    /**
     * Reads nothing, just as encode writes nothing.
     */
    public RequestPredationFilterSyncPayload(FriendlyByteBuf buf) {
        this();
    }

    /**
     * Writes no bytes. The reading constructor reads none, so both sides stay in step.
     */
    public void encode(FriendlyByteBuf buf) {

    }

    /**
     * A static handler taking the payload, like the other client-to-server payloads here. The
     * message has no fields, so only the sender matters.
     */
    public static void handle(RequestPredationFilterSyncPayload payload, NetworkManager.PacketContext context) {
        // Packets whose sender is not a ServerPlayer are dropped without a reply.
        if (context.getPlayer() instanceof ServerPlayer player) {
            // The filter is read and answered on the game thread, not on the network thread that
            // delivered the packet.
            context.queue(() -> PredationFilter.handleSyncRequest(player));
        }
    }

    @Override
    public CustomPacketPayload.Type<RequestPredationFilterSyncPayload> type() {
        return TYPE;
    }
}
