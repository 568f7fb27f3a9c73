// Stand-in for Minecraft 1.21.1 (models): written from galroro's call sites.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Head, body, two arms and two legs, read from the root's children by name. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;

    public HumanoidModel(ModelPart root) {
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    /** Head follows yaw and pitch (degrees); arms and legs swing opposite each other with the walk. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.setRotation((float) Math.toRadians(headPitch), (float) Math.toRadians(netHeadYaw), 0);
        hat.copyFrom(head);
        body.setRotation(0, 0, 0);
        float swing = (float) Math.cos(limbSwing) * limbSwingAmount;
        rightArm.setRotation(-swing, 0, 0);
        leftArm.setRotation(swing, 0, 0);
        rightLeg.setRotation(swing, 0, 0);
        leftLeg.setRotation(-swing, 0, 0);
    }
}
