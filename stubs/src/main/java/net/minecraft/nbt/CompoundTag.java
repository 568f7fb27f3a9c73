// Stand-in for Minecraft 1.21.1 (NBT): written from galroro's call sites.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** A map from names to typed tags. Getters return 0/""/empty when the key is absent or of another type. */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new HashMap<>()); }
    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }
    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Tag get(String key) { return tags.get(key); }
    public byte getTagType(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.getId(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    /** True when the key holds a tag of that type; {@link Tag#TAG_ANY_NUMERIC} matches every number tag. */
    public boolean contains(String key, int type) {
        int id = getTagType(key);
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }
    public void remove(String key) { tags.remove(key); }

    /**
     * A null tag fails with NullPointerException here; the game's compound throws
     * IllegalArgumentException for it.
     */
    public Tag put(String key, Tag tag) { return tags.put(key, java.util.Objects.requireNonNull(tag, "Null value for key " + key)); }
    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putShort(String key, short v) { tags.put(key, ShortTag.valueOf(v)); }
    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    /**
     * Int arrays are the only array kind here; the game's compound also has byte-array and
     * long-array putters and getters.
     */
    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    /** Stored as an int array of four ints, most significant first. */
    public void putUUID(String key, UUID id) { tags.put(key, new IntArrayTag(uuidToInts(id))); }

    private NumericTag num(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }
    public byte getByte(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsByte(); }
    public short getShort(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsShort(); }
    public int getInt(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsInt(); }
    public long getLong(String key) { NumericTag n = num(key); return n == null ? 0L : n.getAsLong(); }
    public float getFloat(String key) { NumericTag n = num(key); return n == null ? 0F : n.getAsFloat(); }
    public double getDouble(String key) { NumericTag n = num(key); return n == null ? 0D : n.getAsDouble(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.value() : ""; }
    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0]; }
    /** The stored compound itself (changes write through), or a new detached one when absent. */
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** The stored list when its element type is {@code type} (or it is empty), else a new detached list. */
    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type) ? l : new ListTag();
    }
    public boolean hasUUID(String key) { return tags.get(key) instanceof IntArrayTag a && a.size() == 4; }
    public UUID getUUID(String key) {
        if (!hasUUID(key)) throw new IllegalArgumentException("Expected UUID-Tag to be of length 4 at " + key);
        int[] a = getIntArray(key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /**
     * The game keeps this conversion in UUIDUtil rather than on the compound.
     */
    public static int[] uuidToInts(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }

    /** Copies every entry of {@code other} into this; compounds are merged recursively. */
    public CompoundTag merge(CompoundTag other) {
        for (String key : other.tags.keySet()) {
            Tag t = other.tags.get(key);
            if (t instanceof CompoundTag c && tags.get(key) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(key, t.copy());
        }
        return this;
    }

    @Override public CompoundTag copy() {
        Map<String, Tag> copy = new HashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public boolean equals(Object o) { return o == this || o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        tags.keySet().stream().sorted().forEach(k -> b.append(b.length() == 1 ? "" : ",")
                .append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(tags.get(k)));
        return b.append('}').toString();
    }
}
