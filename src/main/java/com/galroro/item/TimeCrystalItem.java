/*
 * Eating it first applies the inherited crystal effects, with the Yog-Sothoth skill as the target
 * and a quarter of max time-traveler mastery. Then, on the server, it throws the eater to a random
 * nearby spot the way a chorus fruit does, and gives a player a one-second cooldown. The
 * three-argument parent constructor leaves the target ratio and the buff at zero.
 */
package com.galroro.item;

import com.galroro.ability.skill.yogsothoth.YogSothothSkill;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/**
 * 时之宝玉：Yog专属结晶材料，智慧结晶基础上额外获得时间旅行者大师度。
 */
public final class TimeCrystalItem extends WisdomCrystalItem {
    public TimeCrystalItem(Properties properties) {
        super(properties,
                () -> GalroRoSkills.yogSothoth().orElse(null),
                List.of(new MasteryBoost(YogSothothSkill.TIME_TRAVELER, 0.25D)));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity living) {
        ItemStack result = super.finishUsingItem(stack, level, living);
        if (level.isClientSide) {
            return result;
        }

        // Up to 16 tries are made. Each rolls a horizontal offset of up to 8 blocks either way
        // (e.g. nextDouble 0.75 gives +4) and a vertical offset of -8 to +7, clamped between the
        // level's lowest and highest usable Y.
        for (int attempts = 0; attempts < 16; ++attempts) {
            double targetX = living.getX() + (living.getRandom().nextDouble() - 0.5D) * 16.0D;
            double targetY = Mth.clamp(living.getY() + (double) (living.getRandom().nextInt(16) - 8),
                    level.getMinBuildHeight(),
                    level.getMinBuildHeight() + ((ServerLevel) level).getLogicalHeight() - 1);
            double targetZ = living.getZ() + (living.getRandom().nextDouble() - 0.5D) * 16.0D;

            if (living.isPassenger()) {
                living.stopRiding();
            }

            Vec3 origin = living.position();
            // Other event handlers may move or cancel the target. A cancel ends the loop and
            // returns at once, which also skips the player cooldown below.
            EntityTeleportEvent.ChorusFruit event = EventHooks.onChorusFruitTeleport(living, targetX, targetY, targetZ);
            if (event.isCanceled()) {
                return result;
            }

            // When randomTeleport rejects the spot, the loop rolls again. On success it emits the
            // teleport game event from the position before the move, plays the fox or chorus
            // sound, and clears fall distance.
            if (living.randomTeleport(event.getTargetX(), event.getTargetY(), event.getTargetZ(), true)) {
                level.gameEvent(GameEvent.TELEPORT, origin, GameEvent.Context.of(living));
                SoundEvent sound = living instanceof Fox ? SoundEvents.FOX_TELEPORT : SoundEvents.CHORUS_FRUIT_TELEPORT;
                SoundSource source = living instanceof Fox ? SoundSource.NEUTRAL : SoundSource.PLAYERS;
                level.playSound(null, living.getX(), living.getY(), living.getZ(), sound, source);
                living.resetFallDistance();
                break;
            }
        }

        if (living instanceof Player player) {
            player.resetCurrentImpulseContext();
            // 20 ticks is one second at 20 ticks per second. The cooldown also applies after all
            // 16 tries fail.
            player.getCooldowns().addCooldown(this, 20);
        }

        return result;
    }
}
