// Stand-in for NeoForge 1.21.1: written from galroro's call sites.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when an entity is added to a level; canceled, the entity is not added. */
public class EntityJoinLevelEvent extends EntityEvent implements ICancellableEvent {
    private final Level level;

    public EntityJoinLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }

    public Level getLevel() { return level; }
}
