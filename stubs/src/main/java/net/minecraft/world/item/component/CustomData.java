// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

/** A free compound tag carried by an item stack; the holder never sees the tag itself, only copies. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    /** Saved as the compound itself (the stand-in saves stacks as NBT only). */
    public static final Codec<CustomData> CODEC = new Codec<>() {
        @SuppressWarnings("unchecked")
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CustomData data) {
            return ops == NbtOps.INSTANCE ? DataResult.success((T) data.tag.copy()) : DataResult.error(() -> "Custom data is saved as NBT only");
        }
        @Override public <T> DataResult<CustomData> parse(DynamicOps<T> ops, T input) {
            return input instanceof CompoundTag tag ? DataResult.success(of(tag)) : DataResult.error(() -> "Not a compound: " + input);
        }
    };

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public boolean isEmpty() { return tag.isEmpty(); }

    public CompoundTag copyTag() { return tag.copy(); }

    @Override public boolean equals(Object o) { return o == this || o instanceof CustomData d && tag.equals(d.tag); }
    @Override public int hashCode() { return tag.hashCode(); }
}
