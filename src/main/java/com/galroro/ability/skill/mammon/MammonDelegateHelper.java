/*
 * Lets a parent skill instance run a Greed skill as a delegate, keeping the delegate's whole state
 * in a compound sub-tag of the parent's tag. Each entry point reads that sub-tag into a new
 * TensuraSkillInstance and lets Greed or a local handler act on it. It then forwards any mastery
 * gained to the parent's skill and writes the instance back, so every call must sit between a read
 * and a write. Hold modes 0 and 2 are handled here rather than by Greed: mode 0 charges toward
 * taking temporary ownership of the looked-at entity, and mode 2 charges toward one hit for ten
 * times the target's max health. Charge progress lives in the "heldSeconds", "target" and
 * "targetDesire" keys of the delegate tag.
 */
package com.galroro.ability.skill.mammon;

import com.galroro.config.MammonConfig;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.config.ability.AbilityConfig;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

final class MammonDelegateHelper {
    /**
     * Key in the parent's tag that holds the serialized delegate instance; data already saved
     * under another key would not be read back.
     */
    private static final String GREED_TAG = "mammon_greed";
    /**
     * Hold modes that onHeld intercepts; any other mode goes straight to Greed's own onHeld.
     */
    private static final int HEART_CONTROL_MODE = 0;
    private static final int DEATH_WISH_MODE = 2;

    private MammonDelegateHelper() {
    }

    /**
     * Mastery is captured before Greed runs so the gain can be measured. The result counts as
     * active only when Greed left a positive cooldown for this mode.
     */
    static DelegateResult onPressed(ManasSkillInstance parent, Skill greed, LivingEntity user, int keyNumber, int mode) {
        TensuraSkillInstance instance = read(parent, greed);
        double mastery = instance.getMastery();
        greed.onPressed(instance, user, keyNumber, mode);
        int cooldown = instance.getCoolDown(mode);
        propagateMastery(parent, user, instance, mastery);
        write(parent, instance);
        return new DelegateResult(cooldown > 0, cooldown);
    }

    /**
     * The boolean returned by the chosen handler says whether the key should keep being treated as
     * held.
     */
    static DelegateResult onHeld(ManasSkillInstance parent, Skill greed, LivingEntity user, int heldTicks, int mode) {
        TensuraSkillInstance instance = read(parent, greed);
        double mastery = instance.getMastery();
        boolean continueHolding;
        if (mode == HEART_CONTROL_MODE) {
            continueHolding = onHeartControlHeld(instance, user, heldTicks);
        } else if (mode == DEATH_WISH_MODE) {
            continueHolding = onDeathWishHeld(instance, greed, user, heldTicks, mode);
        } else {
            continueHolding = greed.onHeld(instance, user, heldTicks, mode);
        }
        int cooldown = instance.getCoolDown(mode);

        propagateMastery(parent, user, instance, mastery);
        write(parent, instance);
        return new DelegateResult(continueHolding, cooldown);
    }

    /**
     * After Greed's own release logic, the charge keys are cleared so the next hold starts from
     * zero seconds, with no remembered target and no desire bonus.
     */
    static void onRelease(ManasSkillInstance parent, Skill greed, LivingEntity user, int heldTicks, int keyCode, int mode) {
        TensuraSkillInstance instance = read(parent, greed);
        greed.onRelease(instance, user, heldTicks, keyCode, mode);

        CompoundTag tag = instance.getOrCreateTag();
        tag.remove("target");
        tag.putInt("heldSeconds", 0);
        tag.putInt("targetDesire", 0);
        write(parent, instance);
    }

    /**
     * Returns false to end the hold, either because the user is sneaking or because the target
     * can't be mind-controlled. Every other path returns true.
     */
    private static boolean onHeartControlHeld(TensuraSkillInstance instance, LivingEntity user, int chargeTicks) {
        if (user.isShiftKeyDown()) {
            return false;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // This value is read before this tick's increment, so the display and the completion check
        // lag by one second. At tick 20 the tag goes from 0 to 1, but 0 is still the value
        // compared.
        int chargeSeconds = tag.getInt("heldSeconds");
        UniqueSkillConfig.Greed config = ConfigRegistry.getConfig(UniqueSkillConfig.class).Greed;

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, user, config.maxDistance, 0.5, true, true, false);
        // If nothing is targeted, or the view moves to an entity other than the stored one, the
        // charge drains by one second every 20 ticks, floored at 0. The stored target is forgotten
        // only when the charge reaches zero, so after 3 charged seconds the user must look away
        // for 60 ticks before a new target can be locked.
        if (target == null || (tag.contains("target") && !Objects.equals(tag.getUUID("target"), target.getUUID()))) {
            if (chargeTicks % 20 == 0) {
                tag.putInt("heldSeconds", Math.max(0, chargeSeconds - 1));
                if (tag.getInt("heldSeconds") <= 0) {
                    tag.remove("target");
                }
                if (user instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.skill.time_held", chargeSeconds)
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
                }
            }
            return true;
        }

        tag.putUUID("target", target.getUUID());
        // A failed mind-control check ends the hold with a chat message and a fail sound. The
        // target UUID has already been stored by this point.
        if (!CharmSkill.canMindControl(target, user.level())) {
            user.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                    SoundSource.PLAYERS, 0.5F, 1.0F);
            return false;
        }

        // The hold tick is clamped to at least 1 so the modulo can't divide by zero. Tick 0 never
        // awards a point.
        int masteryTick = Math.max(1, ConfigRegistry.getConfig(AbilityConfig.class).Mastery.masteryHoldTick);
        if (chargeTicks > 0 && chargeTicks % masteryTick == 0) {
            instance.addMasteryPoint(user);
        }

        // Recomputed every tick because distance to the target can change while holding.
        int requiredTime = getHeartControlTime(user, target, tag, config);
        if (chargeTicks % 20 == 0) {
            tag.putInt("heldSeconds", chargeSeconds + 1);
        }

        if (user instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensura.skill.time_held.max", chargeSeconds, requiredTime)
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
            player.playNotifySound(TensuraSoundEvents.CAST_DARK.get(), SoundSource.PLAYERS, 0.2F, 1.0F);
        }

        // Ownership passes only if the user isn't already the permanent owner and no force-tame
        // listener returned false. The charge is reset either way, and the hold keeps going.
        if (chargeSeconds >= requiredTime) {
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            EventResult eventResult = TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, user, false);
            if (!Objects.equals(existence.getPermanentOwner(), user.getUUID()) && !eventResult.isFalse()) {
                existence.setTemporaryOwner(user.getUUID());
                existence.markDirty();
                if (target instanceof Mob mob) {
                    SubordinateHelper.removeTarget(mob);
                }
                if (target instanceof ISubordinate subordinate && user instanceof Player player) {
                    subordinate.tame(player);
                }
                user.swing(InteractionHand.MAIN_HAND, true);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.RAID_OMEN);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.RAID_OMEN, 2.0);
                user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.DEBUFF_ACTIVATE.get(),
                        SoundSource.PLAYERS, 0.5F, 1.0F);
            }
            resetHeartControlCharge(tag);
        }
        return true;
    }

    /**
     * Uses the user's entity interaction range instead of Greed's configured max distance. Target
     * locking and draining work the same way as in heart control.
     */
    private static boolean onDeathWishHeld(TensuraSkillInstance instance, Skill greed, LivingEntity user, int chargeTicks, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        int chargeSeconds = tag.getInt("heldSeconds");
        UniqueSkillConfig.Greed config = ConfigRegistry.getConfig(UniqueSkillConfig.class).Greed;
        int requiredTime = Math.max(1, MammonConfig.settings().deathWishBaseChargeSeconds);

        double interactionRange = user.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, user, interactionRange, 0.5, true, true, false);
        if (target == null || (tag.contains("target") && !Objects.equals(tag.getUUID("target"), target.getUUID()))) {
            if (chargeTicks % 20 == 0) {
                tag.putInt("heldSeconds", Math.max(0, chargeSeconds - 1));
                if (tag.getInt("heldSeconds") <= 0) {
                    tag.remove("target");
                }
                if (user instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.skill.time_held", chargeSeconds)
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
                }
            }
            return true;
        }

        tag.putUUID("target", target.getUUID());
        // An invulnerable player target ends the hold at once.
        if (target instanceof Player player && player.getAbilities().invulnerable) {
            return false;
        }

        if (chargeTicks % 20 == 0) {
            tag.putInt("heldSeconds", chargeSeconds + 1);
        }

        // The charge is cleared before the energy check, so running out of energy still loses the
        // whole charge.
        if (chargeSeconds >= requiredTime) {
            tag.putInt("heldSeconds", 0);
            tag.remove("target");
            if (EnergyHelper.isOutOfEnergy(user, instance, mode)) {
                return false;
            }
            instance.addMasteryPoint(user);
            DamageSource source = ((TensuraDamageSource) greed.createSource(instance, user, TensuraDamageTypes.DEATH_WISH, mode))
                    .tensura$setDodgeBypass();
            // If the hurt call is rejected, true is returned and charging restarts from zero
            // against any target.
            if (target.hurt(source, target.getMaxHealth() * 10.0F)) {
                // Aura radius grows with the target's size, so a target at scale 1.0 gets radius
                // 4.0.
                double radius = target.getAttributeValue(Attributes.SCALE) * 4.0;
                TensuraParticleHelper.addServerAuraParticles(
                        target,
                        TensuraParticleUtils.getBlackAura(0.5F, (float) radius, -0.3F),
                        10,
                        0.01
                );
                return false;
            }
            return true;
        }

        // While charging, a 10-tick movement interference is reapplied every tick. The amplifier
        // is zero-based, so a configured level of 1 gives amplifier 0.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                10, config.deathInterference - 1, false, false, false), user);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.WHITE_ASH, 1.0);
        if (user instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensura.skill.time_held.max", chargeSeconds, requiredTime)
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
        }
        return true;
    }

    /**
     * The base seconds come from the Mammon settings, but Greed's close, far and desire
     * adjustments are expressed against Greed's own player or entity base. They are therefore
     * rescaled proportionally. For example, with base 10, entityControl 20 and closeControl 5, the
     * close bonus is round(5*10/20) = round(2.5) = 3, giving 7 seconds.
     */
    private static int getHeartControlTime(LivingEntity user, LivingEntity target, CompoundTag tag, UniqueSkillConfig.Greed config) {
        int requiredTime = Math.max(1, MammonConfig.settings().heartControlBaseChargeSeconds);
        int originalBase = Math.max(1, target instanceof Player ? config.playerControl : config.entityControl);

        int heldTime = requiredTime;
        double distance = target.distanceTo(user);
        if (distance < config.closeDistance) {
            heldTime -= scaleControlTime(config.closeControl, requiredTime, originalBase);
        } else if (distance > config.farDistance) {
            heldTime += scaleControlTime(config.farControl, requiredTime, originalBase);
        }

        // A negative stored desire counts as zero. The total is floored at 1 so completion always
        // takes at least one second.
        heldTime -= scaleControlTime(Math.max(0, tag.getInt("targetDesire")), requiredTime, originalBase);
        return Math.max(1, heldTime);
    }

    /**
     * Zero or negative adjustments contribute nothing. A positive one never rounds down to 0,
     * because of the floor of 1: for example, 1*5/20 = 0.25 still gives 1.
     */
    private static int scaleControlTime(int originalTime, int requiredTime, int originalBase) {
        if (originalTime <= 0) {
            return 0;
        }
        return Math.max(1, (int) Math.round((double) originalTime * requiredTime / originalBase));
    }

    /**
     * Clears the same three keys that onRelease clears after Greed's release.
     */
    private static void resetHeartControlCharge(CompoundTag tag) {
        tag.remove("target");
        tag.putInt("heldSeconds", 0);
        tag.putInt("targetDesire", 0);
    }

    /**
     * Mastery gained from this hit is credited to the parent's skill through the attacker.
     */
    static boolean onDamageEntity(ManasSkillInstance parent, Skill greed, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        TensuraSkillInstance instance = read(parent, greed);
        double mastery = instance.getMastery();
        boolean result = greed.onDamageEntity(instance, attacker, target, source, amount);
        propagateMastery(parent, attacker, instance, mastery);
        write(parent, instance);
        return result;
    }

    // The delegated skill's state lives in a sub-tag of the parent instance.
    private static TensuraSkillInstance read(ManasSkillInstance parent, ManasSkill skill) {
        // A missing or non-compound sub-tag yields a fresh instance. The delegate's mastery is
        // raised to the parent's when lower but never lowered, so it always runs at least at the
        // parent's mastery.
        CompoundTag parentTag = parent.getOrCreateTag();
        CompoundTag delegateTag = parentTag.contains(GREED_TAG, Tag.TAG_COMPOUND) ? parentTag.getCompound(GREED_TAG) : new CompoundTag();
        TensuraSkillInstance instance = new TensuraSkillInstance(skill);
        if (!delegateTag.isEmpty()) {
            instance.deserialize(delegateTag);
        }
        if (instance.getMastery() < parent.getMastery()) {
            instance.setMastery(parent.getMastery());
        }
        return instance;
    }

    private static void write(ManasSkillInstance parent, TensuraSkillInstance instance) {
        // The whole sub-tag is replaced with the current instance, and the parent is marked dirty
        // so the change is stored.
        parent.getOrCreateTag().put(GREED_TAG, instance.toNBT());
        parent.markDirty();
    }

    private static void propagateMastery(ManasSkillInstance parent, LivingEntity user, TensuraSkillInstance instance, double previousMastery) {
        // Only a positive difference is forwarded. Because the snapshot is taken after read has
        // already lifted mastery to the parent's level, that lift is never counted as a gain.
        double gained = instance.getMastery() - previousMastery;
        if (gained > 0.0) {
            parent.getSkill().addMasteryPoint(parent, user, gained);
        }
    }

    /**
     * For presses, active means a cooldown was started. For holds, it means the hold should
     * continue. The cooldown is the delegate's cooldown for the same mode.
     */
    record DelegateResult(boolean active, int cooldown) {
    }
}
