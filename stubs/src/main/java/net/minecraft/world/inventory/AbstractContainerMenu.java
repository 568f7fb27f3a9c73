// Stand-in for Minecraft 1.21.1 (container menus): written from galroro's call sites.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * An open container screen's server side: its slots and the stack the cursor carries. Once the server player
 * sets its synchronizer, the slot contents go to the client's menu: all at once, then each change on
 * broadcastChanges.
 */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final @Nullable MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private @Nullable ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    /** Sends every slot now, and later changes on broadcastChanges. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        remoteSlots.clear();
        for (Slot slot : slots) {
            remoteSlots.add(slot.getItem().copy());
            synchronizer.sendSlotChange(this, remoteSlots.size() - 1, slot.getItem().copy());
        }
    }

    public void broadcastChanges() {
        if (synchronizer == null) return;
        for (int i = 0; i < remoteSlots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (ItemStack.matches(remoteSlots.get(i), now)) continue;
            remoteSlots.set(i, now.copy());
            synchronizer.sendSlotChange(this, i, now.copy());
        }
    }

    public void removed(Player player) {}

    public abstract boolean stillValid(Player player);

    /** Shift-click: moves the stack of slot {@code index} elsewhere; returns what was moved or EMPTY. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /**
     * A click on slot {@code slotId}: PICKUP swaps or merges the carried stack with the slot's (button 1 takes
     * or places one half / one item), QUICK_MOVE shift-clicks. Inactive slots and slots that refuse the
     * placement or pickup are left alone.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (!slot.isActive()) return;
        if (type == ClickType.QUICK_MOVE) {
            if (slot.mayPickup(player)) quickMoveStack(player, slotId);
            return;
        }
        if (type != ClickType.PICKUP) return;
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) carried = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = slot.getMaxStackSize(carried) - inSlot.getCount();
                int moved = Math.min(button == 0 ? carried.getCount() : 1, room);
                if (moved > 0) {
                    ItemStack placed = inSlot.isEmpty() ? carried.copyWithCount(moved) : inSlot.copyWithCount(inSlot.getCount() + moved);
                    carried.shrink(moved);
                    if (carried.isEmpty()) carried = ItemStack.EMPTY;
                    slot.set(placed);
                }
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack old = inSlot;
                slot.set(carried);
                carried = old;
            }
        }
    }
}
