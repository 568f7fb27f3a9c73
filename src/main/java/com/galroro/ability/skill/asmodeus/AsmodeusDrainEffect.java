/*
 * Runs a beneficial effect that draws lightning visuals on its bearer every tenth
 * remaining-duration tick and, when DamageAction's onPlayerAttack hook is called, passes the
 * attacker and target to AsmodeusCombatHandler.
 */
package com.galroro.ability.skill.asmodeus;

import io.github.manasmods.tensura.effect.template.DamageAction;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Beneficial effect that shows lightning visuals and routes the bearer's attacks
 *  to the Asmodeus combat handler. */
public final class AsmodeusDrainEffect extends TensuraMobEffect implements DamageAction {
    public AsmodeusDrainEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x2D063F);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        AsmodeusVisuals.lightning(entity);
        // Returning true keeps the effect active; a false return would make the game remove it.
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Fires when the remaining duration is a multiple of 10, e.g. 200 and 190 but not 195, so
        // the visuals appear twice a second at 20 ticks per second.
        return duration % 10 == 0;
    }

    @Override
    public boolean onPlayerAttack(Player player, Entity target) {
        AsmodeusCombatHandler.onPlayerAttack(player, target);
        return true;
    }
}
