/*
 * Runs the server side of a skill's combat: a void charge that is built up, stored and spent on
 * the next melee hit, a soul-consuming hold aimed at one target or an area, and barrier breaking
 * on attack. A charge goes beginCharge → holdCharge each tick → storeCharge, which writes a random
 * token to the skill tag and either stamps the held weapon with matching charge data or keeps the
 * tick count under READY; onAttack then spends it. While charging, the main-hand item is recorded
 * in a static map keyed by owner UUID, and any change cancels the charge. Both the soul and void
 * paths deal damage through hitAndConsume, which can drain and remove a killed victim.
 */
package com.galroro.ability.skill.azathoth;

import com.galroro.config.AzathothConfig;
import com.galroro.network.AzathothChargeVisualPayload;
import com.galroro.registry.GalroRoDataComponents;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierPart;
import io.github.manasmods.tensura.entity.template.subclass.ILivingPartEntity;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Static handlers registered on the event bus for the "galroro" mod id; all state lives in
 * skill-instance NBT, item data components, victim persistent data and the CHARGE_SELECTIONS map.
 */
@EventBusSubscriber(modid = "galroro")
public final class AzathothCombat {
    /**
     * CHARGING and HELD exist only while a charge is being built; READY holds stored ticks when no
     * weapon was held; TOKEN ties the tag to the weapon's charge data so stale data on other items
     * is ignored.
     */
    public static final String CHARGING = "AzathothVoidCharging";
    public static final String HELD = "AzathothVoidHeldTicks";
    public static final String READY = "AzathothVoidChargeTicks";
    public static final String TOKEN = "AzathothVoidToken";
    /**
     * SOUL_TARGET and SOUL_TICKS track progress of the current hold; SOUL_AREA persists the
     * individual/area toggle across holds.
     */
    private static final String SOUL_TARGET = "AzathothSoulTarget";
    private static final String SOUL_TICKS = "AzathothSoulTicks";
    private static final String SOUL_AREA = "AzathothSoulArea";
    /**
     * Snapshot of the main hand when charging began; slot is -1 for non-players, so only players
     * get the slot check.
     */
    private record ChargeSelection(int slot, ItemStack original, ItemStack snapshot) {
        boolean matches(LivingEntity owner) {
            var current = owner.getMainHandItem();
            // Requires the same slot, the very same stack object (or both empty), and equal
            // contents, so swapping stacks, changing count or editing components all count as a
            // change.
            return (!(owner instanceof Player player) || player.getInventory().selected == slot)
                    && (current == original || (current.isEmpty() && original.isEmpty()))
                    && ItemStack.matches(snapshot, current);
        }
    }
    /**
     * Not saved anywhere, so a CHARGING flag surviving a relog has no selection to match; the
     * login and logout handlers cancel such charges.
     */
    private static final Map<java.util.UUID, ChargeSelection> CHARGE_SELECTIONS = new HashMap<>();
    /**
     * Persistent-data flag set on a victim once it is consumed, so the same entity yields energy
     * at most once.
     */
    private static final String CONSUMED = "FoxAzathothConsumed";
    /**
     * Dust colours for the void hit burst in onAttack.
     */
    private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.015f), 0.8f);
    private static final DustParticleOptions WHITE = new DustParticleOptions(new Vector3f(1f), 0.65f);
    private AzathothCombat() {}

    /**
     * Checks the held item every server tick, but sends the visual only every 10 ticks, and only
     * while charging or holding a stored token; when a charge is spent or cleared, those paths
     * send the inactive visual themselves.
     */
    @SubscribeEvent public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player owner = event.getEntity();
        if (owner.level().isClientSide()) return;
        cancelChargeIfItemChanged(owner);
        if (owner.tickCount % 10 != 0) return;
        SkillAPI.getSkillsFrom(owner).getSkill(GalroRoSkills.AZATHOTH.get()).ifPresent(instance -> {
            CompoundTag tag = instance.getTag();
            if (tag != null && (tag.getBoolean(CHARGING) || tag.hasUUID(TOKEN))) sendVisual(instance, owner);
        });
    }

    /**
     * A charge in progress is always active; a stored charge counts as active only if it can be
     * spent right now: bare-handed it needs READY > 0, with a weapon it needs charge data whose
     * owner and token match. Storing on a sword and then switching to an empty hand gives false,
     * since READY was removed when the weapon took the charge.
     */
    public static boolean isVisualActive(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getTag();
        if (!owner.isAlive() || tag == null) return false;
        if (tag.getBoolean(CHARGING)) return true;
        if (!tag.hasUUID(TOKEN)) return false;
        if (!isWeapon(owner.getMainHandItem())) return tag.getInt(READY) > 0;
        AzathothChargeData charge = owner.getMainHandItem().get(GalroRoDataComponents.AZATHOTH_CHARGE.get());
        return charge != null && owner.getUUID().equals(charge.owner()) && tag.getUUID(TOKEN).equals(charge.token());
    }

    /**
     * Broadcasts to every player within 64 blocks of the owner, the owner included.
     */
    private static void sendVisual(ManasSkillInstance instance, LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        boolean active = isVisualActive(instance, owner);
        CompoundTag tag = instance.getOrCreateTag();
        // The token goes into the payload only for a stored charge held on a weapon, so clients
        // can tie the effect to that item.
        var weaponToken = active && !tag.getBoolean(CHARGING) && isWeapon(owner.getMainHandItem()) ? tag.getUUID(TOKEN) : null;
        AzathothChargeVisualPayload payload = new AzathothChargeVisualPayload(owner.getId(), owner.getUUID(), active, tag.getBoolean(CHARGING), weaponToken);
        for (var target : level.players()) if (target.distanceToSqr(owner) <= 64.0 * 64.0) NetworkManager.sendToPlayer(target, payload);
    }

    /**
     * Resets only hold progress; SOUL_AREA is left untouched.
     */
    public static void beginSoul(ManasSkillInstance instance) {
        var tag = instance.getOrCreateTag();
        tag.remove(SOUL_TARGET);
        tag.remove(SOUL_TICKS);
    }

    /**
     * Each press restarts hold progress; a shift-press additionally flips between individual and
     * area mode and tells the player which one is now set.
     */
    public static void onSoulPressed(ManasSkillInstance instance, LivingEntity owner) {
        beginSoul(instance);
        if (!owner.isShiftKeyDown()) return;
        CompoundTag tag = instance.getOrCreateTag();
        boolean area = !tag.getBoolean(SOUL_AREA);
        tag.putBoolean(SOUL_AREA, area);
        instance.markDirty();
        if (owner instanceof Player player) {
            AzathothSpatial.announceSubMode(player, Component.translatable("galroro.skill.azathoth.soul." + (area ? "area" : "individual")));
        }
    }

    /**
     * Returns true to keep the hold going and false to end it. In individual mode the target is
     * picked each tick within soulRange clamped to 1..128; looking at a different entity restarts
     * the count at zero. With soulHoldTicks 40 the soul is consumed on the 40th consecutive tick
     * on the same target.
     */
    public static boolean holdSoul(AzathothSkill skill, ManasSkillInstance instance, LivingEntity owner) {
        if (owner.isShiftKeyDown()) return false;
        if (instance.onCoolDown(AzathothSkill.SOUL) || !(owner.level() instanceof ServerLevel level)) return false;
        if (instance.getOrCreateTag().getBoolean(SOUL_AREA)) return holdAreaSoul(skill, instance, owner, level);
        var c = AzathothConfig.settings();
        var target = ObjectSelectionHelper.getTargetingEntity(owner, Math.clamp(c.soulRange, 1.0, 128.0), false);
        // Losing the target resets progress but keeps the hold alive so the owner can aim again.
        if (!validTarget(owner, target)) { beginSoul(instance); return true; }

        var tag = instance.getOrCreateTag();
        if (!tag.hasUUID(SOUL_TARGET) || !target.getUUID().equals(tag.getUUID(SOUL_TARGET))) {
            tag.putUUID(SOUL_TARGET, target.getUUID());
            tag.putInt(SOUL_TICKS, 0);
        }
        int elapsed = tag.getInt(SOUL_TICKS) + 1;
        tag.putInt(SOUL_TICKS, elapsed);
        // A small soul-particle puff every fourth tick shows progress on the target.
        if (elapsed % 4 == 0) {
            var point = target.position().add(0, target.getBbHeight() * 0.5, 0);
            level.sendParticles(ParticleTypes.SOUL, point.x, point.y, point.z, 2, 0.2, 0.3, 0.2, 0.015);
        }
        // Math.max(1, …) makes a zero or negative config finish on the first tick.
        if (elapsed < Math.max(1, c.soulHoldTicks)) return true;
        // A target that is still too strong resets progress, so another full hold is needed after
        // it is weakened.
        if (!canConsumeSoul(target)) { beginSoul(instance); return true; }
        beginSoul(instance);
        // Energy is checked only once the hold completes; running out ends the hold without
        // setting a cooldown.
        if (EnergyHelper.isOutOfEnergy(owner, instance, AzathothSkill.SOUL)) return false;
        consumeSoul(skill, instance, owner, target);
        instance.setCoolDown(Math.max(0, c.soulCooldownSeconds), AzathothSkill.SOUL);
        return false;
    }

    /**
     * Area mode has no per-target progress: ticks count up regardless of aim, and at the threshold
     * every qualifying entity in range is collected. If none qualify the counter has already been
     * reset and the hold continues, so a new full wait begins.
     */
    private static boolean holdAreaSoul(AzathothSkill skill, ManasSkillInstance instance, LivingEntity owner, ServerLevel level) {
        var c = AzathothConfig.settings();
        var tag = instance.getOrCreateTag();
        int elapsed = tag.getInt(SOUL_TICKS) + 1;
        tag.putInt(SOUL_TICKS, elapsed);
        if (elapsed < Math.max(1, c.soulHoldTicks)) return true;
        beginSoul(instance);

        double radius = Math.clamp(c.soulAreaRadius, 1.0, 128.0);
        var targets = new LinkedHashMap<java.util.UUID, LivingEntity>();
        // Inflating the box by radius then filtering by squared distance limits targets to a
        // sphere; checkForHead maps a multipart piece to its head entity, and the LinkedHashMap
        // keeps one entry per UUID in discovery order.
        for (var part : level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(radius))) {
            var target = ILivingPartEntity.checkForHead(part);
            if (target != owner && target.isAlive() && !target.isSpectator() && owner.distanceToSqr(target) <= radius * radius
                    && !target.isAlliedTo(owner) && !owner.isAlliedTo(target)
                    && !(target instanceof Player p && p.getAbilities().invulnerable)
                    && !(target instanceof CloneEntity clone && owner.getUUID().equals(clone.getOwnerUUID()))
                    && canConsumeSoul(target)) targets.putIfAbsent(target.getUUID(), target);
        }
        if (targets.isEmpty()) return true;
        // One energy check and one cooldown cover the whole batch.
        if (EnergyHelper.isOutOfEnergy(owner, instance, AzathothSkill.SOUL)) return false;
        // Each target is re-checked right before consumption in case earlier hits in the same
        // batch changed its state.
        for (var target : targets.values()) if (target.isAlive() && canConsumeSoul(target)) consumeSoul(skill, instance, owner, target);
        instance.setCoolDown(Math.max(0, c.soulCooldownSeconds), AzathothSkill.SOUL);
        return false;
    }

    /**
     * Weak targets qualify outright; stronger ones only at low health. With soulStrongTargetHealth
     * 40 and fraction 0.25, a 30-max-health mob always qualifies, while a 100-max-health mob
     * qualifies at 25 health or less.
     */
    private static boolean canConsumeSoul(LivingEntity target) {
        var c = AzathothConfig.settings();
        return target.getMaxHealth() <= c.soulStrongTargetHealth
                || target.getHealth() <= target.getMaxHealth() * Math.clamp(c.soulStrongTargetHealthFraction, 0.0, 1.0);
    }

    /**
     * Dodging is bypassed; barrier and resistance bypass use masteredPenetration when mastered,
     * otherwise 1. Damage is twenty times max health plus absorption, e.g. 20 max health and 4
     * absorption gives 404, and consumption is always requested.
     */
    private static void consumeSoul(AzathothSkill skill, ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        var c = AzathothConfig.settings();
        boolean mastered = instance.isMastered(owner);
        var source = skill.createSource(instance, owner, TensuraDamageTypes.SOUL_CONSUMED, AzathothSkill.SOUL);
        TensuraDamageSource ts = (TensuraDamageSource) source;
        ts.tensura$setDodgeBypass();
        ts.tensura$setBarrierBypassLevel(mastered ? (float) c.masteredPenetration : 1);
        ts.tensura$setResistanceBypassLevel(mastered ? (float) c.masteredPenetration : 1);
        // damage capped well below Float.MAX_VALUE so later scaling cannot overflow
        hitAndConsume(instance, owner, target, source, (float) Math.min(8.5070586659632215E37, target.getMaxHealth() * 20.0 + target.getAbsorptionAmount()), true);
    }

    /**
     * Shared filter for soul and void targets: excludes self, dead entities, spectators, allies
     * either way, invulnerable players and the owner's own clones.
     */
    private static boolean validTarget(LivingEntity owner, LivingEntity target) {
        return target != null && target != owner && target.isAlive() && !target.isSpectator()
                && !target.isAlliedTo(owner) && !owner.isAlliedTo(target)
                && !(target instanceof Player player && player.getAbilities().invulnerable)
                && !(target instanceof CloneEntity clone && owner.getUUID().equals(clone.getOwnerUUID()));
    }

    /**
     * Config seconds clamped to 1..3600 and converted to ticks; 10 seconds gives 200.
     */
    public static int maxChargeTicks() { return Math.clamp(AzathothConfig.settings().voidMaxChargeSeconds, 1, 3600) * 20; }

    /**
     * Does nothing while already charging, on cooldown or out of energy. clear wipes any stored
     * token and weapon data first, so starting a new charge forfeits an unspent one.
     */
    public static void beginCharge(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(CHARGING) || instance.onCoolDown(AzathothSkill.VOID)) return;
        if (EnergyHelper.isOutOfEnergy(owner, instance, AzathothSkill.VOID)) return;
        clear(instance, owner);
        tag.putBoolean(CHARGING, true);
        tag.putInt(HELD, 0);
        CHARGE_SELECTIONS.put(owner.getUUID(), new ChargeSelection(owner instanceof Player player ? player.getInventory().selected : -1, owner.getMainHandItem(), owner.getMainHandItem().copy()));
        instance.markDirty();
        sendVisual(instance, owner);
    }

    /**
     * heldTicks comes from the caller; the next value is capped at the maximum. Every fifth tick
     * the action bar shows elapsed and maximum seconds. With a 200-tick maximum, heldTicks 199
     * gives 200, which stores the charge and ends the hold.
     */
    public static boolean holdCharge(ManasSkillInstance instance, LivingEntity owner, int heldTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(CHARGING)) return false;
        if (!chargeSelectionMatches(owner)) { clear(instance, owner); return false; }
        int ticks = Math.min(maxChargeTicks(), heldTicks + 1);
        tag.putInt(HELD, ticks);
        if (ticks % 5 == 0 && owner instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("tensura.magic.cast_time.max", SkillUtils.ROUND_DOUBLE.format(ticks / 20.0), SkillUtils.ROUND_DOUBLE.format(maxChargeTicks() / 20.0)), true);
        }
        if (ticks >= maxChargeTicks()) { storeCharge(instance, owner); return false; }
        return true;
    }

    /**
     * Releasing early still stores at least 1 tick. If the owner is dead the charge is dropped
     * with no token, cooldown or mastery point.
     */
    public static void storeCharge(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(CHARGING)) return;
        if (!chargeSelectionMatches(owner)) { clear(instance, owner); return; }
        int ticks = Math.clamp(tag.getInt(HELD), 1, maxChargeTicks());
        tag.remove(CHARGING); tag.remove(HELD);
        CHARGE_SELECTIONS.remove(owner.getUUID());
        if (!owner.isAlive()) { instance.markDirty(); return; }
        // A fresh token per store means charge data left on other items from earlier charges no
        // longer matches.
        java.util.UUID token = java.util.UUID.randomUUID();
        tag.putUUID(TOKEN, token);
        if (isWeapon(owner.getMainHandItem())) {
            owner.getMainHandItem().set(GalroRoDataComponents.AZATHOTH_CHARGE.get(), new AzathothChargeData(owner.getUUID(), token, ticks));
            tag.remove(READY);
        } else tag.putInt(READY, ticks);
        // Example: 30-second maximum cooldown, 50 stored ticks, 200-tick full charge gives (1500 +
        // 199) / 200 = 8 seconds; the long product avoids int overflow before dividing.
        int maximumCooldown = Math.max(0, AzathothConfig.settings().voidCooldownSeconds);
        int fullChargeTicks = maxChargeTicks();
        // cooldown scales with charge, rounded up
        int cooldownSeconds = (int) ((((long) maximumCooldown * ticks) + fullChargeTicks - 1) / fullChargeTicks);
        instance.setCoolDown(cooldownSeconds, AzathothSkill.VOID);
        instance.addMasteryPoint(owner);
        instance.markDirty();
        sendVisual(instance, owner);
    }

    /**
     * Lowest priority lets other handlers run first; a handler that cancels the event does not
     * stop this one.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        var owner = event.getEntity(); cancelChargeIfItemChanged(owner);
        var instance = SkillAPI.getSkillsFrom(owner).getSkill(GalroRoSkills.AZATHOTH.get()).orElse(null);
        if (instance == null) return;
        // Hitting any barrier part resolves to its whole barrier, which is destroyed outright
        // while the skill is toggled on and config allows; the vanilla attack is cancelled.
        var barrier = event.getTarget() instanceof BarrierPart part ? part.getBarrier() : event.getTarget() instanceof BarrierEntity whole ? whole : null;
        if (barrier != null && !barrier.isRemoved() && instance.isToggled() && AzathothConfig.settings().breakBarriersOnAttack) {
            barrier.setHealth(0f); barrier.discard();
            owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.PLAYERS, 1f, 1f);
            owner.swing(InteractionHand.MAIN_HAND, true);
            owner.resetAttackStrengthTicker(); event.setCanceled(true);
            return;
        }
        // Target validity is checked before the charge is touched, so swinging at an ally keeps
        // it.
        if (!(event.getTarget() instanceof LivingEntity target) || !validTarget(owner, target)) return;
        var tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TOKEN)) return;
        AzathothChargeData weapon = owner.getMainHandItem().get(GalroRoDataComponents.AZATHOTH_CHARGE.get());
        boolean usingWeapon = weapon != null && owner.getUUID().equals(weapon.owner()) && tag.getUUID(TOKEN).equals(weapon.token());
        // Weapon data with the matching token takes priority; bare-handed uses READY; holding a
        // different weapon gives 0 and leaves the charge stored.
        int ticks = usingWeapon ? weapon.ticks() : !isWeapon(owner.getMainHandItem()) ? tag.getInt(READY) : 0;
        if (ticks <= 0) return;

        // The charge is spent before damage is applied.
        tag.remove(TOKEN); tag.remove(READY);
        if (usingWeapon) owner.getMainHandItem().remove(GalroRoDataComponents.AZATHOTH_CHARGE.get());
        instance.markDirty(); sendVisual(instance, owner);

        var c = AzathothConfig.settings();
        // Example: full-charge damage 100 and 100 of 200 ticks gives 50; a weapon hit with attack
        // damage 7 and fraction 0.5 adds 3.5, totalling 53.5.
        double damage = Math.max(0, c.voidFullChargeDamage) * Math.clamp((double) ticks / maxChargeTicks(), 0.0, 1.0);
        if (usingWeapon) damage += Math.max(0, owner.getAttributeValue(Attributes.ATTACK_DAMAGE)) * Math.max(0, c.voidWeaponDamageFraction);
        boolean mastered = instance.isMastered(owner);
        var source = GalroRoSkills.AZATHOTH.get().createSource(instance, owner, TensuraDamageTypes.DARKNESS_ELEMENTAL, AzathothSkill.VOID);
        TensuraDamageSource ts = (TensuraDamageSource) source;
        ts.tensura$setBarrierBypassLevel(mastered ? (float) c.masteredPenetration : 1);
        // Unmastered, barrier bypass is 1 but resistance bypass is 0.
        ts.tensura$setResistanceBypassLevel(mastered ? (float) c.masteredPenetration : 0);
        // The vanilla hit is cancelled and invulnerability frames reset so the void damage lands
        // even right after other damage; consumption only happens when mastered.
        event.setCanceled(true); target.invulnerableTime = 0;
        hitAndConsume(instance, owner, target, source, (float) Math.min(damage, 8.5070586659632215E37), mastered);
        owner.swing(InteractionHand.MAIN_HAND, true); owner.resetAttackStrengthTicker();
        if (owner.level() instanceof ServerLevel level) {
            var point = target.position().add(0, target.getBbHeight() / 2.0f, 0);
            level.sendParticles(BLACK, point.x, point.y, point.z, 24, 0.45, 0.55, 0.45, 0);
            level.sendParticles(WHITE, point.x, point.y, point.z, 16, 0.35, 0.45, 0.35, 0);
            level.playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.7f, 1.5f);
        }
    }

    /**
     * Only an in-progress charge is cancelled; a stored token and weapon data survive logout.
     */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SkillAPI.getSkillsFrom(event.getEntity()).getSkill(GalroRoSkills.AZATHOTH.get())
                .ifPresent(instance -> cancelUnfinishedCharge(instance, event.getEntity()));
        CHARGE_SELECTIONS.remove(event.getEntity().getUUID());
    }

    /**
     * Clears a CHARGING flag left over from a previous session, since its selection no longer
     * exists.
     */
    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        SkillAPI.getSkillsFrom(event.getEntity()).getSkill(GalroRoSkills.AZATHOTH.get())
                .ifPresent(instance -> cancelUnfinishedCharge(instance, event.getEntity()));
    }

    private static void cancelUnfinishedCharge(ManasSkillInstance instance, LivingEntity owner) {
        if (instance.getOrCreateTag().getBoolean(CHARGING)) clear(instance, owner);
    }

    /**
     * No selection means no match, so holdCharge and storeCharge clear a charge whose selection
     * was lost.
     */
    private static boolean chargeSelectionMatches(LivingEntity owner) {
        var selection = CHARGE_SELECTIONS.get(owner.getUUID());
        return selection != null && selection.matches(owner);
    }

    /**
     * Acts only while a selection exists, which is only during charging, and only when the held
     * item no longer matches it.
     */
    public static void cancelChargeIfItemChanged(Player owner) {
        if (owner.level().isClientSide() || !CHARGE_SELECTIONS.containsKey(owner.getUUID()) || chargeSelectionMatches(owner)) return;
        SkillAPI.getSkillsFrom(owner).getSkill(GalroRoSkills.AZATHOTH.get()).ifPresent(instance -> clear(instance, owner));
        CHARGE_SELECTIONS.remove(owner.getUUID());
    }

    /**
     * EP gain is read before the hit, because death changes the victim's values. While eligible,
     * the victim's own EP drop is suppressed so energy is not handed out twice.
     */
    private static void hitAndConsume(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, float damage, boolean consume) {
        var victim = TensuraStorages.getExistenceFrom(target);
        boolean eligible = consume && !(target instanceof CloneEntity) && !victim.isSkippingEPDrop() && !target.getPersistentData().getBoolean(CONSUMED);
        double ep = eligible ? Math.max(0, EnergyHelper.getEPGain(target, owner, true)) : 0;
        double magicules = Math.max(0, victim.getMagicule());
        boolean skipping = victim.isSkippingEPDrop();
        if (eligible) victim.setSkippingEPDrop(true);
        boolean hit;
        try {
            hit = target.hurt(source, damage);
            // Nothing more happens on a missed hit, an ineligible victim or a survivor.
            if (!hit || !eligible || target.isAlive()) return;
            target.getPersistentData().putBoolean(CONSUMED, true);
            var c = AzathothConfig.settings();
            // Example: EP 1000 and soulEpGainFraction 0.5 gives 500, split as 250 maximum
            // magicules and 250 maximum aura.
            double gain = ep * Math.clamp(c.soulEpGainFraction, 0.0, 1.0);
            if (Double.isFinite(gain)) {
                EnergyHelper.gainMagicule(owner, gain / 2, EnergyHelper.GainType.MAX);
                EnergyHelper.gainAura(owner, gain / 2, EnergyHelper.GainType.MAX);
            }
            // Adds a share of the victim's current magicules plus a fixed amount per point of max
            // health; non-finite results are skipped.
            double recovered = magicules * Math.max(0, c.soulMagiculeGainFraction) + target.getMaxHealth() * Math.max(0, c.soulBodyMagiculesPerHealth);
            if (Double.isFinite(recovered)) EnergyHelper.gainMagicule(owner, recovered, EnergyHelper.GainType.NORMAL);
            // The victim is drained fully; non-players are removed from the world, players are
            // left to the normal death flow.
            victim.setMagicule(0); victim.setAura(0); victim.setSpiritualHealth(0); victim.markDirty();
            instance.addMasteryPoint(owner); if (!(target instanceof Player)) target.discard();
        } finally {
            // a consumed victim keeps skipping its EP drop
            if (target.isAlive() || !target.getPersistentData().getBoolean(CONSUMED)) victim.setSkippingEPDrop(skipping);
        }
    }

    /**
     * Offsets sideways toward the main arm by 0.6 of body width, up 0.6 of body height, then 0.35
     * along the look direction; the sign flips the side for left-handed entities.
     */
    public static Vec3 handPosition(LivingEntity owner) {
        double yaw = Math.toRadians(owner.yBodyRot);
        double sign = owner.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        var side = new Vec3(-Math.cos(yaw) * owner.getBbWidth() * 0.6 * sign, owner.getBbHeight() * 0.6, -Math.sin(yaw) * owner.getBbWidth() * 0.6 * sign);
        return owner.position().add(side).add(owner.getLookAngle().scale(0.35));
    }

    /**
     * Counts as a weapon by tag, item class or sword/axe item abilities; failing those, any
     * positive main-hand attack-damage modifier qualifies. Empty stacks never count.
     */
    public static boolean isWeapon(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES) || stack.getItem() instanceof SwordItem || stack.getItem() instanceof AxeItem
                || stack.getItem() instanceof TridentItem || stack.getItem() instanceof MaceItem
                || stack.canPerformAction(ItemAbilities.SWORD_DIG) || stack.canPerformAction(ItemAbilities.SWORD_SWEEP) || stack.canPerformAction(ItemAbilities.AXE_DIG)) return true;
        // A one-element array lets the lambda record a match, since it cannot assign a local.
        boolean[] weapon = { false };
        stack.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> { if (attribute.equals(Attributes.ATTACK_DAMAGE) && modifier.amount() > 0) weapon[0] = true; });
        return weapon[0];
    }

    /**
     * Drops the selection and every charge key, sends the now-inactive visual, resets soul
     * progress, and strips this owner's charge data from every inventory slot whatever its token.
     */
    public static void clear(ManasSkillInstance instance, LivingEntity owner) {
        CHARGE_SELECTIONS.remove(owner.getUUID());
        var tag = instance.getOrCreateTag(); tag.remove(CHARGING); tag.remove(HELD); tag.remove(READY); tag.remove(TOKEN); sendVisual(instance, owner); beginSoul(instance);
        if (owner instanceof Player player) for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            AzathothChargeData data = stack.get(GalroRoDataComponents.AZATHOTH_CHARGE.get());
            if (data != null && owner.getUUID().equals(data.owner())) stack.remove(GalroRoDataComponents.AZATHOTH_CHARGE.get());
        }
        instance.markDirty();
    }
}
