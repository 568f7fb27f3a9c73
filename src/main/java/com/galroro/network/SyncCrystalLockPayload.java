/*
 * Sends the player's crystal-locked skill ids from the server to the client, where
 * ClientCrystalLockState.replaceAll applies them on the client thread. The wire form is a var-int
 * count followed by that many resource locations. Both sides hold the count to MAX_SKILLS. For
 * example, a set of 1500 ids goes out as its first 1024 in iteration order, and the reader accepts
 * exactly that.
 */
package com.galroro.network;

import com.galroro.client.ClientCrystalLockState;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client copy of every crystal-locked skill id of the player. The client replaces its
 * whole set with it.
 */
public record SyncCrystalLockPayload(Set<ResourceLocation> lockedSkills) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncCrystalLockPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "sync_crystal_lock"));

    public static final StreamCodec<FriendlyByteBuf, SyncCrystalLockPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            SyncCrystalLockPayload::new
    );

    /**
     * Length cap shared by both sides: encode truncates to it and decoding rejects anything larger.
     */
    private static final int MAX_SKILLS = 1024;

    public SyncCrystalLockPayload(FriendlyByteBuf buf) {
        this(readSkills(buf));
    }

    private static Set<ResourceLocation> readSkills(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // The count is checked before any entry is read. A bad count such as -1 or 5000 throws
        // here instead of driving the loop.
        if (size < 0 || size > MAX_SKILLS) {
            throw new IllegalArgumentException("Crystal lock size out of bounds: " + size);
        }
        // LinkedHashSet keeps the order in which the ids arrived. An id sent twice ends up as one
        // entry.
        Set<ResourceLocation> skills = new LinkedHashSet<>();
        for (int i = 0; i < size; i++) {
            skills.add(buf.readResourceLocation());
        }
        return skills;
    }

    public void encode(FriendlyByteBuf buf) {
        // With 3 locked skills the count is 3. With 2000 it is 1024, so the number written can
        // never fail the reader's bound.
        int count = Math.min(MAX_SKILLS, this.lockedSkills.size());
        buf.writeVarInt(count);
        // limit(count) writes exactly as many ids as the count just written, taken in the set's
        // iteration order.
        this.lockedSkills.stream().limit(count).forEach(buf::writeResourceLocation);
    }

    public void handle(NetworkManager.PacketContext context) {
        // Only the client applies the set, queued onto its own thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> ClientCrystalLockState.replaceAll(this.lockedSkills));
        }
    }

    @Override
    public CustomPacketPayload.Type<SyncCrystalLockPayload> type() {
        return TYPE;
    }
}
