// Stand-in for Minecraft 1.21.1 (NBT): written from galroro's call sites.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Codecs to and from NBT tags. Numbers keep their kind (int -> IntTag ...); booleans are bytes. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createNumeric(Number v) { return DoubleTag.valueOf(v.doubleValue()); }
    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    @Override public Tag createString(String v) { return StringTag.valueOf(v); }
    @Override public Tag createIntList(IntStream values) { return new IntArrayTag(values.toArray()); }

    @Override public Tag createList(Stream<Tag> values) {
        // Lists always become ListTag and mixed element types throw; the game turns byte, int and
        // long lists into array tags and wraps mixed elements in compounds.
        ListTag list = new ListTag();
        values.forEach(t -> { if (!list.add(t)) throw new IllegalArgumentException("Mixed tag types in list: " + t); });
        return list;
    }

    @Override public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        // Lists come back as stored, with no unwrapping of such wrapped compounds and no byte or
        // long arrays.
        if (input instanceof ListTag l) return DataResult.success(l.stream());
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag a ? DataResult.success(IntStream.of(a.getAsIntArray())) : DynamicOps.super.getIntStream(input);
    }

    @Override public DataResult<Map<String, Tag>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : c.getAllKeys()) map.put(key, c.get(key));
        return DataResult.success(map);
    }

    @Override public String toString() { return "NBT"; }
}
