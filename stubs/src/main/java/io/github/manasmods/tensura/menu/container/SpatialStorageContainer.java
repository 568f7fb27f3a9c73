// Stand-in for Tensura (spatial storage contents): written from galroro's call sites.
package io.github.manasmods.tensura.menu.container;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * A skill's storage: a fixed number of slots, each holding up to {@link #getMaxStackSize} items.
 * Saved as a list holding, for each non-empty slot, the saved stack plus its "Slot" index.
 */
public class SpatialStorageContainer extends SimpleContainer {
    private final int maxStackSize;

    public SpatialStorageContainer(int size, int maxStackSize) {
        super(size);
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() { return maxStackSize; }

    /** Replaces the contents with the saved list; entries for slots outside the container are dropped. */
    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < getContainerSize()) setItem(slot, ItemStack.parseOptional(registries, entry));
        }
    }

    /** Puts as much of the stack as fits, topping up equal stacks first, then empty slots; returns what is left. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int i = 0; i < getContainerSize() && !rest.isEmpty(); i++) {
                ItemStack there = getItem(i);
                if (there.isEmpty() != (pass == 1) || pass == 0 && !ItemStack.isSameItemSameComponents(there, rest)) continue;
                int moved = Math.min(rest.getCount(), maxStackSize - there.getCount());
                if (moved <= 0) continue;
                setItem(i, rest.copyWithCount(there.getCount() + moved));
                rest.shrink(moved);
            }
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag entry = (CompoundTag) stack.save(registries);
            entry.putInt("Slot", i);
            list.add(entry);
        }
        return list;
    }
}
