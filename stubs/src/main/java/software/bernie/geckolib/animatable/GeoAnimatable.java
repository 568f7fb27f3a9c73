// Stand-in for GeckoLib 4 (animation and rendering API): written from galroro's call sites.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

/** Something GeckoLib animates: it registers its controllers and keeps its animation state in a cache. */
public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animation clock, in ticks. */
    double getTick(Object object);
}
