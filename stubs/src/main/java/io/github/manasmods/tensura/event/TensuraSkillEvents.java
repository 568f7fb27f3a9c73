// Stand-in for Tensura (events): written from galroro's call sites.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraSkillEvents {
    private TensuraSkillEvents() {}

    /** Fired by whoever steals a skill; interrupt(false) or a null skill stops the theft, a new skill swaps it. */
    public static final Event<SkillPlunderEvent> SKILL_PLUNDER = EventFactory.createEventResult();

    @FunctionalInterface
    public interface SkillPlunderEvent {
        EventResult plunder(LivingEntity target, LivingEntity plunderer, boolean stealSkill, Changeable<ManasSkill> skill);
    }
}
