// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;

/** The vanilla blocks the stand-in knows (hardness and blast resistance as in the game). */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().air()));
    public static final Block STONE = register("stone", new Block(Block.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()), BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Properties.of().strength(0.6F)), BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block DIRT = register("dirt", new Block(Block.Properties.of().strength(0.5F)), BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block COBBLESTONE = register("cobblestone", new Block(Block.Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops()), BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Block.Properties.of().strength(2.0F, 3.0F)), BlockTags.MINEABLE_WITH_AXE);
    public static final Block SAND = register("sand", new Block(Block.Properties.of().strength(0.5F)), BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block GLASS = register("glass", new Block(Block.Properties.of().strength(0.3F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Block.Properties.of().strength(50.0F, 1200.0F).requiresCorrectToolForDrops()), BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block WATER = register("water", new Block(Block.Properties.of().strength(100.0F).liquid()));
    public static final Block LAVA = register("lava", new Block(Block.Properties.of().strength(100.0F).liquid()));
    public static final Block SHORT_GRASS = register("short_grass", new Block(Block.Properties.of().instabreak().noCollission().replaceable()));
    public static final Block WHEAT = register("wheat", new CropBlock(Block.Properties.of().instabreak().noCollission()));

    private Blocks() {}

    @SafeVarargs
    private static Block register(String name, Block block, TagKey<Block>... tags) {
        Holder.Reference<Block> holder = Registry.registerForHolder(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
        // Tags are fixed here at registration. In the game, block tags come from data packs and
        // can be changed by them.
        for (TagKey<Block> tag : tags) holder.addTag(tag);
        return block;
    }
}
