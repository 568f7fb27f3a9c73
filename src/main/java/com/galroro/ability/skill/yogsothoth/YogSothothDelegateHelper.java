/*
 * Runs another skill's callbacks for a parent skill instance through a child sub-instance that is
 * looked up or created under that parent. The key handlers (press, hold, release, scroll) copy the
 * parent's cooldown for parentMode into the child's childMode slot. They then call the target only
 * if canInteractSkill allows it, and afterwards copy the cooldown back. After a delegated call,
 * any mastery the child gained is added to the parent, and a dirty child marks the parent dirty
 * and is then reset. The event hooks skip the cooldown copying, and the learn, forget, toggle and
 * respawn handlers skip both the interaction check and mastery forwarding.
 */
package com.galroro.ability.skill.yogsothoth;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

final class YogSothothDelegateHelper {
    private YogSothothDelegateHelper() {
    }

    // Returns the sub-instance for the target skill, creating it with the parent's mastery if absent.
    static TensuraSkillInstance child(ManasSkillInstance parent, ManasSkill target) {
        // A missing entry, or one that is not a TensuraSkillInstance, falls through to creating a
        // new instance.
        ManasSkillInstance existing = parent.getSubInstances().get(target);
        if (existing instanceof TensuraSkillInstance tensura) {
            // A child found under the parent whose parent skill differs is rebound to the parent's
            // current skill before it is used.
            if (tensura.getParentSkill() != parent.getSkill()) {
                tensura.setParentSkill(parent.getSkill());
            }
            return tensura;
        }
        TensuraSkillInstance created = new TensuraSkillInstance(target);
        // Negative parent mastery is clamped: a parent at -5 gives a child at 0, while a parent at
        // 40 gives a child at 40.
        created.setMastery(Math.max(0, parent.getMastery()));
        parent.addSubInstance(created);
        return created;
    }

    // Copies an existing skill instance into the parent; Infinity Prison's stored contents are not carried over.
    static void importPrerequisite(ManasSkillInstance parent, ManasSkillInstance source) {
        TensuraSkillInstance copied = new TensuraSkillInstance(source.getSkill());
        // All state is copied through an NBT round trip, so the copy is a new instance and the
        // source instance itself is not added.
        copied.deserialize(source.toNBT());
        if (source.getSkillId().equals(YogSothothSkill.INFINITY_PRISON)) {
            CompoundTag tag = copied.getTag();
            if (tag != null) {
                tag.remove("SpatialStorage");
            }
        }
        copied.setRemoveTime(-1);
        parent.addSubInstance(copied);
    }

    static boolean onPressed(ManasSkillInstance parent, Skill target, LivingEntity owner, int keyNumber, int parentMode, int childMode) {
        // The child gets the parent's cooldown even when the interaction check then refuses; in
        // that case false is returned, and nothing is copied back or forwarded.
        TensuraSkillInstance child = prepare(parent, target, parentMode, childMode);
        if (!target.canInteractSkill(child, owner)) {
            return false;
        }
        // This is captured before delegation so that mastery forwarded by finish counts as a rise.
        // If the child gains 2, the parent rises by 2 and gets no extra point. If the child gains
        // nothing, the parent gets one point, but only while it is below its maximum.
        double parentMasteryBefore = parent.getMastery();
        double before = child.getMastery();
        target.onPressed(child, owner, keyNumber, childMode);
        finish(parent, owner, child, before, parentMode, childMode);
        // Grant the parent a mastery point if the delegated press didn't raise its mastery.
        if (parent.getMastery() <= parentMasteryBefore && parentMasteryBefore < parent.getSkill().getMaxMastery()) {
            parent.getSkill().addMasteryPoint(parent, owner);
        }
        return true;
    }

    static boolean onHeld(ManasSkillInstance parent, Skill target, LivingEntity owner, int heldTicks, int parentMode, int childMode) {
        TensuraSkillInstance child = prepare(parent, target, parentMode, childMode);
        if (!target.canInteractSkill(child, owner)) {
            return false;
        }
        double before = child.getMastery();
        // The target's answer on whether holding continues is returned unchanged, after cooldown
        // and mastery are synced; a refused interaction returns false.
        boolean keepHolding = target.onHeld(child, owner, heldTicks, childMode);
        finish(parent, owner, child, before, parentMode, childMode);
        return keepHolding;
    }

    static void onRelease(ManasSkillInstance parent, Skill target, LivingEntity owner, int heldTicks, int keyNumber, int parentMode, int childMode) {
        // Release and scroll follow the same prepare, check, call and finish order as a press, but
        // they return nothing and never grant the extra parent point.
        TensuraSkillInstance child = prepare(parent, target, parentMode, childMode);
        if (!target.canInteractSkill(child, owner)) {
            return;
        }
        double before = child.getMastery();
        target.onRelease(child, owner, heldTicks, keyNumber, childMode);
        finish(parent, owner, child, before, parentMode, childMode);
    }

    static void onScroll(ManasSkillInstance parent, Skill target, LivingEntity owner, double delta, int parentMode, int childMode) {
        TensuraSkillInstance child = prepare(parent, target, parentMode, childMode);
        if (!target.canInteractSkill(child, owner)) {
            return;
        }
        double before = child.getMastery();
        target.onScroll(child, owner, delta, childMode);
        finish(parent, owner, child, before, parentMode, childMode);
    }

    static boolean onBeingDamaged(ManasSkillInstance parent, Skill target, LivingEntity owner, DamageSource source, float amount) {
        // The damage and other event hooks use child rather than prepare, so no cooldown is copied
        // either way. When the child cannot interact, the target is not called and true is
        // returned.
        TensuraSkillInstance child = child(parent, target);
        if (!target.canInteractSkill(child, owner)) return true;
        double before = child.getMastery();
        boolean result = target.onBeingDamaged(child, owner, source, amount);
        finishState(parent, owner, child, before);
        return result;
    }

    static boolean onTakenDamage(ManasSkillInstance parent, Skill target, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        TensuraSkillInstance child = child(parent, target);
        if (!target.canInteractSkill(child, owner)) return true;
        double before = child.getMastery();
        boolean result = target.onTakenDamage(child, owner, source, amount);
        finishState(parent, owner, child, before);
        return result;
    }

    static boolean onTouchEntity(ManasSkillInstance parent, Skill target, LivingEntity owner, LivingEntity targetEntity, DamageSource source, Changeable<Float> amount) {
        TensuraSkillInstance child = child(parent, target);
        if (!target.canInteractSkill(child, owner)) return true;
        double before = child.getMastery();
        boolean result = target.onTouchEntity(child, owner, targetEntity, source, amount);
        finishState(parent, owner, child, before);
        return result;
    }

    static boolean canIgnoreCoolDown(ManasSkillInstance parent, Skill target, LivingEntity owner, int childMode) {
        TensuraSkillInstance child = child(parent, target);
        // Because of short-circuiting, the target's canIgnoreCoolDown is only asked when the child
        // can interact.
        return target.canInteractSkill(child, owner) && target.canIgnoreCoolDown(child, owner, childMode);
    }

    static boolean shouldTriggerRelease(ManasSkillInstance parent, Skill target, LivingEntity owner, int keyNumber, int childMode) {
        TensuraSkillInstance child = child(parent, target);
        // Unlike the other queries here, this one is not gated by canInteractSkill.
        return target.shouldTriggerReleaseOnHeldInterrupt(child, owner, keyNumber, childMode);
    }

    static boolean canTick(ManasSkillInstance parent, Skill target, LivingEntity owner) {
        TensuraSkillInstance child = child(parent, target);
        return target.canInteractSkill(child, owner) && target.canTick(child, owner);
    }

    static void onTick(ManasSkillInstance parent, Skill target, LivingEntity owner) {
        TensuraSkillInstance child = child(parent, target);
        // Both conditions are checked here, so the target never ticks when either fails, whether
        // or not the caller asked canTick first.
        if (!target.canInteractSkill(child, owner) || !target.canTick(child, owner)) return;
        double before = child.getMastery();
        target.onTick(child, owner);
        finishState(parent, owner, child, before);
    }

    static void onLearnSkill(ManasSkillInstance parent, Skill target, LivingEntity owner) {
        // Learn, forget and respawn run without the interaction check and forward only the dirty
        // flag, not mastery gains.
        TensuraSkillInstance child = child(parent, target);
        target.onLearnSkill(child, owner);
        propagateDirty(parent, child);
    }

    static void onForgetSkill(ManasSkillInstance parent, Skill target, LivingEntity owner) {
        TensuraSkillInstance child = child(parent, target);
        target.onForgetSkill(child, owner);
        propagateDirty(parent, child);
    }

    static void onToggleOn(ManasSkillInstance parent, Skill target, LivingEntity owner) {
        TensuraSkillInstance child = child(parent, target);
        // The flag is set before the target's callback, so the callback sees the new toggle state.
        child.setToggled(true);
        target.onToggleOn(child, owner);
        propagateDirty(parent, child);
    }

    static void onToggleOff(ManasSkillInstance parent, Skill target, LivingEntity owner) {
        TensuraSkillInstance child = child(parent, target);
        child.setToggled(false);
        target.onToggleOff(child, owner);
        propagateDirty(parent, child);
    }

    static boolean onEffectAdded(ManasSkillInstance parent, Skill target, LivingEntity owner, Entity source, Changeable<MobEffectInstance> effect) {
        TensuraSkillInstance child = child(parent, target);
        if (!target.canInteractSkill(child, owner)) return true;
        double before = child.getMastery();
        boolean result = target.onEffectAdded(child, owner, source, effect);
        finishState(parent, owner, child, before);
        return result;
    }

    static boolean onBeingTargeted(ManasSkillInstance parent, Skill target, Changeable<LivingEntity> changedTarget, LivingEntity owner) {
        TensuraSkillInstance child = child(parent, target);
        if (!target.canInteractSkill(child, owner)) return true;
        double before = child.getMastery();
        boolean result = target.onBeingTargeted(child, changedTarget, owner);
        finishState(parent, owner, child, before);
        return result;
    }

    static boolean onDamageEntity(ManasSkillInstance parent, Skill target, LivingEntity owner, LivingEntity targetEntity, DamageSource source, Changeable<Float> amount) {
        TensuraSkillInstance child = child(parent, target);
        if (!target.canInteractSkill(child, owner)) return true;
        double before = child.getMastery();
        boolean result = target.onDamageEntity(child, owner, targetEntity, source, amount);
        finishState(parent, owner, child, before);
        return result;
    }

    static void onProjectileHit(ManasSkillInstance parent, Skill target, LivingEntity owner, EntityHitResult hitResult, Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
        // This hook returns nothing, so results reach the caller only through the deflection and
        // result holders.
        TensuraSkillInstance child = child(parent, target);
        if (!target.canInteractSkill(child, owner)) return;
        double before = child.getMastery();
        target.onProjectileHit(child, owner, hitResult, projectile, deflection, result);
        finishState(parent, owner, child, before);
    }

    static boolean onDeath(ManasSkillInstance parent, Skill target, LivingEntity owner, DamageSource source) {
        TensuraSkillInstance child = child(parent, target);
        if (!target.canInteractSkill(child, owner)) return true;
        double before = child.getMastery();
        boolean result = target.onDeath(child, owner, source);
        finishState(parent, owner, child, before);
        return result;
    }

    static void onRespawn(ManasSkillInstance parent, Skill target, ServerPlayer owner, boolean conqueredEnd) {
        TensuraSkillInstance child = child(parent, target);
        target.onRespawn(child, owner, conqueredEnd);
        propagateDirty(parent, child);
    }

    // Mirrors the parent's cooldown into the child before delegating.
    private static TensuraSkillInstance prepare(ManasSkillInstance parent, Skill target, int parentMode, int childMode) {
        TensuraSkillInstance child = child(parent, target);
        // The parent's cooldown for parentMode is stored in the child's childMode slot, so the two
        // skills can number their modes differently.
        child.setCoolDown(parent.getCoolDown(parentMode), childMode);
        return child;
    }

    // Copies the child's cooldown back to the parent and forwards mastery gains.
    private static void finish(ManasSkillInstance parent, LivingEntity owner, TensuraSkillInstance child, double masteryBefore, int parentMode, int childMode) {
        // The child's cooldown, which the delegated call may have changed, is written back to the
        // parent's parentMode slot before mastery is forwarded.
        parent.setCoolDown(child.getCoolDown(childMode), parentMode);
        finishState(parent, owner, child, masteryBefore);
    }

    private static void finishState(ManasSkillInstance parent, LivingEntity owner, TensuraSkillInstance child, double masteryBefore) {
        // Only the difference is forwarded: a mastery of 10 before and 12.5 after adds 2.5 to the
        // parent, while a loss or no change adds nothing.
        double gained = child.getMastery() - masteryBefore;
        if (gained > 0) {
            parent.getSkill().addMasteryPoint(parent, owner, gained);
        }
        // This runs whether or not mastery changed.
        propagateDirty(parent, child);
    }

    private static void propagateDirty(ManasSkillInstance parent, TensuraSkillInstance child) {
        // The dirty flag moves from child to parent, and resetting the child keeps the same change
        // from marking the parent again on the next call.
        if (child.isDirty()) {
            parent.markDirty();
            child.resetDirty();
        }
    }
}
