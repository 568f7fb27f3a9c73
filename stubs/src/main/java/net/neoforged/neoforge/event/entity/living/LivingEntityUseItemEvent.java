// Stand-in for NeoForge 1.21.1: written from galroro's call sites.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Events about a living entity using an item. */
public abstract class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;
    private final int duration;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item, int duration) {
        super(entity);
        this.item = item;
        this.duration = duration;
    }

    public ItemStack getItem() { return item; }
    public int getDuration() { return duration; }

    /** Posted when the use finished; the result stack replaces the used one. */
    public static class Finish extends LivingEntityUseItemEvent {
        private ItemStack result;

        public Finish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
            super(entity, item, duration);
            this.result = result;
        }

        public ItemStack getResultStack() { return result; }
        public void setResultStack(ItemStack result) { this.result = result; }
    }
}
