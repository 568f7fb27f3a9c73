// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A container of a fixed number of slots held in a list. */
public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) { this.size = size; this.items = NonNullList.withSize(size, ItemStack.EMPTY); }

    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) items.set(i, stacks[i]);
    }

    @Override public int getContainerSize() { return size; }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY; }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        int taken = Math.min(count, stack.getCount());
        ItemStack result = stack.copy();
        result.setCount(taken);
        stack.shrink(taken);
        if (stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
        setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Stores the stack as given; vanilla also trims it to the container's stack limit here.
        items.set(slot, stack);
        setChanged();
    }

    public NonNullList<ItemStack> getItems() { return items; }

    /** Puts the stack into stacks of the same item first, then into empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int i = 0; i < size && !rest.isEmpty(); i++) {
                ItemStack slot = items.get(i);
                int limit = Math.min(getMaxStackSize(), rest.getMaxStackSize());
                if (pass == 0 && !slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, rest) && slot.getCount() < limit) {
                    int moved = Math.min(rest.getCount(), limit - slot.getCount());
                    slot.grow(moved);
                    rest.shrink(moved);
                } else if (pass == 1 && slot.isEmpty()) {
                    int moved = Math.min(rest.getCount(), limit);
                    items.set(i, rest.copyWithCount(moved));
                    rest.shrink(moved);
                }
            }
        }
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    /** The non-empty stacks as a list (without slot numbers). */
    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : items) if (!stack.isEmpty()) list.add(stack.save(registries));
        return list;
    }

    /** Clears the container and adds the saved stacks back in order. */
    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) addItem(ItemStack.parseOptional(registries, list.getCompound(i)));
    }

    /**
     * Does nothing here; vanilla notifies each listener added through addListener that the
     * contents changed.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { items.clear(); }
}
