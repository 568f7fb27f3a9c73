// Stand-in for Minecraft 1.21.1 (synced entity data): written from galroro's call sites.
package net.minecraft.network.syncher;

/** The id (unique within an entity class hierarchy) and kind of one synced value. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    public int getId() { return id; }
    public EntityDataSerializer<T> getSerializer() { return serializer; }
}
