// Stand-in for GeckoLib 4 (animation and rendering API): written from galroro's call sites.
package software.bernie.geckolib.cache.object;

import java.util.List;

/** A loaded model: its top-level bones (no cubes are kept by the stand-in). */
public record BakedGeoModel(List<GeoBone> topLevelBones) {}
