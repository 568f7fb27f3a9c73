// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item stack lying in the level; it despawns after 6000 ticks. Pick-up is not modelled. */
public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public int getAge() { return age; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    @Override
    public void tick() {
        super.tick();
        // Every nonzero delay counts down here; the game never counts down a pickup delay of 32767
        // nor ages an item whose age is -32768.
        if (pickupDelay > 0) pickupDelay--;
        if (item.isEmpty() || ++age >= LIFETIME) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", age);
        tag.putInt("PickupDelay", pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getInt("Age");
        pickupDelay = tag.getInt("PickupDelay");
    }
}
