// Stand-in for Minecraft 1.21.1 (NBT): written from galroro's call sites.
package net.minecraft.nbt;

/** Byte, short, int, long, float and double tags; each converts to the other number kinds. */
public interface NumericTag extends Tag {
    Number getAsNumber();
    default byte getAsByte() { return getAsNumber().byteValue(); }
    default short getAsShort() { return getAsNumber().shortValue(); }
    default int getAsInt() { return getAsNumber().intValue(); }
    default long getAsLong() { return getAsNumber().longValue(); }
    default float getAsFloat() { return getAsNumber().floatValue(); }
    default double getAsDouble() { return getAsNumber().doubleValue(); }
}
