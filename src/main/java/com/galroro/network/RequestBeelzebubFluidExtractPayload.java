package com.galroro.network;

import com.galroro.ability.skill.beelzebub.BeelzebubSkill;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client-to-server request to fill one empty bucket with a fluid from Beelzebub's stomach, sent
 * from the storage screen with that screen's containerId.
 */
public record RequestBeelzebubFluidExtractPayload(int containerId, ResourceLocation fluid) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestBeelzebubFluidExtractPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "request_beelzebub_fluid_extract"));

    public static final StreamCodec<FriendlyByteBuf, RequestBeelzebubFluidExtractPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            RequestBeelzebubFluidExtractPayload::new
    );

    public RequestBeelzebubFluidExtractPayload(FriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readResourceLocation());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(this.containerId);
        buf.writeResourceLocation(this.fluid);
    }

    public static void handle(RequestBeelzebubFluidExtractPayload payload, NetworkManager.PacketContext context) {
        // Requests not from a ServerPlayer are dropped; the skill checks the open menu and the fluid.
        if (context.getPlayer() instanceof ServerPlayer player) {
            context.queue(() -> BeelzebubSkill.handleFluidExtract(player, payload.containerId(), payload.fluid()));
        }
    }

    @Override
    public CustomPacketPayload.Type<RequestBeelzebubFluidExtractPayload> type() {
        return TYPE;
    }
}
