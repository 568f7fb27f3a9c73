// Stand-in for Minecraft 1.21.1 (NBT): written from galroro's call sites.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags that all share one type (the type of the first element added). */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) 0); }
    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    public int getElementType() { return type; }
    @Override public byte getId() { return TAG_LIST; }
    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == 0) { type = tag.getId(); return true; }
        return type == tag.getId();
    }

    @Override public Tag set(int i, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return list.set(i, tag);
    }
    @Override public void add(int i, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.add(i, tag);
    }
    /** Returns false (and adds nothing) when the tag's type differs from the list's. */
    @Override public boolean add(Tag tag) {
        // A mismatched type returns false here; the game's list throws
        // UnsupportedOperationException from add just as from add at an index.
        if (!accepts(tag)) return false;
        list.add(tag);
        return true;
    }
    @Override public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = 0;
        return old;
    }
    @Override public void clear() { list.clear(); type = 0; }

    private Tag at(int i) { return i >= 0 && i < list.size() ? list.get(i) : null; }
    public CompoundTag getCompound(int i) { return at(i) instanceof CompoundTag t ? t : new CompoundTag(); }
    public ListTag getList(int i) { return at(i) instanceof ListTag t ? t : new ListTag(); }
    public String getString(int i) { Tag t = at(i); return t == null ? "" : t instanceof StringTag s ? s.value() : t.toString(); }
    /**
     * Any number tag converts here; the game's list reads ints only from IntTag elements, and
     * likewise floats and doubles only from their own tags, giving 0 otherwise.
     */
    public int getInt(int i) { return at(i) instanceof NumericTag n ? n.getAsInt() : 0; }
    public long getLong(int i) { return at(i) instanceof NumericTag n ? n.getAsLong() : 0L; }
    public float getFloat(int i) { return at(i) instanceof NumericTag n ? n.getAsFloat() : 0F; }
    public double getDouble(int i) { return at(i) instanceof NumericTag n ? n.getAsDouble() : 0D; }
    public int[] getIntArray(int i) { return at(i) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0]; }

    @Override public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy, type);
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag t && list.equals(t.list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}
