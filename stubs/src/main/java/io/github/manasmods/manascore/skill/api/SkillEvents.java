// Stand-in for ManasCore (skill API): written from galroro's call sites.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Skill events fired by SkillStorage. A listener answering interrupt(false) refuses: the skill is
 * not learned / not removed / not activated, or the cooldown does not tick this second.
 */
public final class SkillEvents {
    private SkillEvents() {}

    /** Before a skill is learned; the message (may be null) is shown to the owner afterwards. */
    public static final Event<UnlockSkill> UNLOCK_SKILL = EventFactory.createEventResult();
    /** Before a learned skill is forgotten. */
    public static final Event<RemoveSkill> REMOVE_SKILL = EventFactory.createEventResult();
    /** Before a key press starts a skill (SkillStorage.startHoldSkill). */
    public static final Event<ActivateSkill> ACTIVATE_SKILL = EventFactory.createEventResult();
    /** Once a second per mode on cooldown; updated starts at current - 1 and is what gets stored. */
    public static final Event<SkillUpdateCooldown> SKILL_UPDATE_COOLDOWN = EventFactory.createEventResult();

    @FunctionalInterface
    public interface UnlockSkill { EventResult unlockSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<Component> unlockMessage); }

    @FunctionalInterface
    public interface RemoveSkill { EventResult removeSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<Component> forgetMessage); }

    @FunctionalInterface
    public interface ActivateSkill { EventResult activateSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner, int keyNumber, int mode); }

    @FunctionalInterface
    public interface SkillUpdateCooldown { EventResult updateCooldown(ManasSkillInstance instance, LivingEntity owner, int mode, int currentCooldown, Changeable<Integer> updatedCooldown); }
}
