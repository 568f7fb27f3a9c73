// Stand-in for Tensura (abilities): written from galroro's call sites.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.SpatialStorageMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * A skill with an item storage kept in the instance tag under "SpatialStorage" (a list of item
 * compounds with their "Slot").
 */
public interface ISpatialStorage {
    String STORAGE_TAG = "SpatialStorage";

    /** The storage of this instance: 54 slots, or more to hold every saved slot. */
    default SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        ListTag saved = instance.getOrCreateTag().getList(STORAGE_TAG, Tag.TAG_COMPOUND);
        int size = 54;
        for (int i = 0; i < saved.size(); i++) size = Math.max(size, (saved.getCompound(i).getInt("Slot") / 27 + 1) * 27);
        SpatialStorageContainer container = new SpatialStorageContainer(size, 64);
        container.fromTag(saved, provider);
        return container;
    }

    /** Writes the container back into the instance tag (the menu does this when it closes). */
    static void saveContainer(ManasSkillInstance instance, SpatialStorageContainer container, HolderLookup.Provider provider) {
        instance.getOrCreateTag().put(STORAGE_TAG, container.createTag(provider));
        instance.markDirty();
    }

    /** Opens the storage menu for a player owner. */
    default void openSpatialStorage(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof ServerPlayer player) openSpatialStoragePage(player, entity, instance, 0);
    }

    /** Opens the menu on the owner's storage for the player (the stand-in menu shows every slot, so the page is not used). */
    default void openSpatialStoragePage(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance, int page) {
        SpatialStorageContainer container = getSpatialStorage(instance, player.level().registryAccess());
        player.containerMenu = new SpatialStorageMenu(0, player.getInventory(), instance, container);
    }

    /** Puts the stack into the storage; returns what did not fit. */
    default ItemStack addItemToSpatialStorage(ManasSkillInstance instance, LivingEntity entity, ItemStack stack) {
        SpatialStorageContainer container = getSpatialStorage(instance, entity.level().registryAccess());
        ItemStack rest = container.addItem(stack.copy());
        saveContainer(instance, container, entity.level().registryAccess());
        return rest;
    }

    /** Drops every stored item at the player and empties the storage. */
    default void dropAllItems(ManasSkillInstance instance, ServerPlayer player) {
        SpatialStorageContainer container = getSpatialStorage(instance, player.level().registryAccess());
        for (int slot = 0; slot < container.getContainerSize(); slot++) drop(player, container.getItem(slot));
        instance.getOrCreateTag().remove(STORAGE_TAG);
        instance.markDirty();
    }

    /**
     * Moves the items of from's storage into to's storage. Items that do not fit are dropped at
     * the player when dropRemaining, else they stay in from's storage.
     */
    default void moveItemsToSpatialStorage(ManasSkillInstance from, ManasSkillInstance to, ServerPlayer player, boolean dropRemaining) {
        if (!(to.getSkill() instanceof ISpatialStorage target)) return;
        HolderLookup.Provider provider = player.level().registryAccess();
        SpatialStorageContainer source = getSpatialStorage(from, provider);
        SpatialStorageContainer destination = target.getSpatialStorage(to, provider);
        for (int slot = 0; slot < source.getContainerSize(); slot++) {
            ItemStack stack = source.getItem(slot);
            if (stack.isEmpty()) continue;
            ItemStack rest = destination.addItem(stack.copy());
            if (!rest.isEmpty() && dropRemaining) drop(player, rest);
            source.setItem(slot, rest.isEmpty() || dropRemaining ? ItemStack.EMPTY : rest);
        }
        saveContainer(from, source, provider);
        saveContainer(to, destination, provider);
    }

    private static void drop(ServerPlayer player, ItemStack stack) {
        if (!stack.isEmpty()) player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack.copy()));
    }
}
