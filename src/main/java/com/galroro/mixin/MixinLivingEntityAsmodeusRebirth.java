/*
 * Hooks the return of LivingEntity.checkTotemDeathProtection. When no totem saved the entity, the
 * Asmodeus rebirth handler gets a chance to act. If it succeeds, the method reports the death as
 * prevented.
 */
package com.galroro.mixin;

import com.galroro.ability.skill.asmodeus.AsmodeusSupportHandler;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LivingEntity.class, priority = 900)
public abstract class MixinLivingEntityAsmodeusRebirth {
    @Inject(method = "checkTotemDeathProtection", at = @At("RETURN"), cancellable = true)
    private void galroro$asmodeusRebirth(final DamageSource source, final CallbackInfoReturnable<Boolean> cir) {
        // If a totem already saved the entity, tryRebirth is not called at all.
        if (cir.getReturnValueZ()) {
            return;
        }
        // The cast goes through Object because the mixin class is not a LivingEntity at compile
        // time.
        if (AsmodeusSupportHandler.tryRebirth((LivingEntity) (Object) this, source)) {
            cir.setReturnValue(true);
        }
    }
}
