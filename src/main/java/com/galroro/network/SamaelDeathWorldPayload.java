/*
 * Carries Death World surface state from server to client: identifiers, a phase constant, an
 * origin, a radius, timing counts, sampling progress and a list of terrain height samples. encode
 * writes the fields in a fixed order. decode reads them back in that same order and throws on
 * out-of-range progress, counts or indices, or on non-finite heights. handle passes the result to
 * SamaelDeathWorldVisuals on the client thread.
 */
package com.galroro.network;

import com.galroro.ability.skill.samael.SamaelDeathWorldGeometry;
import com.galroro.client.SamaelDeathWorldVisuals;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Server-sent Death World surface state, rendered by the client visuals. */
public record SamaelDeathWorldPayload(
        UUID token,
        UUID owner,
        int phase,
        Vec3 origin,
        double radius,
        int age,
        int duration,
        int fade,
        int sampled,
        List<SamaelDeathWorldGeometry.Sample> samples
) implements CustomPacketPayload {
    /**
     * The phase values are sent as a varint. decode does not check phase against these constants.
     */
    public static final int CANCEL = 0;
    public static final int CHARGING = 1;
    public static final int RELEASED = 2;

    public static final Type<SamaelDeathWorldPayload> TYPE = new Type<>(ResourceLocation
            .fromNamespaceAndPath("galroro", "samael_death_world_surface"));
    public static final StreamCodec<FriendlyByteBuf, SamaelDeathWorldPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buffer) -> payload.encode(buffer),
                    SamaelDeathWorldPayload::decode);

    private static SamaelDeathWorldPayload decode(final FriendlyByteBuf buffer) {
        final UUID token = buffer.readUUID();
        final UUID owner = buffer.readUUID();
        final int phase = buffer.readVarInt();
        // The origin travels as three doubles in x, y, z order.
        final Vec3 origin = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        final double radius = buffer.readDouble();
        final int age = buffer.readVarInt();
        final int duration = buffer.readVarInt();
        final int fade = buffer.readVarInt();
        final int sampled = buffer.readVarInt();
        // sampled may range from 0 to SAMPLE_COUNT inclusive, so exactly SAMPLE_COUNT is accepted.
        if (sampled < 0 || sampled > SamaelDeathWorldGeometry.SAMPLE_COUNT) {
            throw new IllegalArgumentException("Invalid Samael sampling progress");
        }
        final int count = buffer.readVarInt();
        // count is bounded before the ArrayList is sized from it. The list therefore never exceeds
        // SAMPLE_COUNT entries.
        if (count < 0 || count > SamaelDeathWorldGeometry.SAMPLE_COUNT) {
            throw new IllegalArgumentException("Invalid Samael terrain count");
        }
        final List<SamaelDeathWorldGeometry.Sample> samples = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            final int id = buffer.readVarInt();
            final float height = buffer.readFloat();
            // Indices run from 0 to SAMPLE_COUNT minus one, an exclusive upper bound unlike
            // sampled. NaN and infinite heights are rejected.
            if (id < 0 || id >= SamaelDeathWorldGeometry.SAMPLE_COUNT || !Float.isFinite(height)) {
                throw new IllegalArgumentException("Invalid Samael terrain sample");
            }
            samples.add(new SamaelDeathWorldGeometry.Sample(id, height));
        }
        // List.copyOf gives the record an unmodifiable sample list.
        return new SamaelDeathWorldPayload(token, owner, phase, origin, radius, age, duration, fade,
                sampled, List.copyOf(samples));
    }

    private void encode(final FriendlyByteBuf buffer) {
        buffer.writeUUID(token);
        buffer.writeUUID(owner);
        buffer.writeVarInt(phase);
        buffer.writeDouble(origin.x);
        buffer.writeDouble(origin.y);
        buffer.writeDouble(origin.z);
        buffer.writeDouble(radius);
        buffer.writeVarInt(age);
        buffer.writeVarInt(duration);
        buffer.writeVarInt(fade);
        buffer.writeVarInt(sampled);
        // The sample count is written before the samples. encode does not check it, so any payload
        // with more than SAMPLE_COUNT samples will fail in decode.
        buffer.writeVarInt(samples.size());
        for (SamaelDeathWorldGeometry.Sample sample : samples) {
            buffer.writeVarInt(sample.index());
            buffer.writeFloat(sample.height());
        }
    }

    public void handle(final NetworkManager.PacketContext context) {
        // As with the other payloads, only the client acts on this one, and the update runs on the
        // game thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> SamaelDeathWorldVisuals.update(this));
        }
    }

    @Override
    public Type<SamaelDeathWorldPayload> type() { return TYPE; }
}
