/*
 * Server-to-client copy of the predation filter list. It reuses the wire format of
 * UpdatePredationFilterPayload through its package-level readItems and writeItems: a var-int
 * count, bounded by PredationFilter.MAX_ENTRIES, followed by resource locations. The decoded list
 * goes to PredationFilterOverlay.applySync on the client thread.
 */
package com.galroro.network;

import com.galroro.client.screen.PredationFilterOverlay;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client copy of the player's whole predation filter: the item ids predation leaves out.
 */
public record SyncPredationFilterPayload(List<ResourceLocation> items) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncPredationFilterPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "sync_predation_filter"));

    public static final StreamCodec<FriendlyByteBuf, SyncPredationFilterPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            SyncPredationFilterPayload::new
    );

    public SyncPredationFilterPayload(FriendlyByteBuf buf) {
        // Uses the same reader as the update payload, so a count above MAX_ENTRIES throws during
        // decoding.
        this(UpdatePredationFilterPayload.readItems(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        // Any ids beyond MAX_ENTRIES are left out of the packet.
        UpdatePredationFilterPayload.writeItems(buf, this.items);
    }

    public void handle(NetworkManager.PacketContext context) {
        // If handled anywhere other than the client, the packet does nothing.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> PredationFilterOverlay.applySync(this));
        }
    }

    @Override
    public CustomPacketPayload.Type<SyncPredationFilterPayload> type() {
        return TYPE;
    }
}
