// Stand-in for Tensura (storages): written from galroro's call sites.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.manascore.storage.impl.EntityStorageMap;
import io.github.manasmods.tensura.storage.ability.AbilityStorage;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.storage.player.TensuraPlayerStorage;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.storage.unique.TrulyUniqueStorage;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Tensura's per-entity storages (created on first use) and the per-world truly-unique owners. */
public final class TensuraStorages {
    private static final EntityStorageMap<LivingEntity, ExistenceStorage> EXISTENCE = new EntityStorageMap<>(e -> new ExistenceStorage());
    private static final EntityStorageMap<LivingEntity, AbilityStorage> ABILITY = new EntityStorageMap<>(e -> new AbilityStorage());
    private static final EntityStorageMap<LivingEntity, EffectStorage> EFFECT = new EntityStorageMap<>(e -> new EffectStorage());
    private static final EntityStorageMap<Player, TensuraPlayerStorage> PLAYER = new EntityStorageMap<>(p -> new TensuraPlayerStorage());
    private static final Map<Object, TrulyUniqueStorage> UNIQUE = new WeakHashMap<>();

    private TensuraStorages() {}

    public static IExistence getExistenceFrom(LivingEntity entity) { return EXISTENCE.get(entity); }

    public static IAbility getAbilityFrom(LivingEntity entity) { return ABILITY.get(entity); }

    public static IEffect getEffectFrom(LivingEntity entity) { return EFFECT.get(entity); }

    public static ITensuraPlayer getPlayerDataFrom(Player player) { return PLAYER.get(player); }

    /** Shared by every level of one server. */
    public static synchronized ITrulyUnique getUniqueStorageFrom(ServerLevel level) {
        Object key = level.getServer() != null ? level.getServer() : level;
        return UNIQUE.computeIfAbsent(key, k -> new TrulyUniqueStorage());
    }

    /** Host use: one tick of the entity's timers (only storages that exist). */
    public static void tick(LivingEntity entity) {
        ExistenceStorage existence = EXISTENCE.peek(entity);
        if (existence != null) existence.tick();
        EffectStorage effect = EFFECT.peek(entity);
        if (effect != null) effect.tick();
    }

    /** Host use on player clone: the new player gets the old one's Tensura data. */
    public static void copy(Player from, Player to) {
        ExistenceStorage existence = EXISTENCE.peek(from);
        if (existence != null) EXISTENCE.get(to).copyFrom(existence);
        AbilityStorage ability = ABILITY.peek(from);
        if (ability != null) ABILITY.get(to).copyFrom(ability);
        EffectStorage effect = EFFECT.peek(from);
        if (effect != null) EFFECT.get(to).copyFrom(effect);
        TensuraPlayerStorage data = PLAYER.peek(from);
        if (data != null) PLAYER.get(to).copyFrom(data);
    }
}
