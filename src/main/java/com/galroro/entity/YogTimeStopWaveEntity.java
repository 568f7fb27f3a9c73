/*
 * A short-lived, physics-free entity marking a time-stop wave, carrying one synced flag that tells
 * clients whether the wave contracts. Callers spawn it and call initialize to place it and set the
 * flag, and clients read isContracting. It is discarded after LIFETIME_TICKS and excluded from
 * world saves, though the flag still round-trips through NBT.
 */
package com.galroro.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class YogTimeStopWaveEntity extends Entity {
    /**
     * Ten ticks is half a second at the standard 20 ticks per second.
     */
    public static final int LIFETIME_TICKS = 10;
    public static final float MAX_RADIUS = 32.0F;

    /**
     * Synced entity data, so clients see the same contracting flag the server set.
     */
    private static final EntityDataAccessor<Boolean> CONTRACTING = SynchedEntityData.defineId(YogTimeStopWaveEntity.class, EntityDataSerializers.BOOLEAN);

    public YogTimeStopWaveEntity(EntityType<? extends YogTimeStopWaveEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        // Turns off render culling for this entity, which matters for a wave that can reach
        // MAX_RADIUS across.
        this.noCulling = true;
    }

    protected void defineSynchedData(@NotNull SynchedEntityData.Builder builder) {
        builder.define(CONTRACTING, false);
    }

    public void initialize(Vec3 centre, boolean contracting) {
        this.setPos(centre.x, centre.y, centre.z);
        this.entityData.set(CONTRACTING, contracting);
        // Zeroed motion keeps the centre fixed.
        this.setDeltaMovement(Vec3.ZERO);
    }

    public boolean isContracting() {
        return this.entityData.get(CONTRACTING);
    }

    @Override
    public void tick() {
        super.tick();
        // Discarded once tickCount reaches LIFETIME_TICKS, on whichever side is ticking it.
        if (this.tickCount >= LIFETIME_TICKS) this.discard();
    }

    /**
     * Kept out of world saves, since a ten-tick effect has no use after a reload.
     */
    public boolean shouldBeSaved() { return false; }

    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        this.entityData.set(CONTRACTING, tag.getBoolean("Contracting"));
    }

    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
        tag.putBoolean("Contracting", this.isContracting());
    }

    /**
     * Uses the vanilla spawn packet, and the flag reaches clients through the synced data instead.
     */
    public Packet<ClientGamePacketListener> getAddEntityPacket(@NotNull ServerEntity entity) {
        return new ClientboundAddEntityPacket(this, entity);
    }
}
