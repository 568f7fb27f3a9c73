// Stand-in for Tensura (block tags): written from galroro's call sites.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Tensura's block tags (data-driven; empty until a block holder is given the tag). */
public final class TensuraBlockTags {
    /** Blocks that skills may not teleport into. */
    public static final TagKey<Block> SKILL_NOT_TELEPORTABLE =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("tensura", "skill_not_teleportable"));

    private TensuraBlockTags() {}
}
