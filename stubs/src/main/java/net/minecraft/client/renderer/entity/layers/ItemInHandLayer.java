// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the main-hand item in the main arm and the off-hand item in the other one. */
public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T>> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(ItemInHandRenderer itemInHandRenderer) { this.itemInHandRenderer = itemInHandRenderer; }

    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T entity) {
        HumanoidArm main = entity.getMainArm(), off = main == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        renderArmWithItem(entity, entity.getMainHandItem(), context(main), main, poseStack, bufferSource, packedLight);
        renderArmWithItem(entity, entity.getItemBySlot(EquipmentSlot.OFFHAND), context(off), off, poseStack, bufferSource, packedLight);
    }

    private static ItemDisplayContext context(HumanoidArm arm) {
        return arm == HumanoidArm.RIGHT ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }

    protected void renderArmWithItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, HumanoidArm arm,
                                     PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (stack.isEmpty()) return;
        // The stub pushes the pose without moving it; the game first translates it to the model's
        // hand and turns it before drawing the item.
        poseStack.pushPose();
        itemInHandRenderer.renderItem(entity, stack, displayContext, arm == HumanoidArm.LEFT, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
