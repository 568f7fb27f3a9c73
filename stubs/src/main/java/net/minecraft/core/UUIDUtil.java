// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.network.codec.StreamCodec;

/** UUID conversions: four ints (the save form) and two longs (the network form). */
public final class UUIDUtil {
    /**
     * A stream that is not four ints throws here, where Minecraft's codec returns an error result.
     */
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.xmap(s -> uuidFromIntArray(s.toArray()), u -> Arrays.stream(uuidToIntArray(u)));

    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = new StreamCodec<>() {
        @Override public UUID decode(ByteBuf buf) { return new UUID(buf.readLong(), buf.readLong()); }
        @Override public void encode(ByteBuf buf, UUID id) { buf.writeLong(id.getMostSignificantBits()); buf.writeLong(id.getLeastSignificantBits()); }
    };

    private UUIDUtil() {}

    public static UUID uuidFromIntArray(int[] a) {
        if (a.length != 4) throw new IllegalArgumentException("A UUID needs 4 ints, got " + a.length);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public static int[] uuidToIntArray(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }
}
