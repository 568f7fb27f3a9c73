// Stand-in for ManasCore (skill impl): written from galroro's call sites.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

/**
 * The learned skills of one living entity, with the key handling the host's key handler does:
 * {@link #startHoldSkill} (key down: checks, ACTIVATE_SKILL, onPressed, then held every tick),
 * {@link #handleSkillRelease} (key up: onRelease), {@link #handleSkillToggle}, {@link #handleSkillScroll}.
 * {@link #tick()} runs once per server tick of the owner (SkillHostHooks).
 */
public class SkillStorage implements Skills {
    private final LivingEntity owner;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();
    private final List<TickingSkill> heldSkills = new ArrayList<>();
    private boolean dirty;
    private int ticks;
    private int syncCount;

    public SkillStorage(LivingEntity owner) { this.owner = owner; }

    public LivingEntity getOwner() { return owner; }

    // ---- learned skills ----
    @Override
    public Collection<ManasSkillInstance> getLearnedSkills() { return Collections.unmodifiableCollection(skills.values()); }

    @Override
    public Optional<ManasSkillInstance> getSkill(@Nullable ResourceLocation skillId) {
        return skillId == null ? Optional.empty() : Optional.ofNullable(skills.get(skillId));
    }

    @Override
    public Optional<ManasSkillInstance> getSkill(@Nullable ManasSkill skill) {
        return skill == null ? Optional.empty() : getSkill(skill.getRegistryName());
    }

    @Override
    public boolean learnSkill(ManasSkill skill) { return learnSkill(skill.createDefaultInstance()); }

    @Override
    public boolean learnSkill(ManasSkillInstance instance) { return learnSkill(instance, null); }

    /** Fires UNLOCK_SKILL; false if the skill is already learned or a listener refused. */
    @Override
    public boolean learnSkill(ManasSkillInstance instance, @Nullable Component message) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        Changeable<Component> unlockMessage = Changeable.of(message);
        if (SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(instance, owner, unlockMessage).isFalse()) return false;
        skills.put(id, instance);
        instance.markDirty();
        markDirty();
        instance.getSkill().onLearnSkill(instance, owner);
        if (unlockMessage.get() != null) owner.sendSystemMessage(unlockMessage.get());
        return true;
    }

    @Override
    public boolean forgetSkill(ResourceLocation skillId) { return forgetSkill(skillId, null); }

    @Override
    public boolean forgetSkill(ManasSkill skill) { return forgetSkill(skill, null); }

    @Override
    public boolean forgetSkill(ManasSkill skill, @Nullable Component message) {
        ResourceLocation id = skill.getRegistryName();
        return id != null && forgetSkill(id, message);
    }

    /** Fires REMOVE_SKILL; ends the skill's holds, removes it and calls onForgetSkill. */
    @Override
    public boolean forgetSkill(ResourceLocation skillId, @Nullable Component message) {
        ManasSkillInstance instance = skills.get(skillId);
        if (instance == null) return false;
        Changeable<Component> forgetMessage = Changeable.of(message);
        if (SkillEvents.REMOVE_SKILL.invoker().removeSkill(instance, owner, forgetMessage).isFalse()) return false;
        for (TickingSkill held : List.copyOf(heldSkills)) {
            if (held.getInstance() != instance) continue;
            heldSkills.remove(held);
            instance.removeAttributeModifiers(owner, held.getMode());
        }
        skills.remove(skillId);
        markDirty();
        instance.getSkill().onForgetSkill(instance, owner);
        if (forgetMessage.get() != null) owner.sendSystemMessage(forgetMessage.get());
        return true;
    }

    /** Puts the instance in (replacing the one of the same skill) without events. */
    @Override
    public void updateSkill(ManasSkillInstance instance, boolean sync) {
        ResourceLocation id = instance.getSkillId();
        if (id == null) return;
        skills.put(id, instance);
        instance.markDirty();
        markDirty();
        if (sync) sync();
    }

    // ---- dirty flag and sync ----
    @Override
    public void markDirty() { dirty = true; }

    public boolean isDirty() { return dirty; }

    @Override
    public void checkAndMarkDirty(ManasSkillInstance instance) { if (instance.isDirty()) markDirty(); }

    /** What a sync to the client does here: clears the dirty flags; counted for tests. */
    public void sync() {
        dirty = false;
        skills.values().forEach(ManasSkillInstance::resetDirty);
        syncCount++;
    }

    public int getSyncCount() { return syncCount; }

    // ---- key handling ----
    @Override
    public List<TickingSkill> getHeldSkills() { return heldSkills; }

    /** Key press by skill id (the host's key handler): see {@link #startHoldSkill}. */
    public boolean handleSkillPress(ResourceLocation skillId, int keyNumber, int mode) {
        ManasSkillInstance instance = skills.get(skillId);
        return instance != null && startHoldSkill(instance, keyNumber, mode);
    }

    public boolean handleSkillPress(ManasSkillInstance instance, int keyNumber, int mode) { return startHoldSkill(instance, keyNumber, mode); }

    /** Whether a press of this mode may start: usable, mode exists, off cooldown or allowed to ignore it. */
    public boolean canActivate(ManasSkillInstance instance, int mode) {
        return instance.canInteractSkill(owner) && mode >= 0 && mode < instance.getModes()
                && (!instance.onCoolDown(mode) || instance.canIgnoreCoolDown(owner, mode));
    }

    /**
     * Key down: checks {@link #canActivate}, fires ACTIVATE_SKILL, calls onPressed, applies the held
     * attribute modifiers and starts holding (onHeld every tick until release or interrupt).
     * Magicule costs are drawn by the skills themselves (EnergyHelper.isOutOfEnergy).
     */
    public boolean startHoldSkill(ManasSkillInstance instance, int keyNumber, int mode) {
        if (!canActivate(instance, mode)) return false;
        Changeable<ManasSkillInstance> activated = Changeable.of(instance);
        if (SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(activated, owner, keyNumber, mode).isFalse() || activated.isEmpty()) return false;
        ManasSkillInstance active = activated.get();
        ManasSkill skill = active.getSkill();
        heldSkills.removeIf(held -> held.matches(skill, mode, keyNumber));
        skill.onPressed(active, owner, keyNumber, mode);
        active.markDirty();
        markDirty();
        if (skills.get(active.getSkillId()) != active) return true;
        active.addAttributeModifiers(owner, mode);
        heldSkills.add(new TickingSkill(active, keyNumber, mode));
        return true;
    }

    /**
     * Key up (interrupted = false) or end of a hold (interrupted = true): ends the hold, calls
     * onRelease (on an interrupt only if shouldTriggerReleaseOnHeldInterrupt) while the held attribute
     * modifiers are still on, then removes them. False if the skill was not held with this key and mode.
     */
    public boolean handleSkillRelease(ManasSkillInstance instance, int keyNumber, int mode, boolean interrupted) {
        TickingSkill held = heldSkills.stream().filter(h -> h.matches(instance.getSkill(), mode, keyNumber)).findFirst().orElse(null);
        if (held == null) return false;
        heldSkills.remove(held);
        ManasSkillInstance heldInstance = held.getInstance();
        ManasSkill skill = heldInstance.getSkill();
        if (!interrupted || skill.shouldTriggerReleaseOnHeldInterrupt(heldInstance, owner, keyNumber, mode))
            skill.onRelease(heldInstance, owner, held.getDuration(), keyNumber, mode);
        heldInstance.removeAttributeModifiers(owner, mode);
        heldInstance.markDirty();
        markDirty();
        return true;
    }

    /** Toggle key: turns off a toggled skill, or turns it on if usable and canBeToggled. */
    public boolean handleSkillToggle(ManasSkillInstance instance) {
        if (instance.isToggled()) {
            instance.setToggled(false);
            instance.onToggleOff(owner);
        } else {
            if (!instance.canInteractSkill(owner) || !instance.getSkill().canBeToggled(instance, owner)) return false;
            instance.setToggled(true);
            instance.onToggleOn(owner);
        }
        instance.markDirty();
        markDirty();
        return true;
    }

    /** Mouse scroll while the skill's key is down. */
    public boolean handleSkillScroll(ManasSkillInstance instance, double delta, int mode) {
        if (!instance.canInteractSkill(owner) || !instance.getSkill().canScroll(instance, owner, mode)) return false;
        instance.getSkill().onScroll(instance, owner, delta, mode);
        instance.markDirty();
        markDirty();
        return true;
    }

    // ---- ticking ----
    /**
     * One server tick: temporary skills count down (removed at 0), onTick when usable and canTick,
     * cooldowns go down by one every 20 ticks (SKILL_UPDATE_COOLDOWN), held skills get onHeld.
     */
    public void tick() {
        boolean newSecond = ++ticks % 20 == 0;
        for (ManasSkillInstance instance : List.copyOf(skills.values())) {
            ResourceLocation id = instance.getSkillId();
            if (skills.get(id) != instance) continue;
            if (instance.isTemporarySkill()) {
                instance.setRemoveTime(Math.max(0, instance.getRemoveTime() - 1));
                if (instance.getRemoveTime() == 0 && forgetSkill(id)) continue;
            }
            ManasSkill skill = instance.getSkill();
            if (instance.canInteractSkill(owner) && skill.canTick(instance, owner)) skill.onTick(instance, owner);
            if (newSecond) tickCooldowns(instance);
        }
        for (TickingSkill held : List.copyOf(heldSkills)) {
            if (!heldSkills.contains(held)) continue;
            ManasSkillInstance instance = held.getInstance();
            if (skills.get(instance.getSkillId()) != instance) {
                heldSkills.remove(held);
                instance.removeAttributeModifiers(owner, held.getMode());
            } else if (!held.tick(owner)) {
                handleSkillRelease(instance, held.getKeyNumber(), held.getMode(), true);
            }
        }
    }

    private void tickCooldowns(ManasSkillInstance instance) {
        List<Integer> cooldowns = instance.getCooldownList();
        for (int mode = 0; mode < cooldowns.size(); mode++) {
            int current = cooldowns.get(mode);
            if (current <= 0) continue;
            Changeable<Integer> updated = Changeable.of(current - 1);
            if (SkillEvents.SKILL_UPDATE_COOLDOWN.invoker().updateCooldown(instance, owner, mode, current, updated).isFalse()) continue;
            instance.setCoolDown(updated.get() == null ? 0 : updated.get(), mode);
            instance.markDirty();
            markDirty();
        }
    }

    /** Ends every hold without release effects (death, clone). */
    public void clearHeldSkills() {
        for (TickingSkill held : List.copyOf(heldSkills)) held.getInstance().removeAttributeModifiers(owner, held.getMode());
        heldSkills.clear();
    }
}
