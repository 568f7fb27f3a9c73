// Stand-in for ManasCore (storage API): written from galroro's call sites.
package io.github.manasmods.manascore.storage.api;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Implemented by every Entity (the mod casts players to it). Syncing sends the entity's dirty
 * storages to the client; in the one-process stand-in it clears the dirty flags and counts the sync.
 */
public interface StorageHolder {
    default void manasCore$sync(ServerPlayer target) {
        if (this instanceof LivingEntity living) {
            SkillStorage storage = SkillAPI.peekSkillsFrom(living);
            if (storage != null) storage.sync();
        }
    }
}
