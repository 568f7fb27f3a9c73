// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A baked item or block model. */
public interface BakedModel {
    /** The quads culled against a side, or the unculled ones for a null side. */
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    boolean isGui3d();
}
