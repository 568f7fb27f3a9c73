/*
 * A network message that carries an entity id, a target UUID and a duration in ticks. encode and
 * the buffer constructor use the same field order. handle passes the payload to
 * SamaelAnalysisVisuals on the client.
 */
package com.galroro.network;

import com.galroro.client.SamaelAnalysisVisuals;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SamaelAnalysisPayload(int entityId, UUID targetId, int durationTicks)
        implements CustomPacketPayload {
    public static final Type<SamaelAnalysisPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galroro", "samael_analysis"));
    /**
     * The codec writes through encode and reads through the buffer constructor, so the two must
     * stay in step.
     */
    public static final StreamCodec<FriendlyByteBuf, SamaelAnalysisPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buffer) -> payload.encode(buffer), SamaelAnalysisPayload::new);

    public SamaelAnalysisPayload(final FriendlyByteBuf buffer) {
        // The read order must match encode exactly: a varint, then a UUID, then a varint.
        this(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt());
    }

    public void encode(final FriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        buffer.writeUUID(targetId);
        buffer.writeVarInt(durationTicks);
    }

    public void handle(final NetworkManager.PacketContext context) {
        // Only the client environment acts on the payload. queue defers the visual update to the
        // game thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> SamaelAnalysisVisuals.update(this));
        }
    }

    @Override
    public Type<SamaelAnalysisPayload> type() {
        return TYPE;
    }
}
