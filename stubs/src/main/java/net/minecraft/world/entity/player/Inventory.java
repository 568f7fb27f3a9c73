// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 main slots (0-8 hotbar), 4 armour slots (36-39) and the offhand slot (40). */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final int SIZE = 41;

    public final Player player;
    public int selected;
    private final List<ItemStack> slots = new ArrayList<>(Collections.nCopies(SIZE, ItemStack.EMPTY));
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public static int getSelectionSize() { return 9; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? getItem(selected) : ItemStack.EMPTY; }

    @Override public int getContainerSize() { return SIZE; }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : slots) if (!stack.isEmpty()) return false;
        return true;
    }

    /** As in the game, a slot past the end reads as empty and a negative one throws. */
    @Override public ItemStack getItem(int slot) { return slot < SIZE ? slots.get(slot) : ItemStack.EMPTY; }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < SIZE) slots.set(slot, stack);
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = split(stack, count);
        if (stack.isEmpty()) slots.set(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (slot >= 0 && slot < SIZE) slots.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override public void setChanged() { timesChanged++; }
    public int getTimesChanged() { return timesChanged; }
    @Override public boolean stillValid(Player player) { return player == this.player && player.isAlive(); }
    @Override public void clearContent() { Collections.fill(slots, ItemStack.EMPTY); setChanged(); }

    /** The first empty main slot, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (slots.get(i).isEmpty()) return i;
        return -1;
    }

    /** Puts a stack into the main slots: first onto matching stacks up to their limit, then into empty slots. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack held = slots.get(i);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                if (moved > 0) { held.grow(moved); stack.shrink(moved); }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) break;
            slots.set(free, split(stack, stack.getMaxStackSize()));
        }
        setChanged();
        return stack.isEmpty();
    }

    /** Takes up to count items off the stack into a new stack. */
    private static ItemStack split(ItemStack stack, int count) {
        int taken = Math.min(count, stack.getCount());
        ItemStack part = stack.copy();
        part.setCount(taken);
        stack.shrink(taken);
        return part;
    }

    /** Drops every stack at the player and empties the inventory. */
    public void dropAll() {
        for (int i = 0; i < SIZE; i++) {
            ItemStack stack = slots.get(i);
            if (!stack.isEmpty()) {
                player.spawnAtLocation(stack);
                slots.set(i, ItemStack.EMPTY);
            }
        }
        setChanged();
    }

    /** Copies every slot and the selected slot from another inventory. */
    public void replaceWith(Inventory other) {
        for (int i = 0; i < SIZE; i++) slots.set(i, other.getItem(i));
        selected = other.selected;
        setChanged();
    }
}
