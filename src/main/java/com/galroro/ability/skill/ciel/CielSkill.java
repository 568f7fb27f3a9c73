/*
 * Extends Raphael's skill with a seventh mode, index 6, that toggles emergency takeover through
 * CielEmergencyController and reports the new state in the action bar. Modes 0–5 are delegated to
 * the parent after mode numbers are wrapped into range. The toggle, respawn and forget hooks run
 * the parent's behaviour and then have CielPassiveHandler re-evaluate the passive attribute
 * modifiers.
 */
package com.galroro.ability.skill.ciel;

import com.galroro.ability.skill.raphael.RaphaelSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class CielSkill extends RaphaelSkill {
    private static final int MODE_COUNT = 7;
    /**
     * Public because CielPassiveHandler's activation filter exempts this mode during takeover.
     */
    public static final int MODE_AUTHORITY_MANAGEMENT = 6;

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/ciel.png");
    }

    @Override
    public MutableComponent getColoredName() {
        // The parent's name is recolored red, and a null name stays null.
        MutableComponent name = super.getName();
        return name == null ? null : name.withStyle(ChatFormatting.RED);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODE_COUNT;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions: going back from 0 gives 6, and going forward from 6 gives 0.
        int safeMode = normalizeMode(mode);
        if (reverse) {
            return safeMode == 0 ? MODE_AUTHORITY_MANAGEMENT : safeMode - 1;
        }
        return safeMode == MODE_AUTHORITY_MANAGEMENT ? 0 : safeMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        int safeMode = normalizeMode(mode);
        if (safeMode == MODE_AUTHORITY_MANAGEMENT) {
            return "ciel.authority_management";
        }
        // The other modes reuse the parent's mode ids with the normalized index.
        return super.getModeId(instance, safeMode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        int safeMode = normalizeMode(mode);
        if (safeMode != MODE_AUTHORITY_MANAGEMENT) {
            super.onPressed(instance, entity, keyNumber, safeMode);
            return;
        }

        // Only a server player can toggle; on any other entity the press does nothing.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // The value returned by toggle picks the emergency or normal label, which is inserted into
        // the switched message and shown as an action-bar overlay.
        boolean emergency = CielEmergencyController.toggle(player, instance);
        String messageKey = emergency
                ? "galroro.skill.ciel.assistance.emergency"
                : "galroro.skill.ciel.assistance.normal";
        player.displayClientMessage(
                Component.translatable(
                        "galroro.skill.ciel.assistance.switched",
                        Component.translatable(messageKey)).withStyle(ChatFormatting.GOLD),
                true);
    }

    @Override
    protected boolean shouldPromptForCustomName(ManasSkillInstance instance, LivingEntity entity) {
        // Turns off the parent's custom-name prompt for this skill.
        return false;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
        if (entity instanceof Player player) {
            // The refresh runs after super, so the modifiers reflect the state left by the
            // parent's handling.
            CielPassiveHandler.refreshAttributes(player);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
        if (entity instanceof Player player) {
            CielPassiveHandler.refreshAttributes(player);
        }
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer player, boolean conqueredEnd) {
        super.onRespawn(instance, player, conqueredEnd);
        CielPassiveHandler.refreshAttributes(player);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (entity instanceof Player player) {
            CielPassiveHandler.refreshAttributes(player);
        }
    }

    /**
     * floorMod keeps the result in 0–6 even for negative input: −1 becomes 6, and 9 becomes 2.
     */
    private static int normalizeMode(int mode) {
        return Math.floorMod(mode, MODE_COUNT);
    }
}
