// Stand-in for Tensura (events): written from galroro's call sites.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Events around forced actions on entities; interrupt(false) refuses the action. */
public final class TensuraEntityEvents {
    private TensuraEntityEvents() {}

    /** Fired by EnergyHelper.drainEnergy before energy is drained; listeners may change any value. */
    public static final Event<EnergyDrain> ENERGY_DRAIN_EVENT = EventFactory.createEventResult();
    /** Fired before an ability moves (pulls, pushes, binds) an entity. */
    public static final Event<ForceMovement> FORCE_MOVEMENT_EVENT = EventFactory.createEventResult();
    /** Fired before an ability tames an entity by force. */
    public static final Event<ForceTame> FORCE_TAME_EVENT = EventFactory.createEventResult();

    @FunctionalInterface
    public interface EnergyDrain {
        EventResult drain(LivingEntity target, LivingEntity drainer, Changeable<EnergyHelper.DrainType> drainType,
                          Changeable<EnergyHelper.GainType> gainType, Changeable<Double> amount, Changeable<Boolean> percentage);
    }

    @FunctionalInterface
    public interface ForceMovement {
        EventResult move(LivingEntity target, LivingEntity mover, ManasSkillInstance instance, Changeable<Vec3> movement);
    }

    @FunctionalInterface
    public interface ForceTame {
        EventResult tame(LivingEntity target, LivingEntity tamer, boolean permanent);
    }
}
