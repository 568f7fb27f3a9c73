// Stand-in for GeckoLib 4 (animation and rendering API): written from galroro's call sites.
package software.bernie.geckolib.cache;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Loaded models by resource location. The stand-in reads no model files: whoever needs a model puts it here. */
public final class GeckoLibCache {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED_MODELS = new HashMap<>();

    private GeckoLibCache() {}

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() { return BAKED_MODELS; }
}
