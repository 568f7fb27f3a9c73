package com.galroro.network;

import com.galroro.ability.skill.ciel.CielAwakening;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client-to-server answer to OpenRaphaelNamingPayload: the prompt's containerId and skillId, and
 * the name the player chose. Naming Raphael "Ciel" is the awakening, so a Ciel answer retries it.
 */
public record RequestRaphaelRenamePayload(int containerId, ResourceLocation skillId, String name)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestRaphaelRenamePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "request_raphael_rename"));

    public static final StreamCodec<FriendlyByteBuf, RequestRaphaelRenamePayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            RequestRaphaelRenamePayload::new
    );

    /**
     * Shared by both sides: the screen trims to it and decoding rejects anything longer.
     */
    public static final int MAX_NAME_LENGTH = 32;

    public RequestRaphaelRenamePayload(FriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readResourceLocation(), buf.readUtf(MAX_NAME_LENGTH));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(this.containerId);
        buf.writeResourceLocation(this.skillId);
        buf.writeUtf(this.name, MAX_NAME_LENGTH);
    }

    public static void handle(RequestRaphaelRenamePayload payload, NetworkManager.PacketContext context) {
        if (context.getPlayer() instanceof ServerPlayer player) {
            context.queue(() -> rename(player, payload));
        }
    }

    /**
     * A blank name, an answer to an older prompt (the counter has moved on), another skill id or a
     * name other than Ciel is dropped. tryAwaken checks every awakening rule again and reports a
     * taken Ciel.
     */
    private static void rename(ServerPlayer player, RequestRaphaelRenamePayload payload) {
        if (payload.name().isBlank() || payload.containerId() != player.containerCounter) {
            return;
        }
        if (GalroRoSkills.CIEL.getId().equals(payload.skillId()) && "Ciel".equals(payload.name().trim())) {
            CielAwakening.tryAwaken(player);
        }
    }

    @Override
    public CustomPacketPayload.Type<RequestRaphaelRenamePayload> type() {
        return TYPE;
    }
}
