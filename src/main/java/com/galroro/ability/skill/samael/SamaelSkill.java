/*
 * Implements an ultimate skill with two hold-to-charge modes and passive poison handling. Analysis
 * marks the aimed living target and sends the marking to the owning player's client. Death world
 * charges through SamaelDeathWorld, then releases and starts a cooldown. Per-owner charge state
 * lives in the static HOLDS map: onHeld creates, advances and finishes it, while onPressed,
 * onRelease, onTick, onForgetSkill and every failed check cancel it. Passively, the skill rejects
 * poison effects and damage, strips such effects each server tick, and attaches SamaelPoisonEffect
 * on the owner's direct physical hits while the skill is slotted.
 */
package com.galroro.ability.skill.samael;

import com.galroro.config.SamaelConfig;
import com.galroro.effect.SamaelPoisonEffect;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.network.SamaelAnalysisPayload;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class SamaelSkill extends Skill {
    public static final int MODE_ANALYSIS = 0;
    public static final int MODE_DEATH_WORLD = 1;
    /**
     * Server-side charge state keyed by owner UUID and shared by every instance of the skill; an
     * entry exists only between the first held tick and completion or cancellation.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    /**
     * One charge in progress: the mode and dimension when it began, the analysis target's UUID
     * (null for death world), the start game time, and lastTick, which each held call refreshes so
     * gaps can be detected.
     */
    private static final class Hold {
        final int mode;
        final ResourceLocation dimension;
        final UUID target;
        final long started;
        long lastTick;

        Hold(int mode, LivingEntity owner, LivingEntity target) {
            this.mode = mode;
            this.dimension = owner.level().dimension().location();
            this.target = target == null ? null : target.getUUID();
            // Starting both times at the current game time makes the first held tick count as
            // elapsed 1.
            this.started = this.lastTick = owner.level().getGameTime();
        }
    }

    public SamaelSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/samael.png");
    }

    @Override
    public MutableComponent getColoredName() {
        return super.getName().withStyle(ChatFormatting.DARK_PURPLE);
    }

    /**
     * With an infinite cost and checkAcquiringRequirement always false, the ordinary acquisition
     * path never succeeds.
     */
    public double getDefaultAcquiringMagiculeCost() {
        return Double.POSITIVE_INFINITY;
    }

    public boolean checkAcquiringRequirement(Player player, double newEP) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity owner, ManasSkillInstance instance, int mode, boolean reverse) {
        // Toggles between the two modes whatever reverse is; floorMod keeps the result in 0..1
        // even for odd input, e.g. mode -2 gives floorMod(-1, 2) = 1.
        return Math.floorMod(mode + 1, 2);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode other than 1 falls back to the analysis id.
        return mode == MODE_DEATH_WORLD ? "samael.death_world" : "samael.weakness_identification";
    }

    @Override
    public double getMagiculeCost(LivingEntity owner, ManasSkillInstance instance, int mode) {
        return mode == MODE_DEATH_WORLD ? SamaelConfig.deathWorldMpCost.get()
                : SamaelConfig.analysisMpCost.get();
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity owner, Entity source,
                                 Changeable<MobEffectInstance> effect) {
        // An empty effect is allowed; otherwise returns false for any effect SamaelPoisonEffect
        // reports as blocked for this owner.
        return effect.isEmpty() || !SamaelPoisonEffect.isBlockedBySamael(owner, effect.get());
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity owner,
                                  DamageSource source, float amount) {
        // Returns false for poison damage and magicule-poison damage.
        return !TensuraDamageHelper.isPoison(source) && !source.is(TensuraDamageTypes.MAGICULE_POISON);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity owner) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity owner) {
        // Server only: strips blocked effects each tick, then drops a hold whose owner died or
        // changed dimension, which also cancels a death-world charge.
        if (owner.level().isClientSide()) return;
        clearExistingPoison(owner);
        Hold hold = HOLDS.get(owner.getUUID());
        if (hold != null && (!owner.isAlive() || !hold.dimension.equals(
                owner.level().dimension().location()))) cancelHold(owner);
    }

    private static void clearExistingPoison(LivingEntity owner) {
        // Iterates over a copy because removeEffect changes the live effect collection during the
        // loop.
        for (MobEffectInstance effect : List.copyOf(owner.getActiveEffects())) {
            if (SamaelPoisonEffect.isBlockedBySamael(owner, effect)) owner.removeEffect(effect.getEffect());
        }
    }

    @Override
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target,
                                 DamageSource source, Changeable<Float> amount) {
        // Attaches poison only on the server, only while the skill is in a slot, and only for a
        // physical hit whose direct entity is the attacker itself, not on self-hits or dead
        // targets; returns true in every case.
        if (!attacker.level().isClientSide() && isInSlot(attacker, instance)
                && source.getDirectEntity() == attacker
                && TensuraDamageHelper.isPhysicalAttack(source)
                && attacker != target && target.isAlive()) {
            SamaelPoisonEffect.attach(attacker, target, this);
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int key, int mode) {
        // A fresh press discards any leftover hold so charging always starts from zero.
        if (!owner.level().isClientSide()) cancelHold(owner);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity owner, int heldTicks, int mode) {
        if (owner.level().isClientSide() || !owner.isAlive()) return false;
        if (mode != MODE_ANALYSIS && mode != MODE_DEATH_WORLD) return false;
        // A mode on cooldown ends the charge unless the owner may ignore cooldowns.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(owner, mode)) {
            cancelHold(owner);
            return false;
        }
        // The analysis target is re-aimed every held tick; losing aim cancels the charge.
        LivingEntity target = mode == MODE_ANALYSIS ? aimedTarget(owner) : null;
        if (mode == MODE_ANALYSIS && target == null) {
            cancelHold(owner);
            return false;
        }

        long now = owner.level().getGameTime();
        Hold hold = HOLDS.get(owner.getUUID());
        // A hold is dropped if the mode changed, the dimension changed, or more than 3 game ticks
        // passed since the last held call; lastTick 100 and now 104 gives a gap of 4, which
        // cancels.
        if (hold != null && (hold.mode != mode || !hold.dimension.equals(
                owner.level().dimension().location()) || now - hold.lastTick > 3L)) {
            cancelHold(owner);
            return false;
        }
        // Looking at a different entity mid-charge restarts nothing; it cancels and returns false.
        if (hold != null && mode == MODE_ANALYSIS && !target.getUUID().equals(hold.target)) {
            cancelHold(owner);
            return false;
        }
        if (hold == null) {
            hold = new Hold(mode, owner, target);
            HOLDS.put(owner.getUUID(), hold);
            if (mode == MODE_DEATH_WORLD) SamaelDeathWorld.beginCharge(owner);
        }
        hold.lastTick = now;

        // Elapsed counts ticks inclusively: started 100 and now 139 gives 40, clamped to int
        // range.
        int elapsed = (int) Math.min(Integer.MAX_VALUE, now - hold.started + 1L);
        int required = mode == MODE_DEATH_WORLD ? SamaelConfig.deathWorldChargeTicks.get()
                : SamaelConfig.analysisHoldTicks.get();
        showChargeProgress(owner, elapsed, required);
        if (mode == MODE_DEATH_WORLD) SamaelDeathWorld.updateCharge(owner, elapsed);
        // Returning true keeps the key held while charging.
        if (elapsed < required) return true;

        // Energy is checked only once the charge is complete; too little cancels without any
        // effect.
        if (EnergyHelper.isOutOfEnergy(owner, 0.0, getMagiculeCost(owner, instance, mode))) {
            cancelHold(owner);
            return false;
        }

        // The hold is removed before the effect fires, so the next held call starts a new charge.
        HOLDS.remove(owner.getUUID());
        if (mode == MODE_ANALYSIS) {
            int duration = SamaelConfig.analysisDurationTicks.get();
            SamaelPoisonEffect.markAnalyzed(owner, target, duration);
            if (owner instanceof ServerPlayer player)
                NetworkManager.sendToPlayer(player,
                        new SamaelAnalysisPayload(target.getId(), target.getUUID(), duration));
        } else {
            SamaelDeathWorld.release(owner);
            // The configured cooldown in ticks becomes whole seconds rounded up, e.g. 150 ticks →
            // 7.5 → 8.
            instance.setCoolDown((int) Math.ceil(
                    SamaelConfig.deathWorldCooldownTicks.get() / 20.0), MODE_DEATH_WORLD);
        }
        instance.addMasteryPoint(owner);
        instance.markDirty();
        // Returning false ends the hold after a completed cast.
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity owner, int heldTicks, int key, int mode) {
        if (!owner.level().isClientSide()) cancelHold(owner);
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance,
                                                       LivingEntity owner, int key, int mode) {
        return true;
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity owner) {
        // Keeps the hold window at least 10 ticks longer than the longer charge; analysis 40 and
        // death world 100 give 110 unless the parent allows more.
        return Math.max(super.getMaxHeldTime(instance, owner),
                Math.max(SamaelConfig.analysisHoldTicks.get(),
                        SamaelConfig.deathWorldChargeTicks.get()) + 10);
    }

    /**
     * Only death-world holds notify SamaelDeathWorld, since analysis holds have nothing to undo.
     */
    public static void cancelHold(LivingEntity owner) {
        Hold removed = HOLDS.remove(owner.getUUID());
        if (removed != null && removed.mode == MODE_DEATH_WORLD) SamaelDeathWorld.cancelCharge(owner);
    }

    /**
     * Drops every hold at once without calling cancelCharge for any of them.
     */
    public static void clearHolds() {
        HOLDS.clear();
    }

    private static void showChargeProgress(LivingEntity owner, int elapsed, int required) {
        // Only players see progress: every 4th tick while charging, then every tick once required
        // is reached; elapsed 5 is skipped and 8 is shown.
        if (!(owner instanceof ServerPlayer player) || (elapsed % 4 != 0 && elapsed < required)) return;
        // Shown in seconds: elapsed 30 of 60 gives 30/20 and 60/20.
        String current = SkillUtils.ROUND_DOUBLE.format(Math.min(elapsed, required) / 20.0);
        String maximum = SkillUtils.ROUND_DOUBLE.format(required / 20.0);
        player.displayClientMessage(Component.translatable("tensura.magic.cast_time.max",
                new Object[]{current, maximum}).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
    }

    /**
     * Ray-casts from the eyes along the view for the configured range, stopping at the first
     * colliding block, then picks the nearest living, alive, non-spectator, pickable entity within
     * that segment in a box swept along the view and inflated by 1; the result also needs line of
     * sight.
     */
    private static LivingEntity aimedTarget(LivingEntity owner) {
        double range = SamaelConfig.analysisRange.get();
        Vec3 start = owner.getEyePosition();
        Vec3 delta = owner.getViewVector(1.0F).scale(range);
        Vec3 end = owner.level().clip(new ClipContext(start, start.add(delta),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getLocation();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(owner, start, end,
                owner.getBoundingBox().expandTowards(delta).inflate(1.0),
                entity -> entity instanceof LivingEntity candidate && candidate.isAlive()
                        && !candidate.isSpectator() && entity.isPickable(), start.distanceToSqr(end));
        return hit != null && hit.getEntity() instanceof LivingEntity living
                && owner.hasLineOfSight(living) ? living : null;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity owner) {
        super.onLearnSkill(instance, owner);
        // Claims exclusive ownership, and on the server removes blocked effects the owner already
        // has.
        UltimateSkillProtector.claimUniqueOwnership(instance, owner);
        if (!owner.level().isClientSide()) clearExistingPoison(owner);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        // Cancels the hold before releasing ownership so no death-world charge outlives the skill.
        cancelHold(owner);
        UltimateSkillProtector.releaseUniqueOwnership(instance, owner);
        super.onForgetSkill(instance, owner);
    }
}
