package com.galroro.ability.skill.beelzebub;

import com.galroro.network.SyncPredationFilterPayload;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The predation filter: the item ids that predation leaves out of the stomach. There is one list
 * per player, kept in the player's persistent data under galroro/predation_filter, so Gluttony and
 * Beelzebub share it and it outlives the fusion. Only a holder of either skill may read or edit it.
 */
@EventBusSubscriber(modid = "galroro")
public final class PredationFilter {
    /**
     * Shared by the store and both filter payloads: a longer list is cut to it.
     */
    public static final int MAX_ENTRIES = 36;
    private static final String ROOT_TAG = "galroro";
    private static final String FILTER_TAG = "predation_filter";

    private PredationFilter() {
    }

    /**
     * The stored ids in order; an entry that no longer parses is skipped.
     */
    public static List<ResourceLocation> get(Player player) {
        CompoundTag root = player.getPersistentData().getCompound(ROOT_TAG);
        ListTag list = root.getList(FILTER_TAG, Tag.TAG_STRING);
        List<ResourceLocation> ids = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            if (id != null) ids.add(id);
        }
        return ids;
    }

    public static boolean isFiltered(Player player, ItemStack stack) {
        return !stack.isEmpty() && get(player).contains(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Gluttony's predation and Beelzebub's both go through the filter, so either skill gives
     * access to it.
     */
    public static boolean canUse(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.GLUTTONY.get()).isPresent()
                || SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.BEELZEBUB.get()).isPresent();
    }

    /**
     * Keeps only registered items other than air, each once, in the given order, and at most
     * MAX_ENTRIES of them. An empty list clears the filter.
     */
    public static void set(Player player, Collection<ResourceLocation> ids) {
        List<String> kept = new ArrayList<>();
        for (ResourceLocation id : ids) {
            if (kept.size() >= MAX_ENTRIES) break;
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || BuiltInRegistries.ITEM.get(id) == Items.AIR
                    || kept.contains(id.toString())) {
                continue;
            }
            kept.add(id.toString());
        }
        ListTag list = new ListTag();
        kept.forEach(id -> list.add(StringTag.valueOf(id)));
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains(ROOT_TAG, Tag.TAG_COMPOUND)) persistent.put(ROOT_TAG, new CompoundTag());
        persistent.getCompound(ROOT_TAG).put(FILTER_TAG, list);
    }

    public static void sync(ServerPlayer player) {
        NetworkManager.sendToPlayer(player, new SyncPredationFilterPayload(get(player)));
    }

    /**
     * A player without Gluttony or Beelzebub gets no answer.
     */
    public static void handleSyncRequest(ServerPlayer player) {
        if (canUse(player)) sync(player);
    }

    /**
     * Replaces the whole list and answers with what was kept, so the client shows the stored
     * filter rather than what it sent.
     */
    public static void handleUpdate(ServerPlayer player, List<ResourceLocation> ids) {
        if (!canUse(player)) return;
        set(player, ids);
        sync(player);
    }

    /**
     * The list lives on the top-level persistent data, which a new player entity does not keep,
     * so it is copied over on respawn and on return from the End.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        List<ResourceLocation> ids = get(event.getOriginal());
        if (!ids.isEmpty()) set(event.getEntity(), ids);
    }
}
