/*
 * Signals the client to run GalroRoClientAccess.showWisdomCrystalEasterEgg. The payload has no
 * fields, so its type id alone carries the meaning.
 */
package com.galroro.network;

import com.galroro.client.GalroRoClientAccess;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ShowWisdomCrystalEasterEggPayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ShowWisdomCrystalEasterEggPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "show_wisdom_crystal_easter_egg"));

    public static final StreamCodec<FriendlyByteBuf, ShowWisdomCrystalEasterEggPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            ShowWisdomCrystalEasterEggPayload::new
    );

    /**
     * The buffer is left unread to match encode, which writes nothing. This keeps the same
     * encode/constructor pair that STREAM_CODEC uses for every payload here.
     */
    public ShowWisdomCrystalEasterEggPayload(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {

    }

    public void handle(NetworkManager.PacketContext context) {
        // The call is queued onto the client's main thread, and receipt in any other environment
        // does nothing.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(GalroRoClientAccess::showWisdomCrystalEasterEgg);
        }
    }

    @Override
    public CustomPacketPayload.Type<ShowWisdomCrystalEasterEggPayload> type() {
        return TYPE;
    }
}
