/*
 * Client-to-server message that replaces the sender's whole predation filter. The list is queued
 * to PredationFilter.handleUpdate on the game thread. The static readItems and writeItems define
 * the list format that SyncPredationFilterPayload also uses, so changing either method changes
 * both packets. The list keeps its order and any repeated ids exactly as sent.
 */
package com.galroro.network;

import com.galroro.ability.skill.beelzebub.PredationFilter;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client-to-server replacement of the whole predation filter. The server keeps what is valid and
 * answers with SyncPredationFilterPayload.
 */
public record UpdatePredationFilterPayload(List<ResourceLocation> items) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<UpdatePredationFilterPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "update_predation_filter"));

    public static final StreamCodec<FriendlyByteBuf, UpdatePredationFilterPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            UpdatePredationFilterPayload::new
    );

    public UpdatePredationFilterPayload(FriendlyByteBuf buf) {
        this(readItems(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        writeItems(buf, this.items);
    }

    /**
     * Shared with SyncPredationFilterPayload. A declared size outside 0..MAX_ENTRIES aborts decoding
     * before any list is allocated.
     */
    static List<ResourceLocation> readItems(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        if (size < 0 || size > PredationFilter.MAX_ENTRIES) {
            throw new IllegalArgumentException("Predation filter size out of bounds: " + size);
        }
        // Presized with the count, which the check above has already bounded.
        List<ResourceLocation> items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            items.add(buf.readResourceLocation());
        }
        return items;
    }

    /**
     * Sends at most MAX_ENTRIES ids and drops the rest, so the reader's bound check cannot fail.
     */
    static void writeItems(FriendlyByteBuf buf, List<ResourceLocation> items) {
        // A list of 3 ids gives a count of 3. A list longer than MAX_ENTRIES sends only its first
        // MAX_ENTRIES entries by index.
        int count = Math.min(PredationFilter.MAX_ENTRIES, items.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            buf.writeResourceLocation(items.get(i));
        }
    }

    public static void handle(UpdatePredationFilterPayload payload, NetworkManager.PacketContext context) {
        // A sender that is not a ServerPlayer is ignored. Checking which ids are valid is left to
        // PredationFilter.handleUpdate.
        if (context.getPlayer() instanceof ServerPlayer player) {
            context.queue(() -> PredationFilter.handleUpdate(player, payload.items()));
        }
    }

    @Override
    public CustomPacketPayload.Type<UpdatePredationFilterPayload> type() {
        return TYPE;
    }
}
