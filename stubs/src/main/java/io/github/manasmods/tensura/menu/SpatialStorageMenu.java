// Stand-in for Tensura (spatial storage menu): written from galroro's call sites.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The menu of a skill's spatial storage: slots 0-35 are the player's inventory, slots 36 and up
 * the storage. When the menu closes, the storage is written back to the skill instance's tag
 * "SpatialStorage" (the list the skills' {@code getSpatialStorage} reads).
 */
public class SpatialStorageMenu extends AbstractContainerMenu {
    public static final int PLAYER_SLOTS = 36;
    private final ManasSkillInstance instance;
    private final SpatialStorageContainer container;

    public SpatialStorageMenu(int containerId, Inventory inventory, ManasSkillInstance instance, SpatialStorageContainer container) {
        super(null, containerId);
        this.instance = instance;
        this.container = container;
        for (int i = 0; i < PLAYER_SLOTS; i++) addSlot(new Slot(inventory, i, 8 + i % 9 * 18, i < 9 ? 198 : 140 + (i / 9 - 1) * 18));
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 % 6 * 18));
    }

    public ManasSkill getSkill() { return instance.getSkill(); }
    public ManasSkillInstance getSkillInstance() { return instance; }
    public SpatialStorageContainer getContainer() { return container; }

    @Override
    public boolean stillValid(Player player) { return player.isAlive(); }

    /** Moves the stack between inventory and storage, topping up equal stacks first, then filling empty slots. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot from = slots.get(index);
        if (!from.hasItem()) return ItemStack.EMPTY;
        ItemStack original = from.getItem().copy(), stack = original.copy();
        boolean toStorage = index < PLAYER_SLOTS;
        int start = toStorage ? PLAYER_SLOTS : 0, end = toStorage ? slots.size() : PLAYER_SLOTS;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = start; i < end && !stack.isEmpty(); i++) {
                Slot to = slots.get(i);
                ItemStack there = to.getItem();
                if (!to.mayPlace(stack) || there.isEmpty() != (pass == 1) || pass == 0 && !ItemStack.isSameItemSameComponents(there, stack)) continue;
                int limit = toStorage ? container.getMaxStackSize() : stack.getMaxStackSize();
                int moved = Math.min(stack.getCount(), limit - there.getCount());
                if (moved <= 0) continue;
                ItemStack placed = stack.copy();
                placed.setCount(there.getCount() + moved);
                to.set(placed);
                stack.shrink(moved);
            }
        }
        from.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return stack.getCount() == original.getCount() ? ItemStack.EMPTY : original;
    }

    /** Saves the storage into the skill instance. */
    @Override
    public void removed(Player player) {
        if (player.level().isClientSide()) return;
        instance.getOrCreateTag().put("SpatialStorage", container.createTag(null));
        instance.markDirty();
    }
}
