// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import org.jetbrains.annotations.Nullable;

/**
 * A level's saved data by name. {@link #save()} writes each dirty entry to its saved tag; an entry
 * not in memory is read back from its saved tag with the factory's deserializer. The saved tags
 * live as long as the server (the stand-in writes no files).
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();

    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && saved.containsKey(name)) {
            data = factory.deserializer().apply(saved.get(name).copy(), RegistryAccess.BUILT_IN);
            cache.put(name, data);
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to its saved tag and clears its dirty flag. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            saved.put(name, data.save(new CompoundTag(), RegistryAccess.BUILT_IN));
            data.setDirty(false);
        });
    }

    /** Drops the in-memory entries, so the next read loads from the saved tags (as after a restart). */
    public void clearCache() { cache.clear(); }
}
