// Stand-in for Minecraft 1.21.1 (network buffers): written from galroro's call sites.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** 7 bits per byte, low groups first, high bit = more bytes follow (at most 5 bytes). */
public final class VarInt {
    private VarInt() {}

    public static int getByteSize(int value) {
        for (int i = 1; i < 5; i++) if ((value & -1 << i * 7) == 0) return i;
        return 5;
    }

    public static int read(ByteBuf buf) {
        int value = 0;
        for (int i = 0; ; i++) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << i * 7;
            if (i >= 4 && (b & 0x80) != 0) throw new RuntimeException("VarInt too big");
            if ((b & 0x80) == 0) return value;
        }
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) { buf.writeByte(value & 0x7F | 0x80); value >>>= 7; }
        return buf.writeByte(value);
    }
}
