// Stand-in for GeckoLib 4 (animation and rendering API): written from galroro's call sites.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

/** An animated entity; its animation clock is its tick count. */
public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) { return ((Entity) entity).tickCount; }
}
