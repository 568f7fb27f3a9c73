/*
 * Defines an Ultimate skill with five modes, cycled by index and wrapped with floorMod. The skill
 * reads each mode's magicule cost from AsmodeusConfig and sends presses to the combat or support
 * handler. Life Bestowal works on held input, while toggling and ticking are forwarded to the
 * support and combat handlers on the server only. The package-private usable check gates casting,
 * held pulses and ticking, and LAST_SERVER_TICK keeps onTick to one pass per entity per game tick.
 * Unique ownership is claimed through UltimateSkillProtector when the skill is learned and
 * released when it is forgotten.
 */
package com.galroro.ability.skill.asmodeus;

import com.galroro.config.AsmodeusConfig;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.debuff.SleepEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Ultimate Skill. Combat and support behaviour live in dedicated handlers.
 */
public final class AsmodeusSkill extends Skill {
    /**
     * These mode indices must run from 0 to MODES - 1, because nextMode, getModeId and
     * getMagiculeCost all wrap with floorMod over MODES.
     */
    public static final int MODE_DRAIN = 0;
    public static final int MODE_EMBRACE = 1;
    public static final int MODE_BLESSING = 2;
    public static final int MODE_LIFE_BESTOWAL = 3;
    public static final int MODE_REBIRTH = 4;

    /**
     * Must equal the number of mode constants above.
     */
    private static final int MODES = 5;
    /**
     * Maps each entity to the game time of its last processed tick; weak keys let entities drop
     * out once nothing else references them.
     */
    private static final Map<LivingEntity, Long> LAST_SERVER_TICK = new WeakHashMap<>();

    public AsmodeusSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro",
                "textures/skill/asmodeus.png");
    }

    @Override
    public MutableComponent getColoredName() {
        return super.getName().withStyle(ChatFormatting.DARK_PURPLE);
    }

    /**
     * An infinite cost, together with an acquiring requirement that always answers false, leaves
     * no magicule-based way to obtain this skill.
     */
    public double getDefaultAcquiringMagiculeCost() {
        return Double.POSITIVE_INFINITY;
    }

    public boolean checkAcquiringRequirement(Player player, double newMagiculeCost) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    /**
     * Converts a Lust skill mode to this skill's modes: 1 becomes Life Bestowal, 2 becomes Rebirth,
     * 3 becomes Embrace, 4 becomes Blessing and anything else becomes Drain.
     */
    public static int fromLustMode(int legacyMode) {
        return switch (legacyMode) {
            case 1 -> MODE_LIFE_BESTOWAL;
            case 2 -> MODE_REBIRTH;
            case 3 -> MODE_EMBRACE;
            case 4 -> MODE_BLESSING;
            default -> MODE_DRAIN;
        };
    }

    /**
     * Wraps in both directions: forward from 4 gives floorMod(5, 5) = 0, and reverse from 0 gives
     * floorMod(-1, 5) = 4.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        int direction = reverse ? -1 : 1;
        return Math.floorMod(current + direction, MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // floorMod folds any mode into 0 to 4, each of which has a case, so the default branch
        // cannot be reached.
        return switch (Math.floorMod(mode, MODES)) {
            case MODE_DRAIN -> "asmodeus.drain";
            case MODE_EMBRACE -> "asmodeus.embrace";
            case MODE_BLESSING -> "asmodeus.death_blessing";
            case MODE_LIFE_BESTOWAL -> "asmodeus.life_bestowal";
            case MODE_REBIRTH -> "asmodeus.rebirth";
            default -> "asmodeus.drain";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        AsmodeusConfig.AsmodeusSettings settings = AsmodeusConfig.settings();
        // Life Bestowal costs its per-pulse magicule plus the spiritual per-pulse magicule when
        // that is enabled. Rebirth scales with the caster's maximum, so a maximum of 10000 with a
        // fraction of 0.25 costs 2500. The whole result goes through nonnegative.
        return AsmodeusCombatMath.nonnegative(switch (Math.floorMod(mode, MODES)) {
            case MODE_DRAIN -> settings.drainMagiculeCost;
            case MODE_EMBRACE -> settings.embraceMagiculeCost;
            case MODE_BLESSING -> settings.blessingMagiculeCost;
            case MODE_LIFE_BESTOWAL ->
                    AsmodeusCombatMath.nonnegative(settings.healingMagiculePerPulse)
                            + (settings.healingSpiritualEnabled
                            ? AsmodeusCombatMath.nonnegative(settings.healingSpiritualMagiculePerPulse) : 0D);
            case MODE_REBIRTH ->
                    EnergyHelper.getMaxMagicule(entity) * settings.rebirthMagiculeFraction;
            default -> settings.drainMagiculeCost;
        });
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int slot, int mode) {
        if (!usable(instance, entity)) {
            return;
        }
        // Cancelling an existing Embrace is checked before the cooldown, so it works even while
        // the mode is cooling down. Life Bestowal has no press action and falls to the empty
        // default; it acts through onHeld instead.
        int activeMode = Math.floorMod(mode, MODES);
        if (activeMode == MODE_EMBRACE && AsmodeusCombatHandler.cancelOwnEmbrace(entity)) {
            return;
        }
        if (instance.onCoolDown(activeMode) && !instance.canIgnoreCoolDown(entity, activeMode)) {
            return;
        }
        switch (activeMode) {
            case MODE_DRAIN -> AsmodeusCombatHandler.castDrain(instance, entity);
            case MODE_EMBRACE -> AsmodeusCombatHandler.castEmbrace(instance, entity);
            case MODE_BLESSING -> AsmodeusCombatHandler.castBlessing(instance, entity);
            case MODE_REBIRTH -> AsmodeusSupportHandler.castRebirth(instance, entity, activeMode);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int pressedTicks, int mode) {
        // Only Life Bestowal responds to holding; every other mode reports false.
        if (mode != MODE_LIFE_BESTOWAL) {
            return false;
        }
        // Let the server-side held packet become the sole authoritative pulse source.
        if (entity.level().isClientSide()) {
            return true;
        }
        // Server-side pulses need the same usable check as presses before the support handler
        // runs.
        return usable(instance, entity)
                && AsmodeusSupportHandler.onHeld(instance, entity, pressedTicks);
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // Integer.MAX_VALUE leaves the hold length without a practical limit.
        return Integer.MAX_VALUE;
    }

    /**
     * Uses the same mastery, temporary and sub-instance conditions as usable, but without the
     * side, liveness or ownership checks.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0D && !instance.isTemporarySkill()
                && !instance.isSubInstance();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
        // The base toggle behaviour always runs, and the support handler is reached only on the
        // server.
        if (!entity.level().isClientSide()) {
            AsmodeusSupportHandler.onToggleOn(instance, entity);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
        if (!entity.level().isClientSide()) {
            AsmodeusSupportHandler.onToggleOff(instance, entity);
        }
    }

    /**
     * Answers false only for a present instant regeneration effect whose amplifier the support
     * handler reports as replaced. An empty holder or any other effect answers true.
     */
    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source,
                                 Changeable<MobEffectInstance> effect) {
        // While the toggled regeneration runs, it takes the place of base-level instant regeneration.
        return effect.isEmpty() || !effect.get().is(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION))
                || !AsmodeusSupportHandler.replacesBaseRegeneration(entity, effect.get().getAmplifier());
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Always ticks; the gating happens inside onTick.
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Run at most one update per entity per server game tick.
        long now = entity.level().getGameTime();
        // put stores the current time and returns the previous one, so a second call for the same
        // entity in the same game tick sees an equal value and stops.
        Long previous = LAST_SERVER_TICK.put(entity, now);
        if (previous != null && previous == now) {
            return;
        }
        // When the skill cannot act, both handlers clear their state for this entity instead of
        // ticking.
        if (!usable(instance, entity) || !canInteractSkill(instance, entity)) {
            AsmodeusCombatHandler.cleanup(entity);
            AsmodeusSupportHandler.cleanup(instance, entity);
            return;
        }
        // Each tick runs the combat handler before the support handler.
        AsmodeusCombatHandler.tick(instance, entity);
        AsmodeusSupportHandler.tick(instance, entity);
    }

    /** Checks whether the skill may keep its effects active in the given mode. */
    boolean canMaintain(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Adds forced sleep, status effects and area restrictions on top of usable, so the skill
        // can lose the ability to sustain a mode while it is still owned.
        return usable(instance, entity)
                && !SleepEffect.isForcedSleeping(entity)
                && !isAffectedByStatus(instance, entity, mode)
                && canActivateInArea(instance, entity, mode, true, false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The base learning step runs first, and then unique ownership is claimed for this entity.
        UltimateSkillProtector.claimUniqueOwnership(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Handler cleanup and the tick record are server-side only. Ownership is released on both
        // sides before the base forgetting step runs.
        if (!entity.level().isClientSide()) {
            LAST_SERVER_TICK.remove(entity);
            AsmodeusCombatHandler.cleanup(entity);
            AsmodeusSupportHandler.cleanup(instance, entity);
        }
        UltimateSkillProtector.releaseUniqueOwnership(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    /**
     * Only a ServerPlayer goes through the unique-ownership check; any other living entity passes
     * that condition.
     */
    static boolean usable(ManasSkillInstance instance, LivingEntity entity) {
        // Client prediction, negative mastery, temporary or sub instances and unowned unique slots never act.
        return !entity.level().isClientSide()
                && entity.isAlive()
                && !entity.isRemoved()
                && !entity.isSpectator()
                && instance.getMastery() >= 0D
                && !instance.isTemporarySkill()
                && !instance.isSubInstance()
                && (!(entity instanceof ServerPlayer player)
                || UltimateSkillProtector.canAcquireUnique(
                        player, GalroRoSkills.ASMODEUS.getId()));
    }
}
