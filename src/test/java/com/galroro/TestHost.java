package com.galroro;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInHost;

/**
 * What the tests do as the host does when a player acts: start the mod once, log players in,
 * grant skills, spawn mobs, tick the server. reset() gives each test an empty world.
 */
public final class TestHost {
    private static final AtomicInteger NAMES = new AtomicInteger();

    private TestHost() {
    }

    /**
     * Logs every player out, removes every other entity and every placed block, and clears
     * truly-unique ownership.
     */
    public static void reset() {
        StandInHost.start();
        Minecraft.getInstance().disconnect();
        for (ServerPlayer player : List.copyOf(StandInHost.server().getPlayerList().getPlayers()))
            StandInHost.server().getPlayerList().remove(player);
        for (ServerLevel level : StandInHost.server().getAllLevels()) {
            for (Entity entity : level.getAllEntities())
                if (!(entity instanceof Player)) entity.discard();
            for (BlockPos pos : level.nonAirPositions()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(StandInHost.level());
        for (ResourceLocation id : List.copyOf(unique.getOwners().keySet())) unique.removeSkill(id);
    }

    /** A new player at the origin; the first one after reset() is also the client's player. */
    public static ServerPlayer player() {
        return StandInHost.addPlayer("Player" + NAMES.incrementAndGet());
    }

    /** A new player whose maximum and current magicules are both {@code magicules}. */
    public static ServerPlayer player(double magicules) {
        ServerPlayer player = player();
        magicules(player, magicules);
        return player;
    }

    public static void magicules(LivingEntity entity, double magicules) {
        entity.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(magicules);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(magicules);
    }

    /** Learns the skill; a mastered one is at its maximum mastery. */
    public static ManasSkillInstance grant(LivingEntity entity, ManasSkill skill, boolean mastered) {
        ManasSkillInstance instance = skill.createDefaultInstance();
        if (mastered) instance.setMastery(instance.getMaxMastery());
        SkillAPI.getSkillsFrom(entity).learnSkill(instance);
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).orElseThrow();
    }

    public static boolean has(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent();
    }

    public static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.create(StandInHost.level());
        entity.setPos(x, y, z);
        StandInHost.level().addFreshEntity(entity);
        return entity;
    }

    public static void tick(int ticks) {
        StandInHost.tick(ticks);
    }
}
