package com.galroro.network;

import com.galroro.client.screen.RaphaelNamingScreen;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client prompt that opens the naming screen. containerId is the counter the server took
 * for this prompt, nameKey the translation key of the suggested name, and skillId the skill being
 * named; the client echoes containerId and skillId back in RequestRaphaelRenamePayload.
 */
public record OpenRaphaelNamingPayload(int containerId, String nameKey, ResourceLocation skillId)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<OpenRaphaelNamingPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "open_raphael_naming"));

    public static final StreamCodec<FriendlyByteBuf, OpenRaphaelNamingPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            OpenRaphaelNamingPayload::new
    );

    private static final int MAX_KEY_LENGTH = 256;

    /**
     * The read order must match encode: var-int, bounded string, location.
     */
    public OpenRaphaelNamingPayload(FriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readUtf(MAX_KEY_LENGTH), buf.readResourceLocation());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(this.containerId);
        buf.writeUtf(this.nameKey, MAX_KEY_LENGTH);
        buf.writeResourceLocation(this.skillId);
    }

    public void handle(NetworkManager.PacketContext context) {
        // Only the client opens the screen, queued onto its own thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> RaphaelNamingScreen.open(this));
        }
    }

    @Override
    public CustomPacketPayload.Type<OpenRaphaelNamingPayload> type() {
        return TYPE;
    }
}
