/*
 * Carries a client request made of one of three terrain actions plus a block position. When the
 * context holds a ServerPlayer, it hands both to CielTakeoverTerrainHandler.handleIntent for that
 * player.
 */
package com.galroro.network;

import com.galroro.ability.skill.ciel.CielTakeoverTerrainHandler;

import dev.architectury.networking.NetworkManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record RequestCielTerrainActionPayload(Action action, BlockPos position) implements CustomPacketPayload {
    public enum Action { PLACE_PILLAR, START_BREAK, CANCEL_BREAK }

    public static final CustomPacketPayload.Type<RequestCielTerrainActionPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "request_ciel_terrain_action"));
    public static final StreamCodec<FriendlyByteBuf, RequestCielTerrainActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            RequestCielTerrainActionPayload::new
    );

    public RequestCielTerrainActionPayload(FriendlyByteBuf buf) {
        // Reads the enum before the position, matching encode. readEnum works from the constant's
        // ordinal, so reordering or inserting Action constants changes what each ordinal means on
        // both sides.
        this(buf.readEnum(Action.class), buf.readBlockPos());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(this.action);
        buf.writeBlockPos(this.position);
    }

    public static void handle(RequestCielTerrainActionPayload payload, NetworkManager.PacketContext context) {
        // The pattern check skips contexts without a ServerPlayer. The queued call then runs on
        // the main thread with the captured player and the position exactly as decoded.
        if (context.getPlayer() instanceof ServerPlayer serverPlayer) {
            context.queue(() -> CielTakeoverTerrainHandler.handleIntent(serverPlayer, payload.action(), payload.position()));
        }
    }

    @Override
    public CustomPacketPayload.Type<RequestCielTerrainActionPayload> type() {
        return TYPE;
    }
}
