// Stand-in for NeoForge 1.21.1: written from galroro's call sites.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Mod-bus event posted once per creative tab; listeners add the stacks the tab shows. */
public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }

    public void accept(Item item) { accept(new ItemStack(item)); }

    public void accept(ItemStack stack) { entries.add(stack); }

    public List<ItemStack> getEntries() { return entries; }
}
