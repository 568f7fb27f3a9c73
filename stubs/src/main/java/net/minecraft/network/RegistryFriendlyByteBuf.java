// Stand-in for Minecraft 1.21.1 (network buffers): written from galroro's call sites.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** The buffer handed to payload and component stream codecs (registries are the global ones here). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) { super(source); }
}
