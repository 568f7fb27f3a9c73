/*
 * Sends a time-stop on/off flag and an optional owner UUID to the client, where the update is
 * handed to YogTimeStopManager on the game thread. The wire format is active, then an
 * owner-present boolean, then the UUID only when present, and the buffer constructor reads them
 * back in that same order.
 */
package com.galroro.network;

import com.galroro.ability.skill.yogsothoth.YogTimeStopManager;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record YogTimeStopStatePayload(boolean active, UUID ownerId) implements CustomPacketPayload {
    /**
     * No owner is sent, so this encodes as active followed by a false presence flag.
     */
    public YogTimeStopStatePayload(boolean active) {
        this(active, null);
    }

    public static final Type<YogTimeStopStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galroro", "yog_time_stop_state"));
    public static final StreamCodec<FriendlyByteBuf, YogTimeStopStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec(YogTimeStopStatePayload::encode, YogTimeStopStatePayload::new);

    public YogTimeStopStatePayload(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the presence flag is read after active and
        // before the UUID, matching encode.
        this(buffer.readBoolean(), buffer.readBoolean() ? buffer.readUUID() : null);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(active);
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) buffer.writeUUID(ownerId);
    }

    public void handle(NetworkManager.PacketContext context) {
        // Packets handled outside the client environment are ignored.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> YogTimeStopManager.setClientState(active, ownerId));
        }
    }

    @Override
    public Type<YogTimeStopStatePayload> type() {
        return TYPE;
    }
}
