/*
 * Forces the enchantment glint on for any stack that VelgryndGlintRenderState reports as charged,
 * by answering hasFoil with true before the vanilla check runs; every other stack falls through to
 * vanilla.
 */
package com.galroro.mixin.client;

import com.galroro.client.VelgryndGlintRenderState;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class MixinItemStackVelgryndGlint {
    @Inject(method = "hasFoil", at = @At("HEAD"), cancellable = true)
    private void galroro$chargedWeaponHasGlint(CallbackInfoReturnable<Boolean> callback) {
        if (VelgryndGlintRenderState.isCharged((ItemStack) (Object) this)) {
            callback.setReturnValue(true);
        }
    }
}
