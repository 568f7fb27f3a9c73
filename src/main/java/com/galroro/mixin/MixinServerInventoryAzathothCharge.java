/*
 * Runs after the server handles each of four client packets that can change what a player holds:
 * selecting a hotbar slot, clicking in a container, a player action such as dropping or swapping
 * items, and a creative-mode slot set. It then asks AzathothCombat to cancel a charge if the held
 * item changed. Hooking at RETURN means the inventory already reflects the packet when the check
 * runs.
 */
package com.galroro.mixin;

import com.galroro.ability.skill.azathoth.AzathothCombat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class MixinServerInventoryAzathothCharge {
    @Shadow
    public ServerPlayer player;

    @Inject(method = {
            "handleSetCarriedItem(Lnet/minecraft/network/protocol/game/ServerboundSetCarriedItemPacket;)V",
            "handleContainerClick(Lnet/minecraft/network/protocol/game/ServerboundContainerClickPacket;)V",
            "handlePlayerAction(Lnet/minecraft/network/protocol/game/ServerboundPlayerActionPacket;)V",
            "handleSetCreativeModeSlot(Lnet/minecraft/network/protocol/game/ServerboundSetCreativeModeSlotPacket;)V"
    }, at = @At("RETURN"))
    private void galroro$cancelChargeAfterInventoryChange(CallbackInfo callback) {
        AzathothCombat.cancelChargeIfItemChanged(this.player);
    }
}
