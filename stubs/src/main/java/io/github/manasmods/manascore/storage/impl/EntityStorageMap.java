// Stand-in for ManasCore (storage): written from galroro's call sites.
package io.github.manasmods.manascore.storage.impl;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

/**
 * Per-entity storage objects, held weakly by entity. Client and server run in one process here,
 * so a client-side entity reads the storage of the server entity with the same UUID (what a sync
 * would have copied to the client).
 */
public final class EntityStorageMap<E extends Entity, T> {
    private final Map<E, T> storages = new WeakHashMap<>();
    private final Function<E, T> factory;

    public EntityStorageMap(Function<E, T> factory) { this.factory = factory; }

    public synchronized T get(E entity) {
        T storage = peek(entity);
        if (storage == null) storages.put(entity, storage = factory.apply(entity));
        return storage;
    }

    @Nullable
    public synchronized T peek(E entity) {
        if (entity.level() == null || !entity.level().isClientSide()) return storages.get(entity);
        // a client entity: the live server twin's storage (the one still in its level, e.g. after a respawn), else its own
        T twin = null;
        for (Map.Entry<E, T> entry : storages.entrySet()) {
            E other = entry.getKey();
            if (other == entity || !other.getUUID().equals(entity.getUUID()) || other.level() == null || other.level().isClientSide()) continue;
            if (other.level() instanceof ServerLevel level && level.getEntity(other.getUUID()) == other) return entry.getValue();
            if (twin == null) twin = entry.getValue();
        }
        return twin != null ? twin : storages.get(entity);
    }

    public synchronized void put(E entity, T storage) { storages.put(entity, storage); }
}
