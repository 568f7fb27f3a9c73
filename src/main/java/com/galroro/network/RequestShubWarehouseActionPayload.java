/*
 * Carries a client's warehouse request: an action code, an ability slot, a required primary skill
 * id and an optional secondary one. When the context holds a ServerPlayer, all four go to
 * ShubNiggurathWarehouse.handleWarehouseAction for that player. Action codes are plain ints meant
 * to match the ACTION_ constants.
 */
package com.galroro.network;

import com.galroro.ability.skill.shubniggurath.ShubNiggurathWarehouse;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record RequestShubWarehouseActionPayload(
        int action,
        int abilitySlot,
        ResourceLocation primarySkill,
        ResourceLocation secondarySkill
) implements CustomPacketPayload {
    /**
     * Codes travel as varints, and the decoder does not compare them with these three values, so
     * whatever int arrives is what the handler receives.
     */
    public static final int ACTION_COPY_SELF = 0;
    public static final int ACTION_SYNTHESIZE = 1;
    public static final int ACTION_PREPARE_GIFT = 2;

    public static final CustomPacketPayload.Type<RequestShubWarehouseActionPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "request_shub_warehouse_action"));

    public static final StreamCodec<FriendlyByteBuf, RequestShubWarehouseActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            RequestShubWarehouseActionPayload::new
    );

    /**
     * primarySkill is always read. Only secondarySkill is preceded by a presence flag, and it
     * comes back null when that flag is false.
     */
    public RequestShubWarehouseActionPayload(FriendlyByteBuf buf) {
        this(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readResourceLocation(),
                buf.readBoolean() ? buf.readResourceLocation() : null);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(this.action);
        buf.writeVarInt(this.abilitySlot);
        // No presence flag precedes primarySkill, so encoding expects it to be non-null.
        buf.writeResourceLocation(this.primarySkill);
        buf.writeBoolean(this.secondarySkill != null);
        if (this.secondarySkill != null) {
            buf.writeResourceLocation(this.secondarySkill);
        }
    }

    public static void handle(RequestShubWarehouseActionPayload payload, NetworkManager.PacketContext context) {
        // Packets whose context has no ServerPlayer are ignored. The queued handler runs on the
        // main thread with the slot and ids exactly as decoded, so any range checks happen there.
        if (context.getPlayer() instanceof ServerPlayer player) {
            context.queue(() -> ShubNiggurathWarehouse.handleWarehouseAction(
                    player,
                    payload.action(),
                    payload.abilitySlot(),
                    payload.primarySkill(),
                    payload.secondarySkill()));
        }
    }

    @Override
    public CustomPacketPayload.Type<RequestShubWarehouseActionPayload> type() {
        return TYPE;
    }
}
