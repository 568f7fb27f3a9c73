// Stand-in for Minecraft 1.21.1 (items): written from galroro's call sites.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A creative inventory tab: a title, an icon and the items its generator lists. */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    CreativeModeTab(Component displayName, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.displayName = displayName;
        this.icon = icon;
        this.generator = generator;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }
    /**
     * Calls the supplier on every call, while Minecraft's tab keeps the first stack it gets.
     */
    public ItemStack getIconItem() { return icon.get(); }

    /** Runs the tab's generator now. */
    public Collection<ItemStack> getDisplayItems() {
        List<ItemStack> items = new ArrayList<>();
        // Every stack is listed whatever its visibility, and the generator runs anew on each call;
        // Minecraft fills the list when the tab's contents are built and keeps SEARCH_TAB_ONLY
        // stacks out of it.
        generator.accept(new ItemDisplayParameters(), (stack, visibility) -> items.add(stack));
        return items;
    }

    public static final class ItemDisplayParameters {}

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void accept(ItemLike item) { accept(new ItemStack(item)); }
        default void acceptAll(Collection<ItemStack> stacks) { stacks.forEach(this::accept); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static final class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> {};

        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(title, icon, generator); }
    }
}
