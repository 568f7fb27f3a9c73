/*
 * Carries an entity id, an owner UUID, two flags and an optional weapon UUID, and on the client
 * hands the decoded record to AzathothChargeVisuals.update. STREAM_CODEC pairs encode with the
 * buffer constructor, so the two must keep the same field order.
 */
package com.galroro.network;

import com.galroro.client.AzathothChargeVisuals;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AzathothChargeVisualPayload(
        int entityId,
        UUID ownerId,
        boolean active,
        boolean charging,
        UUID weaponToken
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AzathothChargeVisualPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "azathoth_charge_visual"));

    public static final StreamCodec<FriendlyByteBuf, AzathothChargeVisualPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            AzathothChargeVisualPayload::new
    );

    /**
     * Reads fields in the exact order encode writes them. The boolean before the last UUID decides
     * whether one is read at all, and when it is false weaponToken comes back null.
     */
    public AzathothChargeVisualPayload(FriendlyByteBuf buf) {
        this(
                buf.readVarInt(),
                buf.readUUID(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean() ? buf.readUUID() : null
        );
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(this.entityId);
        buf.writeUUID(this.ownerId);
        buf.writeBoolean(this.active);
        buf.writeBoolean(this.charging);
        // The presence flag written first tells the reader whether a UUID follows, so a null token
        // costs one byte instead of a sixteen-byte UUID.
        buf.writeBoolean(this.weaponToken != null);
        if (this.weaponToken != null) {
            buf.writeUUID(this.weaponToken);
        }
    }

    public void handle(NetworkManager.PacketContext context) {
        // Queued rather than run directly, so the visual update happens on the client's main
        // thread instead of the network thread. A payload received in any other environment is
        // dropped.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> AzathothChargeVisuals.update(this));
        }
    }

    @Override
    public CustomPacketPayload.Type<AzathothChargeVisualPayload> type() {
        return TYPE;
    }
}
