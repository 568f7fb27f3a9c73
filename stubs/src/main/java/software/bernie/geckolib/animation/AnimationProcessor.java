// Stand-in for GeckoLib 4 (animation and rendering API): written from galroro's call sites.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/** Finds the bones of the model last rendered, by name. */
public class AnimationProcessor {
    private final Map<String, GeoBone> bones = new HashMap<>();
    private BakedGeoModel model;

    public void setActiveModel(BakedGeoModel model) {
        if (this.model == model) return;
        this.model = model;
        bones.clear();
        model.topLevelBones().forEach(this::add);
    }

    private void add(GeoBone bone) {
        bones.put(bone.getName(), bone);
        bone.getChildBones().forEach(this::add);
    }

    /** The bone, or null when the model has none of that name. */
    public GeoBone getBone(String name) { return bones.get(name); }
}
