package com.galroro.network;

import com.galroro.client.screen.BeelzebubStorageScreen;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client order to open the Beelzebub storage screen over the menu the server just
 * opened: containerId is the counter the server took for it, size and maxStackSize shape the
 * storage. The client echoes containerId in RequestBeelzebubFluidExtractPayload.
 */
public record OpenBeelzebubStoragePayload(int containerId, int size, int maxStackSize) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<OpenBeelzebubStoragePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "open_beelzebub_storage"));

    public static final StreamCodec<FriendlyByteBuf, OpenBeelzebubStoragePayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            OpenBeelzebubStoragePayload::new
    );

    public OpenBeelzebubStoragePayload(FriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(this.containerId);
        buf.writeVarInt(this.size);
        buf.writeVarInt(this.maxStackSize);
    }

    public void handle(NetworkManager.PacketContext context) {
        // Only the client opens the screen, queued onto its own thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> BeelzebubStorageScreen.open(this));
        }
    }

    @Override
    public CustomPacketPayload.Type<OpenBeelzebubStoragePayload> type() {
        return TYPE;
    }
}
