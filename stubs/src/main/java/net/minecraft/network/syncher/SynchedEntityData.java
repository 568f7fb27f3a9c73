// Stand-in for Minecraft 1.21.1 (synced entity data): written from galroro's call sites.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/**
 * The values an entity keeps in sync with clients. The stand-in runs client and server in one process, so
 * this is plain storage: ids are handed out per class hierarchy and values are read and written directly.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();

    private final Object entity;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(Object entity, DataItem<?>[] items) {
        this.entity = entity;
        this.items = items;
    }

    /** The next free id for {@code type}: one past the highest id defined by it or its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> type, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Integer last = LAST_IDS.get(c);
            if (last != null) { id = last + 1; break; }
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_IDS.put(type, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<?> item = key.id() < items.length ? items[key.id()] : null;
        if (item == null || item.accessor.serializer() != key.serializer())
            throw new IllegalArgumentException("Unknown or mismatched data accessor " + key.id() + " for " + entity.getClass().getName());
        return (DataItem<T>) item;
    }

    public boolean hasItem(EntityDataAccessor<?> key) { return key.id() < items.length && items[key.id()] != null; }

    public <T> T get(EntityDataAccessor<T> key) { return item(key).value; }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !java.util.Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
        }
    }

    public boolean isDirty() { return dirty; }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; }
    }

    public static class Builder {
        private final Object entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        /** {@code entity} is the entity whose data this is. */
        public Builder(Object entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            items.put(key.id(), new DataItem<>(key, value));
            return this;
        }

        public SynchedEntityData build() {
            DataItem<?>[] array = new DataItem<?>[items.keySet().stream().mapToInt(i -> i + 1).max().orElse(0)];
            items.forEach((id, item) -> array[id] = item);
            return new SynchedEntityData(entity, array);
        }
    }
}
