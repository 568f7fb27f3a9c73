// Stand-in for Minecraft 1.21.1 (stream codecs): written from galroro's call sites.
package net.minecraft.network.codec;

/** An encoder written as a method of the value: {@code value.write(buffer)}. */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
