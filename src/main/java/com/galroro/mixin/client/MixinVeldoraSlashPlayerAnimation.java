/*
 * Applies the Veldora slash pose to the player model at the tail of setupAnim, after vanilla has
 * posed every part, so the slash values are written last and override the walking and swinging
 * poses.
 */
package com.galroro.mixin.client;

import com.galroro.client.VeldoraSlashAnimation;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class MixinVeldoraSlashPlayerAnimation<T extends LivingEntity> extends HumanoidModel<T> {
    /**
     * Exists only so the class can extend HumanoidModel, whose constructors need a root part.
     */
    protected MixinVeldoraSlashPlayerAnimation(ModelPart root) {
        super(root);
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void galroro$applyVeldoraSlashPose(
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo callback
    ) {
        // Entities that are not client players keep the vanilla pose.
        if (!(entity instanceof AbstractClientPlayer)) {
            return;
        }

        // ageInTicks is tickCount plus the frame's partial tick, so subtracting recovers the
        // fraction; with ageInTicks 120.25 and tickCount 120 this gives 0.25.
        float partialTick = ageInTicks - entity.tickCount;
        // A null timing means no slash is in progress, and the model is left as vanilla posed it.
        VeldoraSlashAnimation.Timing timing = VeldoraSlashAnimation.getTiming(entity, partialTick);
        if (timing != null) {
            VeldoraSlashAnimation.apply((PlayerModel) (Object) this, timing);
        }
    }
}
