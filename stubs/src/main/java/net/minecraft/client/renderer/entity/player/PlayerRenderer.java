// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/** Poses the player model each frame and hands the held items to the item layer. */
public class PlayerRenderer extends EntityRenderer<AbstractClientPlayer> {
    private final PlayerModel<AbstractClientPlayer> model;
    private final ItemInHandLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> itemLayer;

    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context);
        model = new PlayerModel<>(new ModelPart(), slim);
        itemLayer = new ItemInHandLayer<>(context.getItemInHandRenderer());
        shadowRadius = 0.5F;
    }

    public PlayerModel<AbstractClientPlayer> getModel() { return model; }

    @Override
    public void render(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Limb swing and amount are fixed at 0 here; the game takes them from the walk animation.
        model.setupAnim(player, 0, 0, player.tickCount + partialTick, player.getYHeadRot() - player.yBodyRot, player.getXRot());
        itemLayer.render(poseStack, bufferSource, packedLight, player);
        super.render(player, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return ResourceLocation.withDefaultNamespace("textures/entity/player.png");
    }

    public void renderRightHand(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player) {
        renderHand(poseStack, bufferSource, packedLight, player, model.rightArm, model.rightSleeve);
    }

    public void renderLeftHand(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player) {
        renderHand(poseStack, bufferSource, packedLight, player, model.leftArm, model.leftSleeve);
    }

    /** The first-person arm: straight, with the sleeve on it. */
    private void renderHand(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                            ModelPart arm, ModelPart sleeve) {
        // Only the pose changes here; the game also renders the arm and sleeve with the skin
        // texture.
        arm.xRot = 0.0F;
        sleeve.copyFrom(arm);
    }
}
