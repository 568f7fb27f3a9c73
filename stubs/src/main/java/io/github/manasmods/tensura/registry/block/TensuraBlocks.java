// Stand-in for Tensura (blocks): written from the ids galroro's data names.
package io.github.manasmods.tensura.registry.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Tensura's blocks that galroro's data reaches, each with its block item, in {@code BuiltInRegistries}. */
public final class TensuraBlocks {
    /** Named by galroro's item tag {@code galroro:charybdis_cores}. */
    public static final Block CHARYBDIS_CORE = register("charybdis_core");

    private TensuraBlocks() {}

    private static Block register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, new Block(Block.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        return block;
    }
}
