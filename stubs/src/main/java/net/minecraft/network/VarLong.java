// Stand-in for Minecraft 1.21.1 (network buffers): written from galroro's call sites.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Like {@link VarInt}, at most 10 bytes. */
public final class VarLong {
    private VarLong() {}

    public static long read(ByteBuf buf) {
        long value = 0;
        for (int i = 0; ; i++) {
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << i * 7;
            if (i >= 9 && (b & 0x80) != 0) throw new RuntimeException("VarLong too big");
            if ((b & 0x80) == 0) return value;
        }
    }

    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) { buf.writeByte((int) (value & 0x7F) | 0x80); value >>>= 7; }
        return buf.writeByte((int) value);
    }
}
