package com.galroro.mixin.greatsage;

import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes GreatSage's Raphael check also accept an entity that holds a permanent Ciel skill.
 * The target class is {@link Pseudo} so the mixin is skipped when GreatSage is absent.
 */
@Pseudo
@Mixin(targets = "dev.dedek.greatsage.GreatSageGameRules", remap = false)
public abstract class GreatSageCielAccessMixin {

    @Inject(method = "holdsRaphael(Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void galroro$recognizeCiel(final LivingEntity entity,
                                                        final CallbackInfoReturnable<Boolean> cir) {
        // A positive Raphael answer stands unchanged, and a null entity cannot hold Ciel.
        if (cir.getReturnValueZ() || entity == null) return;

        final ManasSkillInstance ciel = SkillAPI.getSkillsFrom(entity)
                .getSkill(GalroRoSkills.CIEL.getId()).orElse(null);
        // Only a permanent, top-level Ciel counts. Negative mastery, temporary grants and
        // sub-instances are all rejected.
        if (ciel != null && ciel.getMastery() >= 0 && !ciel.isTemporarySkill() && !ciel.isSubInstance()) {
            cir.setReturnValue(true);
        }
    }
}
