// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The server's tracking entry for an entity, handed to the entity when its spawn packet is built. */
public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;

    public ServerEntity(ServerLevel level, Entity entity) { this.level = level; this.entity = entity; }

    public ServerLevel level() { return level; }
    public Entity getEntity() { return entity; }
    public Vec3 getPositionBase() { return entity.position(); }
}
