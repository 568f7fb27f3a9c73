/*
 * Gives a player who has the Shub Niggurath skill a configured chance to drop one harvest crystal
 * on breaking a fully grown crop. Creative and spectator players, cancelled breaks and unripe
 * crops never produce one.
 */
package com.galroro.event;

import com.galroro.config.ShubNiggurathConfig;
import com.galroro.registry.GalroRoItems;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "galroro")
public final class HarvestCrystalDropHandler {
    private HarvestCrystalDropHandler() {
    }

    /**
     * Lowest priority lets other handlers cancel the break first, and a cancelled break drops
     * nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCropHarvest(final BlockEvent.BreakEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()) {
            return;
        }

        final BlockState state = event.getState();
        // Only a CropBlock at its maximum age qualifies.
        if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) {
            return;
        }
        if (!SkillUtils.hasSkill(player, GalroRoSkills.SHUB_NIGGURATH.get())) {
            return;
        }

        // The chance is clamped to [0, 1], and nextDouble lies in [0, 1), so 0.25 drops on about a
        // quarter of harvests, 0 never drops and 1 always does.
        final double chance = Math.clamp(ShubNiggurathConfig.get().ShubNiggurath.harvestCrystalDropChance, 0.0D, 1.0D);
        if (level.getRandom().nextDouble() >= chance) {
            return;
        }

        // One crystal is popped at the broken block's position.
        Block.popResource(level, event.getPos(), new ItemStack(GalroRoItems.HARVEST_CRYSTAL.get()));
    }
}
