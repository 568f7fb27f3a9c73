// Stand-in for NeoForge 1.21.1: written from galroro's call sites.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.jetbrains.annotations.Nullable;

public final class CommonHooks {
    private CommonHooks() {}

    /** Posts {@link MobEffectEvent.Applicable}; the effect may be added when this returns true. */
    public static boolean canMobEffectBeApplied(LivingEntity entity, MobEffectInstance effect, @Nullable Entity source) {
        // A DEFAULT result returns true in this stub, unlike NeoForge, where DEFAULT falls back to
        // the entity's canBeAffected check, so effects that check would refuse pass here.
        return NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(entity, effect, source)).getApplicationResult();
    }

    /** Posts the left-click-block event for a block action of a player and returns it. */
    public static PlayerInteractEvent.LeftClickBlock onLeftClickBlock(ServerPlayer player, BlockPos pos, Direction face,
                                                                      ServerboundPlayerActionPacket.Action action) {
        PlayerInteractEvent.LeftClickBlock.Action a = switch (action) {
            case START_DESTROY_BLOCK -> PlayerInteractEvent.LeftClickBlock.Action.START;
            case STOP_DESTROY_BLOCK -> PlayerInteractEvent.LeftClickBlock.Action.STOP;
            case ABORT_DESTROY_BLOCK -> PlayerInteractEvent.LeftClickBlock.Action.ABORT;
            default -> throw new IllegalArgumentException("Not a block-breaking action: " + action);
        };
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, a));
    }
}
