/*
 * Runs the server-side combat state of the Asmodeus skill's three modes: a timed drain buff, or a
 * direct drain on an aimed target; an embrace that pins caster and target in place while pulsing
 * energy drains; and a blessing that periodically damages, executes and drains nearby hostiles by
 * their EP ratio to the caster. The cast methods validate, pay magicules, and register a record in
 * static maps keyed by the caster's UUID. tick advances those records and ends them when their
 * conditions fail. Event handlers feed attacks and deaths into the drains and executions, and
 * clear records and leftover effect markers when entities die, leave, change dimension or the
 * server stops.
 */
package com.galroro.ability.skill.asmodeus;

import com.galroro.config.AsmodeusConfig;
import com.galroro.entity.AsmodeusBlessingVisualEntity;
import com.galroro.registry.GalroRoEntityTypes;
import com.galroro.registry.GalroRoMobEffects;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.template.subclass.ILivingPartEntity;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "galroro")
public final class AsmodeusCombatHandler {
    /**
     * Keyed by caster UUID; an entry exists while the drain buff is active and holds its expiry
     * game time, its dimension and the last drain time per target.
     */
    private static final Map<UUID, Drain> DRAINS = new HashMap<>();
    private static final Map<UUID, Embrace> EMBRACES = new HashMap<>();
    /**
     * Maps both the caster's and the target's UUID to the caster's UUID, so either participant can
     * find the embrace in EMBRACES. It also rejects a new embrace involving anyone already bound.
     */
    private static final Map<UUID, UUID> PARTICIPANTS = new HashMap<>();
    private static final Map<UUID, Blessing> BLESSINGS = new HashMap<>();
    private static final Map<UUID, Execution> EXECUTIONS = new HashMap<>();
    /**
     * Death events already paid out by execute, so one death yields at most one energy payout;
     * weak keys let finished events be collected.
     */
    private static final Set<LivingDeathEvent> PAID_DEATHS =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Casters currently inside drainWithExhaustion; the exhaustion hurt call can re-enter
     * tryDrainAttack through onDamage, and this set stops that nested drain.
     */
    private static final Set<UUID> DRAINING = new HashSet<>();

    /**
     * Persistent-data key holding the game time before which the target cannot be embraced again.
     */
    private static final String IMMUNE_UNTIL = "AsmodeusEmbraceImmuneUntil";
    /**
     * Persistent-data key holding the target's previous ignore-pain-nullification flag; its
     * presence means the flag was overridden and restorePain still has to put it back.
     */
    private static final String PAIN_SAVED = "AsmodeusEmbracePreviousPainIgnore";

    private AsmodeusCombatHandler() {}

    /**
     * Active drain buff. Its dimension is captured at creation, so moving to another dimension
     * invalidates it.
     */
    private static final class Drain {
        final ResourceLocation dimension;
        long expires;
        /**
         * Per-target last drain game time, used to rate-limit attack-triggered drains per target.
         */
        final Map<UUID, Long> lastHit = new HashMap<>();

        Drain(LivingEntity owner, long expires) {
            this.dimension = owner.level().dimension().location();
            this.expires = expires;
        }
    }

    private static final class Embrace {
        final LivingEntity owner;
        final LivingEntity target;
        final ResourceLocation dimension;
        /**
         * Positions captured at cast time; anchor teleports each participant back here every tick.
         */
        final Vec3 ownerAnchor;
        final Vec3 targetAnchor;
        final long started;
        final int duration;
        final int interval;
        /**
         * Starts at Long.MIN_VALUE so the first tick never equals it; tickEmbrace uses it to run
         * at most once per game tick.
         */
        long lastTick = Long.MIN_VALUE;
        /**
         * Number of pulses already fired; a pulse fires when elapsed / interval exceeds it.
         */
        int pulses;

        Embrace(LivingEntity owner, LivingEntity target, long now, int duration, int interval) {
            this.owner = owner;
            this.target = target;
            this.dimension = owner.level().dimension().location();
            this.ownerAnchor = owner.position();
            this.targetAnchor = target.position();
            this.started = now;
            this.duration = duration;
            this.interval = interval;
        }
    }

    private static final class Blessing {
        final ResourceLocation dimension;
        final long started;
        final int duration;
        final int interval;
        /**
         * Spawned visual entity, or null if spawning failed; it is discarded when the blessing
         * ends.
         */
        AsmodeusBlessingVisualEntity visual;
        int pulses;

        Blessing(LivingEntity owner, long now, int duration, int interval) {
            this.dimension = owner.level().dimension().location();
            this.started = now;
            this.duration = duration;
            this.interval = interval;
        }
    }

    /**
     * In-flight execution of one target; onDeath fills death when a death event with this exact
     * source object arrives during the hurt call.
     */
    private static final class Execution {
        final DamageSource source;
        LivingDeathEvent death;

        Execution(DamageSource source) {
            this.source = source;
        }
    }

    /**
     * The cost is paid only after the target has been validated, and it is refunded if the buff
     * effect cannot be applied. The cooldown and mastery point apply to both the buff and the
     * direct-drain branch.
     */
    public static void castDrain(ManasSkillInstance instance, LivingEntity owner) {
        if (!canMaintain(instance, owner, AsmodeusSkill.MODE_DRAIN)) return;
        AsmodeusConfig.AsmodeusSettings c = AsmodeusConfig.settings();
        // Mastery widens the aim range.
        double range = instance.isMastered(owner) ? c.drainRangeMastered : c.drainRange;
        LivingEntity aimed = AsmodeusTargets.aimedLiving(owner, range);
        // Resolves a multipart entity to its head, so the drain hits the main entity rather than a
        // body part.
        LivingEntity target = aimed == null ? null : ILivingPartEntity.checkForHead(aimed);
        if (target != null && !AsmodeusTargets.canAttack(owner, target)) return;
        if (!AsmodeusTargets.payMagicules(owner, c.drainMagiculeCost)) return;

        if (target == null) {
            // 未对准实体时给予限时的攻击吸能增益。
            int duration = Math.max(1, c.drainBuffDurationTicks);
            if (!TensuraMobEffect.addEffect(owner, new MobEffectInstance(GalroRoMobEffects.ASMODEUS_DRAIN,
                    duration, 0, false, true, true), owner, instance.getSkill(), AsmodeusSkill.MODE_DRAIN)) {
                refund(owner, c.drainMagiculeCost);
                return;
            }
            Drain previous = DRAINS.get(owner.getUUID());
            long expires = owner.level().getGameTime() + duration;
            // Recasting in the same dimension only extends the expiry and keeps lastHit; otherwise
            // a fresh record replaces the old one and drops its hit history.
            if (previous != null && previous.dimension.equals(owner.level().dimension().location())) {
                previous.expires = expires;
            } else {
                DRAINS.put(owner.getUUID(), new Drain(owner, expires));
            }
            AsmodeusVisuals.drainStarted(owner);
        } else {
            drainAttack(instance, owner, target, true);
        }
        instance.setCoolDown(Math.max(0, c.drainCooldownSeconds), AsmodeusSkill.MODE_DRAIN);
        instance.addMasteryPoint(owner);
        instance.markDirty();
    }

    /**
     * Failures before payment only send a message. After payment, any failure to apply the markers
     * removes whichever marker did land and refunds the cost, so no half-bound pair remains.
     */
    public static void castEmbrace(ManasSkillInstance instance, LivingEntity owner) {
        if (!canMaintain(instance, owner, AsmodeusSkill.MODE_EMBRACE)) return;
        AsmodeusConfig.AsmodeusSettings c = AsmodeusConfig.settings();
        LivingEntity aimed = AsmodeusTargets.aimedLiving(owner, c.embraceRange);
        if (aimed == null) {
            owner.sendSystemMessage(Component.translatable(
                    "galroro.asmodeus.embrace.no_target",
                    Math.min(256.0, AsmodeusCombatMath.nonnegative(c.embraceRange))).withStyle(ChatFormatting.RED));
            return;
        }
        LivingEntity target = ILivingPartEntity.checkForHead(aimed);
        long now = owner.level().getGameTime();
        if (!AsmodeusTargets.canAttack(owner, target)
                || PARTICIPANTS.containsKey(owner.getUUID())
                || PARTICIPANTS.containsKey(target.getUUID())
                || target.getPersistentData().getLong(IMMUNE_UNTIL) > now
                || !canBind(instance, owner, target)) {
            owner.sendSystemMessage(Component.translatable("tensura.ability.activation_failed")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (!AsmodeusTargets.payMagicules(owner, c.embraceMagiculeCost)) return;
        int duration = Math.max(1, c.embraceDurationTicks);
        // Adds two ticks of slack so the marker is still present when elapsed reaches duration and
        // the final pulse runs. For example, 100 gives 102, while a value within 2 of
        // Integer.MAX_VALUE saturates at MAX_VALUE instead of overflowing.
        int markerDuration = duration >= Integer.MAX_VALUE - 2 ? Integer.MAX_VALUE : duration + 2;
        boolean ownerMarked = TensuraMobEffect.addEffect(owner, new MobEffectInstance(
                GalroRoMobEffects.ASMODEUS_EMBRACE, markerDuration, 0,
                false, true, true), owner, instance.getSkill(), AsmodeusSkill.MODE_EMBRACE);
        boolean targetMarked = TensuraMobEffect.addEffect(target, new MobEffectInstance(
                GalroRoMobEffects.ASMODEUS_EMBRACE, markerDuration, 0,
                false, true, true), owner, instance.getSkill(), AsmodeusSkill.MODE_EMBRACE);
        if (!ownerMarked || !targetMarked) {
            if (ownerMarked) owner.removeEffect(GalroRoMobEffects.ASMODEUS_EMBRACE);
            if (targetMarked) target.removeEffect(GalroRoMobEffects.ASMODEUS_EMBRACE);
            refund(owner, c.embraceMagiculeCost);
            return;
        }
        // Dismounting first lets anchor hold both entities at their captured positions.
        owner.stopRiding();
        target.stopRiding();
        Embrace pair = new Embrace(owner, target, now, duration,
                Math.max(1, c.embracePulseIntervalTicks));
        EMBRACES.put(owner.getUUID(), pair);
        PARTICIPANTS.put(owner.getUUID(), owner.getUUID());
        PARTICIPANTS.put(target.getUUID(), owner.getUUID());
        // The target's current flag is saved before it is forced on, so restorePain can put it
        // back on release.
        if (c.embraceBypassPainNullification) {
            IEffect effects = TensuraStorages.getEffectFrom(target);
            target.getPersistentData().putBoolean(PAIN_SAVED, effects.isIgnorePainNull());
            effects.setIgnorePainNull(true);
            effects.markDirty();
        }
        AsmodeusVisuals.embraceStarted(owner);
        instance.addMasteryPoint(owner);
        instance.markDirty();
    }

    /**
     * Returns false when the caster has no running embrace. Otherwise the embrace is released
     * normally, so the target still gets its re-embrace immunity.
     */
    public static boolean cancelOwnEmbrace(LivingEntity owner) {
        Embrace pair = EMBRACES.get(owner.getUUID());
        if (pair == null) return false;
        release(pair);
        return true;
    }

    /**
     * Only one blessing per caster at a time; a recast while one is running does nothing and costs
     * nothing. The blessing stays in effect even if the visual entity cannot be created or added.
     */
    public static void castBlessing(ManasSkillInstance instance, LivingEntity owner) {
        if (!canMaintain(instance, owner, AsmodeusSkill.MODE_BLESSING) || BLESSINGS.containsKey(owner.getUUID())) return;
        AsmodeusConfig.AsmodeusSettings c = AsmodeusConfig.settings();
        if (!AsmodeusTargets.payMagicules(owner, c.blessingMagiculeCost)) return;
        Blessing blessing = new Blessing(owner, owner.level().getGameTime(),
                Math.max(1, c.blessingDurationTicks),
                Math.max(1, c.blessingPulseIntervalTicks));
        BLESSINGS.put(owner.getUUID(), blessing);

        AsmodeusBlessingVisualEntity visual =
                GalroRoEntityTypes.ASMODEUS_BLESSING_VISUAL.get().create(owner.level());
        if (visual != null) {
            visual.initialize(owner, Math.min(256.0, AsmodeusCombatMath.nonnegative(c.blessingRadius)),
                    blessing.duration);
            if (owner.level().addFreshEntity(visual)) blessing.visual = visual;
        }
        // The pulse here is only the visual effect; the first damaging pulse comes from tick after
        // one interval.
        instance.setCoolDown(Math.max(0, c.blessingCooldownSeconds), AsmodeusSkill.MODE_BLESSING);
        instance.addMasteryPoint(owner);
        instance.markDirty();
        AsmodeusVisuals.blessingPulse(owner);
    }

    /**
     * Advances the caster's drain, embrace and blessing for the current game time. Ending a drain
     * also strips the buff effect, so it cannot outlive its record.
     */
    public static void tick(ManasSkillInstance instance, LivingEntity owner) {
        long now = owner.level().getGameTime();

        Drain drain = DRAINS.get(owner.getUUID());
        if (drain != null && (now >= drain.expires
                || !drain.dimension.equals(owner.level().dimension().location())
                || !owner.hasEffect(GalroRoMobEffects.ASMODEUS_DRAIN)
                || !canMaintain(instance, owner, AsmodeusSkill.MODE_DRAIN))) {
            DRAINS.remove(owner.getUUID());
            owner.removeEffect(GalroRoMobEffects.ASMODEUS_DRAIN);
        }

        Embrace pair = EMBRACES.get(owner.getUUID());
        if (pair != null) tickEmbrace(instance, pair, now);

        Blessing blessing = BLESSINGS.get(owner.getUUID());
        if (blessing != null) {
            // Blessing pulses: with duration 100 and interval 20, pulses fire at elapsed 20, 40,
            // 60, 80 and 100, five in all, and the record is removed at 100. If ticks were
            // skipped, only one pulse fires and the counter jumps to the current interval count. A
            // negative elapsed, for example after the game time goes backwards, ends the blessing.
            long elapsed = now - blessing.started;
            if (!blessing.dimension.equals(owner.level().dimension().location())
                    || !canMaintain(instance, owner, AsmodeusSkill.MODE_BLESSING)
                    || elapsed < 0 || elapsed > blessing.duration) {
                removeBlessing(owner.getUUID());
                return;
            }
            if (elapsed / blessing.interval > blessing.pulses) {
                blessing.pulses = (int) (elapsed / blessing.interval);
                pulseBlessing(instance, owner);
            }
            if (elapsed >= blessing.duration) removeBlessing(owner.getUUID());
        }
    }

    /**
     * Checks every binding condition first and releases on any failure. It then pins both
     * entities, keeps pain nullification bypassed and fires interval drains. The pulse arithmetic
     * works like the blessing's: with interval 20 the drain fires at elapsed 20, 40 and so on.
     */
    private static void tickEmbrace(ManasSkillInstance instance, Embrace pair, long now) {
        if (pair.lastTick == now) return;
        pair.lastTick = now;
        LivingEntity owner = pair.owner;
        LivingEntity target = pair.target;
        long elapsed = now - pair.started;
        if (!owner.isAlive() || !target.isAlive() || owner.isRemoved() || target.isRemoved()
                || owner.level() != target.level()
                || !pair.dimension.equals(owner.level().dimension().location())
                || !owner.hasEffect(GalroRoMobEffects.ASMODEUS_EMBRACE)
                || !target.hasEffect(GalroRoMobEffects.ASMODEUS_EMBRACE)
                || !AsmodeusTargets.canAttack(owner, target)
                || !canMaintain(instance, owner, AsmodeusSkill.MODE_EMBRACE)
                || elapsed < 0 || elapsed > pair.duration
                || !canBind(instance, owner, target)) {
            // release removes the markers and records, so the caller must not touch the pair after
            // this.
            release(pair);
            return;
        }

        anchor(owner, pair.ownerAnchor);
        anchor(target, pair.targetAnchor);
        if (AsmodeusConfig.settings().embraceBypassPainNullification) {
            // 保持忽略痛觉无效化，并定期给目标镜头震动反馈。
            IEffect effects = TensuraStorages.getEffectFrom(target);
            // Set every tick to override anything that cleared it; the sync through markDirty
            // happens only every fifth tick, together with the camera shake.
            effects.setIgnorePainNull(true);
            // The shake is raised to at least 0.25 for 6 ticks every 5 ticks, so it stays
            // continuous without lowering a stronger shake from elsewhere.
            if (elapsed % 5 == 0) {
                effects.setCameraShakeLevel(Math.max(effects.getCameraShakeLevel(), 0.25F));
                effects.setCameraShakeDuration(Math.max(effects.getCameraShakeDuration(), 6));
                effects.markDirty();
            }
        }
        if (elapsed / pair.interval > pair.pulses) {
            pair.pulses = (int) (elapsed / pair.interval);
            AsmodeusConfig.AsmodeusSettings c = AsmodeusConfig.settings();
            boolean mastered = instance.isMastered(owner);
            drainWithExhaustion(instance, owner, target,
                    mastered ? c.embraceDrainAmountMastered : c.embraceDrainAmount,
                    mastered ? c.embraceDrainFractionMastered : 0.0, AsmodeusSkill.MODE_EMBRACE);
            TensuraDamageHelper.markHurt(target, owner);
        }
        // Rechecks life because the drain's exhaustion damage may have just killed the target.
        if (elapsed >= pair.duration || !owner.isAlive() || !target.isAlive()) release(pair);
    }

    /**
     * Fires the force-movement event with a zero vector as a probe; any listener result of false
     * blocks the binding, both at cast time and on every tick.
     */
    private static boolean canBind(ManasSkillInstance instance,
                                   LivingEntity owner,
                                   LivingEntity target) {
        return !TensuraEntityEvents.FORCE_MOVEMENT_EVENT.invoker().move(
                target, owner, instance, Changeable.of(Vec3.ZERO)).isFalse();
    }

    /**
     * Clears velocity and fall distance every tick so falling or knockback cannot build up damage.
     * It teleports only when the entity has drifted more than about 0.001 blocks, since the
     * threshold is compared against the squared distance.
     */
    private static void anchor(LivingEntity entity, Vec3 anchor) {
        if (entity.isPassenger()) entity.stopRiding();
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0;
        if (entity.position().distanceToSqr(anchor) > 1.0E-6)
            entity.teleportTo(anchor.x, anchor.y, anchor.z);
    }

    /**
     * The remove(key, value) check makes a second release of the same pair a no-op and leaves a
     * newer pair from the same caster untouched. The participant removals are value-checked in the
     * same way.
     */
    private static void release(Embrace pair) {
        if (!EMBRACES.remove(pair.owner.getUUID(), pair)) return;
        PARTICIPANTS.remove(pair.owner.getUUID(), pair.owner.getUUID());
        PARTICIPANTS.remove(pair.target.getUUID(), pair.owner.getUUID());
        pair.owner.removeEffect(GalroRoMobEffects.ASMODEUS_EMBRACE);
        pair.target.removeEffect(GalroRoMobEffects.ASMODEUS_EMBRACE);
        restorePain(pair.target);
        // Immunity is counted from the target's own level time; a negative config value is treated
        // as zero, giving no immunity.
        pair.target.getPersistentData().putLong(IMMUNE_UNTIL,
                pair.target.level().getGameTime()
                        + Math.max(0, AsmodeusConfig.settings().embraceImmunityTicks));
    }

    /**
     * Does nothing unless a saved flag exists. The flag stays on if the target also carries
     * Tensura's own lust embracement effect, which depends on it.
     */
    private static void restorePain(LivingEntity target) {
        if (!target.getPersistentData().contains(PAIN_SAVED)) return;
        IEffect effects = TensuraStorages.getEffectFrom(target);
        boolean nativeEmbrace = target.hasEffect(TensuraMobEffects.getReference(
                TensuraMobEffects.LUST_EMBRACEMENT));
        effects.setIgnorePainNull(target.getPersistentData().getBoolean(PAIN_SAVED)
                || nativeEmbrace);
        effects.markDirty();
        target.getPersistentData().remove(PAIN_SAVED);
    }

    /**
     * direct selects the fraction used for a cast on an aimed target; attack-triggered drains use
     * the attack fraction. Either fraction applies only when mastered.
     */
    private static void drainAttack(ManasSkillInstance instance, LivingEntity owner,
                                    LivingEntity target, boolean direct) {
        AsmodeusConfig.AsmodeusSettings c = AsmodeusConfig.settings();
        boolean mastered = instance.isMastered(owner);
        drainWithExhaustion(instance, owner, target,
                mastered ? c.drainAmountMastered : c.drainAmount,
                mastered ? (direct ? c.drainDirectFractionMastered
                        : c.drainAttackFractionMastered) : 0.0,
                AsmodeusSkill.MODE_DRAIN);
    }

    /**
     * Drains a fixed amount and then a fraction of what is left. If the drain empties a target
     * that had energy and exhaustion kills are enabled, the target takes max health times the
     * multiplier, for example 20 × 2 = 40. The finally block always clears the re-entry guard,
     * even if the hurt call throws.
     */
    private static void drainWithExhaustion(ManasSkillInstance instance, LivingEntity owner,
                                            LivingEntity target, double fixed,
                                            double percentage, int mode) {
        if (!DRAINING.add(owner.getUUID())) return;
        try {
            AsmodeusConfig.AsmodeusSettings c = AsmodeusConfig.settings();
            double before = AsmodeusEnergy.currentTotal(target);
            EnergyHelper.GainType gain = c.drainAllowOverflow
                    ? EnergyHelper.GainType.NORMAL_EXCEED_MAX : EnergyHelper.GainType.NORMAL;
            AsmodeusEnergy.Drained drained = AsmodeusEnergy.fixedThenFraction(
                    target, owner, fixed, percentage, gain, true);
            // Written as !(x > 0) so a NaN total also counts as nothing drained.
            if (!(drained.total() > 0.0)) return;
            TensuraDamageHelper.markHurt(target, owner);
            if (mode == AsmodeusSkill.MODE_EMBRACE) {
                AsmodeusVisuals.embraceDrained(owner, target);
            } else {
                AsmodeusVisuals.drained(owner, target);
            }

            // Requires energy before the drain and none after, so a target that was already at
            // zero is never killed by this path.
            if (!c.drainExhaustionCanKill || !(before > 0.0)
                    || !(AsmodeusEnergy.currentTotal(target) <= 0.0) || !target.isAlive()) {
                return;
            }
            target.hurt(((AsmodeusSkill) instance.getSkill()).createSource(instance, owner,
                                    TensuraDamageTypes.ENERGY_DRAIN, mode),
                    finiteDamage(target.getMaxHealth()
                            * AsmodeusCombatMath.nonnegative(
                            c.drainExhaustionDamageMultiplier)));
        } finally {
            DRAINING.remove(owner.getUUID());
        }
    }

    /**
     * Gathers hostiles in a sphere of the clamped radius, ordered nearest first with UUID as a
     * tie-breaker so the order is deterministic. Each head is handled once. Its tier comes from
     * its max EP compared with the caster's: execution kills it, the middle and strong tiers cut a
     * fraction of its current health and then drain a fraction of its energy, and none does
     * nothing. Recovered energy goes to the caster up to a cap that is shared across the whole
     * pulse.
     */
    private static void pulseBlessing(ManasSkillInstance instance, LivingEntity owner) {
        AsmodeusConfig.AsmodeusSettings c = AsmodeusConfig.settings();
        double radius = Math.min(256.0, AsmodeusCombatMath.nonnegative(c.blessingRadius));
        double ownerEP = EnergyHelper.getMaxEP(owner);
        // The box query is a cube, so the predicate trims it to the sphere.
        List<LivingEntity> targets = owner.level().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(radius), entity -> owner.distanceToSqr(entity)
                        <= radius * radius && AsmodeusTargets.isHostile(owner, entity));
        targets.sort(Comparator.comparingDouble((LivingEntity candidate) -> owner.distanceToSqr(candidate))
                .thenComparing((Function<LivingEntity, UUID>) Entity::getUUID));

        // Multipart entities return several parts that share one head, so visited keeps the head
        // from being hit more than once.
        Set<UUID> visited = new HashSet<>();
        // Running totals of what has been granted this pulse; AsmodeusCombatMath.recovery uses
        // them to hold the pulse's total under the cap fraction of the caster's maxima.
        double usedMagicules = 0.0;
        double usedAura = 0.0;
        DamageSource source = ((AsmodeusSkill) instance.getSkill()).createSource(instance, owner,
                TensuraDamageTypes.DEATH_BLESS, AsmodeusSkill.MODE_BLESSING);
        for (LivingEntity part : targets) {
            if (!owner.isAlive()) break;
            LivingEntity target = ILivingPartEntity.checkForHead(part);
            if (!visited.add(target.getUUID()) || !AsmodeusTargets.isHostile(owner, target)) continue;

            AsmodeusCombatMath.BlessingTier tier = AsmodeusCombatMath.blessingTier(
                    EnergyHelper.getMaxEP(target), ownerEP,
                    c.blessingExecutionRatio, c.blessingStrongRatio);
            double recovered = 0.0;
            if (tier == AsmodeusCombatMath.BlessingTier.EXECUTION) {
                recovered = execute(instance, owner, target, source,
                        c.blessingExecutionDamageMultiplier);
            } else if (tier != AsmodeusCombatMath.BlessingTier.NONE) {
                double healthFraction = tier == AsmodeusCombatMath.BlessingTier.MIDDLE
                        ? c.blessingMiddleHealthFraction : c.blessingStrongHealthFraction;
                double energyFraction = tier == AsmodeusCombatMath.BlessingTier.MIDDLE
                        ? c.blessingMiddleDrainFraction : c.blessingStrongDrainFraction;
                // Damage is a fraction of current health, not max, so repeated pulses shrink it
                // geometrically.
                target.hurt(source, finiteDamage(
                        target.getHealth() * AsmodeusCombatMath.fraction(healthFraction)));
                if (target.isAlive()) {
                    recovered = AsmodeusEnergy.drain(target, owner,
                            AsmodeusCombatMath.fraction(energyFraction), true, EnergyHelper.GainType.NORMAL,
                            false, Double.MAX_VALUE, Double.MAX_VALUE).recoverable();
                }
            }
            // Checked after each target because the target's damage may have reflected back or
            // otherwise killed the caster.
            if (!owner.isAlive() || owner.isRemoved()) break;
            AsmodeusCombatMath.Recovery recovery = AsmodeusCombatMath.recovery(
                    recovered, c.blessingMagiculeShare,
                    EnergyHelper.getMaxMagicule(owner), EnergyHelper.getMaxAura(owner),
                    c.blessingRecoveryCapFraction, usedMagicules, usedAura);
            AsmodeusCombatMath.Recovery granted = AsmodeusEnergy.grantCurrent(
                    owner, recovery.magicules(), recovery.aura(), EnergyHelper.GainType.NORMAL);
            usedMagicules += granted.magicules();
            usedAura += granted.aura();
        }
        AsmodeusVisuals.blessingPulse(owner);
    }

    /**
     * Returns the recoverable energy from one confirmed kill, or 0. The energy is snapshotted
     * before the hurt call because death handling may change it. The EXECUTIONS slot stops a
     * nested execution of the same target, and the finally block frees the slot even if the hurt
     * call throws. A payout needs the hurt to land, a matching uncanceled death event, a target
     * that is actually dead, and a death event not already paid.
     */
    private static double execute(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source,
                                  double multiplier) {
        // 造成伤害前先保存目标原有的能量值。
        IExistence energy = TensuraStorages.getExistenceFrom(target);
        double magicules = AsmodeusCombatMath.nonnegative(energy.getMagicule());
        double aura = AsmodeusCombatMath.nonnegative(energy.getAura());

        Execution execution = new Execution(source);
        if (EXECUTIONS.putIfAbsent(target.getUUID(), execution) != null) return 0.0;
        boolean damaged;
        try {
            damaged = target.hurt(source, finiteDamage(
                    target.getMaxHealth() * AsmodeusCombatMath.nonnegative(multiplier)));
        } finally {
            EXECUTIONS.remove(target.getUUID(), execution);
        }
        // Filled in by onDeath during the hurt call above, if the death fired then.
        LivingDeathEvent death = execution.death;
        if (!damaged || death == null || death.isCanceled() || target.isAlive()
                || target.getHealth() > 0 || !PAID_DEATHS.add(death)) return 0.0;
        // 每次死亡只按保存的能量值吸取一次。
        return AsmodeusEnergy.drain(target, owner, 1.0, true, EnergyHelper.GainType.NORMAL,
                false, magicules, aura).recoverable();
    }

    /**
     * The lowest priority and receiving canceled events mean this sees the final cancel state
     * after other listeners. The source is matched by identity, so only the death caused by
     * execute's own DamageSource is attached. Cleanup runs only for uncanceled server-side deaths.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        Execution execution = EXECUTIONS.get(event.getEntity().getUUID());
        if (execution != null && execution.source == event.getSource()) execution.death = event;
        if (!event.isCanceled() && !event.getEntity().level().isClientSide()) cleanup(event.getEntity());
    }

    /**
     * EMBRACES is keyed by caster, so only damage to a caster, not to a bound target, interrupts
     * the embrace, and only when the config enables it. The rest triggers attack drains for
     * non-player mobs whose direct melee hit is physical and not itself an energy drain; players
     * go through onPlayerAttack instead.
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || event.getNewDamage() <= 0) return;
        Embrace embrace = EMBRACES.get(target.getUUID());
        if (embrace != null && AsmodeusConfig.settings().embraceInterruptOnCasterDamage) {
            release(embrace);
        }
        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof LivingEntity owner)
                || owner instanceof Player
                || source.getDirectEntity() != owner
                || !TensuraDamageHelper.isPhysicalAttack(source)
                || TensuraDamageHelper.isEnergyDrain(source)
                || !AsmodeusTargets.canAttack(owner, target)) return;
        tryDrainAttack(owner, target);
    }

    /** 玩家攻击实体时调用。 */
    public static void onPlayerAttack(Player owner,
                                      Entity target) {
        if (target instanceof LivingEntity living) tryDrainAttack(owner, living);
    }

    /**
     * Requires an active, unexpired drain in the current dimension with the buff effect present,
     * then rate-limits per resolved head target. With an interval of 10, a hit at time 105 after
     * one at 100 is skipped, but a hit at 110 drains.
     */
    private static void tryDrainAttack(LivingEntity owner, LivingEntity target) {
        if (owner.level().isClientSide() || DRAINING.contains(owner.getUUID())
                || !AsmodeusTargets.canAttack(owner, target)) return;
        Drain drain = DRAINS.get(owner.getUUID());
        long now = owner.level().getGameTime();
        if (drain == null || now >= drain.expires
                || !drain.dimension.equals(owner.level().dimension().location())
                || !owner.hasEffect(GalroRoMobEffects.ASMODEUS_DRAIN)) return;
        LivingEntity actualTarget = ILivingPartEntity.checkForHead(target);
        if (!AsmodeusTargets.canAttack(owner, actualTarget)) return;
        int interval = Math.max(1, AsmodeusConfig.settings().drainTargetIntervalTicks);
        Long previous = drain.lastHit.get(actualTarget.getUUID());
        if (previous != null && now - previous < interval) return;
        SkillAPI.getSkillsFrom(owner).getSkill(GalroRoSkills.ASMODEUS.get())
                .ifPresent(instance -> {
                    if (!canMaintain(instance, owner, AsmodeusSkill.MODE_DRAIN)) return;
                    drain.lastHit.put(actualTarget.getUUID(), now);
                    // Keeps the hit map bounded: once it passes 128 entries, entries whose
                    // interval has already elapsed are removed, since they would no longer block a
                    // drain.
                    if (drain.lastHit.size() > 128) {
                        drain.lastHit.entrySet().removeIf(
                                entry -> now - entry.getValue() >= interval);
                    }
                    drainAttack(instance, owner, actualTarget, false);
                });
    }

    /**
     * Runs on the server for every living entity; the empty-skills check skips the Asmodeus lookup
     * for entities without learned skills.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity owner) || owner.level().isClientSide()) return;
        SkillStorage skills = SkillAPI.getSkillsFrom(owner);
        if (skills.getLearnedSkills().isEmpty()) return;
        skills.getSkill(GalroRoSkills.ASMODEUS.getId()).ifPresent(instance -> {
            if (instance.getSkill() instanceof AsmodeusSkill skill) skill.onTick(instance, owner);
        });
    }

    /**
     * Clears every record the entity may own or take part in, whether it is the caster or the
     * embrace target. Effect markers and the saved pain flag are removed even when no record
     * exists.
     */
    public static void cleanup(LivingEntity entity) {
        DRAINS.remove(entity.getUUID());
        removeBlessing(entity.getUUID());
        entity.removeEffect(GalroRoMobEffects.ASMODEUS_DRAIN);
        UUID caster = PARTICIPANTS.get(entity.getUUID());
        if (caster != null) {
            Embrace pair = EMBRACES.get(caster);
            if (pair != null) release(pair);
        }
        entity.removeEffect(GalroRoMobEffects.ASMODEUS_EMBRACE);
        restorePain(entity);
    }

    /**
     * Discards the visual entity together with the record so it does not outlive the blessing.
     */
    private static void removeBlessing(UUID owner) {
        Blessing blessing = BLESSINGS.remove(owner);
        if (blessing != null && blessing.visual != null) blessing.visual.discard();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        cleanup(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        cleanup(event.getEntity());
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity living) {
            cleanup(living);
        }
    }

    /**
     * The maps exist only in memory while markers are saved with entities, so an entity that joins
     * carrying a marker with no matching record has it stripped and its pain flag restored.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity living))
            return;
        // 清理没有对应施法记录的残留标记。
        if (!PARTICIPANTS.containsKey(living.getUUID())) {
            living.removeEffect(GalroRoMobEffects.ASMODEUS_EMBRACE);
            restorePain(living);
        }
        if (!DRAINS.containsKey(living.getUUID())) {
            living.removeEffect(GalroRoMobEffects.ASMODEUS_DRAIN);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Iterates a copy because release removes entries from EMBRACES. Releasing first restores
        // the targets' pain flags and removes the markers before the maps are cleared.
        for (Embrace pair : new ArrayList<>(EMBRACES.values())) release(pair);
        DRAINS.clear();
        EMBRACES.clear();
        PARTICIPANTS.clear();
        for (Blessing blessing : BLESSINGS.values()) {
            if (blessing.visual != null) blessing.visual.discard();
        }
        BLESSINGS.clear();
        EXECUTIONS.clear();
        DRAINING.clear();
        PAID_DEATHS.clear();
    }

    /**
     * False for any skill that is not an AsmodeusSkill, so state tied to another skill instance
     * ends.
     */
    private static boolean canMaintain(ManasSkillInstance instance, LivingEntity owner, int mode) {
        return instance.getSkill() instanceof AsmodeusSkill skill
                && skill.canMaintain(instance, owner, mode);
    }

    /**
     * Clamps through nonnegative and caps at Float.MAX_VALUE, so huge products do not become float
     * infinity when cast.
     */
    private static float finiteDamage(double amount) {
        return (float) Math.min(Float.MAX_VALUE, AsmodeusCombatMath.nonnegative(amount));
    }

    private static void refund(LivingEntity owner, double cost) {
        AsmodeusTargets.refundMagicules(owner, cost);
    }
}
