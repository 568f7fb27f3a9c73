// Stand-in for Minecraft 1.21.1 (packets): written from galroro's call sites.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** The spawn data of an entity as the client would receive it, taken from the entity when built. */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x, y, z, xa, ya, za;
    private final float xRot, yRot;
    private final int data;

    public ClientboundAddEntityPacket(Entity entity, ServerEntity serverEntity) { this(entity, serverEntity, 0); }

    /**
     * serverEntity is ignored, and position, motion and rotation are read straight from the entity
     * unpacked; Minecraft takes the last-sent values from ServerEntity and packs the angles into
     * bytes.
     */
    public ClientboundAddEntityPacket(Entity entity, ServerEntity serverEntity, int data) {
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        this.type = entity.getType();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        Vec3 motion = entity.getDeltaMovement();
        this.xa = motion.x;
        this.ya = motion.y;
        this.za = motion.z;
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        this.data = data;
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getXa() { return xa; }
    public double getYa() { return ya; }
    public double getZa() { return za; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public int getData() { return data; }
}
