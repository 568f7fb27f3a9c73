// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** An entity that may have an owner, known by UUID. */
public interface OwnableEntity {
    UUID getOwnerUUID();

    Level level();

    /** The owner if it is a living entity in this entity's (server) level, else null. */
    default LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        return id != null && level() instanceof ServerLevel server && server.getEntity(id) instanceof LivingEntity owner ? owner : null;
    }
}
