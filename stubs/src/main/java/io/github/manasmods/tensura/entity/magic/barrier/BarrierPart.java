// Stand-in for Tensura (pieces of a barrier): written from galroro's call sites.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/** One piece of a barrier; damage to it goes to the whole barrier. */
public class BarrierPart extends Entity {
    private final BarrierEntity barrier;

    public BarrierPart(BarrierEntity barrier) {
        super(barrier.getType(), barrier.level());
        this.barrier = barrier;
    }

    public BarrierEntity getBarrier() { return barrier; }

    @Override
    public boolean hurt(DamageSource source, float amount) { return barrier.hurt(source, amount); }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
