// Stand-in for Minecraft 1.21.1 (stream codecs): written from galroro's call sites.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
