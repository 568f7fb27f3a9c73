/*
 * Protects certain unique skills during a reset scroll's full character reset and its skill reset.
 * At the head of each reset, UltimateSkillProtector works out which skills to protect, and that
 * set is stored in a thread-local. At return the set is read back, cleared and passed to the
 * restore call, so capture and restore must run as a pair on the same thread.
 */
package com.galroro.mixin;

import com.galroro.event.UltimateSkillProtector;

import io.github.manasmods.tensura.item.misc.ResetScrollItem;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ResetScrollItem.class, remap = false)
public abstract class MixinResetScrollUniqueOwnership {

    /**
     * Holds one captured set per thread between the head and return hooks. Resets running on
     * different threads therefore never see each other's set.
     */
    @Unique
    private static final ThreadLocal<Set<ResourceLocation>> galroro$protectedUniqueSkills
            = new ThreadLocal<>();

    @Inject(method = "resetEverything(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("HEAD"))
    private static void galroro$captureCharacterReset(ServerPlayer player, CallbackInfo ci) {
        galroro$capture(player);
    }

    @Inject(method = "resetEverything(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("RETURN"))
    private static void galroro$restoreCharacterReset(ServerPlayer player, CallbackInfo ci) {
        galroro$restore(player);
    }

    @Inject(method = "resetSkill(Lnet/minecraft/server/level/ServerPlayer;Z)V", at = @At("HEAD"))
    private static void galroro$captureSkillReset(ServerPlayer player, boolean resetTraits, CallbackInfo ci) {
        galroro$capture(player);
    }

    @Inject(method = "resetSkill(Lnet/minecraft/server/level/ServerPlayer;Z)V", at = @At("RETURN"))
    private static void galroro$restoreSkillReset(ServerPlayer player, boolean resetTraits, CallbackInfo ci) {
        galroro$restore(player);
    }

    @Unique
    private static void galroro$capture(ServerPlayer player) {
        galroro$protectedUniqueSkills.set(
                UltimateSkillProtector.captureResetProtectedUniqueSkills(player));
    }

    @Unique
    private static void galroro$restore(ServerPlayer player) {
        Set<ResourceLocation> skills = galroro$protectedUniqueSkills.get();
        // The slot is cleared before the restore call, so the thread holds no leftover set
        // afterwards, whatever the restore does.
        galroro$protectedUniqueSkills.remove();
        UltimateSkillProtector.restoreResetUniqueOwnership(player, skills);
    }
}
