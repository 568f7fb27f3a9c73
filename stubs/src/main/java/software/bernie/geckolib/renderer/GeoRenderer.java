// Stand-in for GeckoLib 4 (animation and rendering API): written from galroro's call sites.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.Color;

/** Renders a baked model for an animatable. */
public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    default Color getRenderColor(T animatable, float partialTick, int packedLight) { return Color.WHITE; }

    /** Draws the model again, e.g. with another render type; models carry no cubes in the stand-in, so no vertex is emitted. */
    default void reRender(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, T animatable, RenderType renderType,
                          VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, int colour) {}
}
