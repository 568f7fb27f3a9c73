// Stand-in for GeckoLib 4 (animation and rendering API): written from galroro's call sites.
package software.bernie.geckolib.cache.texture;

import net.minecraft.resources.ResourceLocation;

/** An animated texture; there are no textures in the stand-in, so advancing one does nothing. */
public class AnimatableTexture {
    public static void setAndUpdate(ResourceLocation texture) {}
}
