/*
 * Tracks two per-player UUID sets in world save data: players who witnessed a named death and
 * players marked as inactivity-reclaimed. The data is stored once on the overworld, so every
 * dimension shares the same instance. Callers use get to load or create it, or peek to read it
 * only if it already exists. The mark and clear methods flag the data dirty only when a set
 * actually changes. save writes each set as a list of compounds, and load rebuilds the sets from
 * those lists.
 */
package com.galroro.world;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public final class SatanaelAcquisitionData extends SavedData {
	private static final String STORAGE_KEY = "galroro_satanael_acquisition";
	private static final SavedData.Factory<SatanaelAcquisitionData> FACTORY = new SavedData.Factory<>(
			SatanaelAcquisitionData::new,
			SatanaelAcquisitionData::load,
			(DataFixTypes) null);

	private final Set<UUID> witnessedNamedDeath = new HashSet<>();
	private final Set<UUID> inactivityReclaimed = new HashSet<>();

	public static SatanaelAcquisitionData get(ServerLevel level) {
		// Always resolves through the overworld, so a level from any dimension returns the same
		// instance, creating an empty one if nothing is stored under the key.
		return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, STORAGE_KEY);
	}

	public static SatanaelAcquisitionData peek(ServerLevel level) {
		if (level == null || level.getServer() == null || level.getServer().overworld() == null) {
			return null;
		}
		// Unlike get, this returns null rather than creating data when nothing exists under the
		// key.
		return level.getServer().overworld().getDataStorage().get(FACTORY, STORAGE_KEY);
	}

	public boolean hasWitnessedNamedDeath(UUID playerId) {
		return playerId != null && witnessedNamedDeath.contains(playerId);
	}

	public void markWitnessedNamedDeath(UUID playerId) {
		// add returns false for an id already present, so a repeated mark does not dirty the data
		// again.
		if (playerId != null && witnessedNamedDeath.add(playerId)) {
			setDirty();
		}
	}

	public boolean isInactivityReclaimed(UUID playerId) {
		return playerId != null && inactivityReclaimed.contains(playerId);
	}

	public void markInactivityReclaimed(UUID playerId) {
		if (playerId != null && inactivityReclaimed.add(playerId)) {
			setDirty();
		}
	}

	public void clearInactivityReclaimed(UUID playerId) {
		// Clearing a null or absent id changes nothing and leaves the data clean.
		if (playerId != null && inactivityReclaimed.remove(playerId)) {
			setDirty();
		}
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
		ListTag players = new ListTag();
		for (UUID playerId : witnessedNamedDeath) {
			CompoundTag playerTag = new CompoundTag();
			// Each UUID sits in its own compound under "player", so load can check every entry
			// separately.
			playerTag.putUUID("player", playerId);
			players.add(playerTag);
		}
		tag.put("players", players);
		ListTag reclaimedPlayers = new ListTag();
		for (UUID playerId : inactivityReclaimed) {
			CompoundTag playerTag = new CompoundTag();
			playerTag.putUUID("player", playerId);
			reclaimedPlayers.add(playerTag);
		}
		tag.put("inactivity_reclaimed_players", reclaimedPlayers);
		return tag;
	}

	private static SatanaelAcquisitionData load(CompoundTag tag, HolderLookup.Provider provider) {
		SatanaelAcquisitionData data = new SatanaelAcquisitionData();
		// getList returns an empty list when the key is missing or holds another tag type, so
		// saves without this list load with an empty set.
		ListTag players = tag.getList("players", CompoundTag.TAG_COMPOUND);
		for (int index = 0; index < players.size(); index++) {
			CompoundTag playerTag = players.getCompound(index);
			// Entries without a player UUID are skipped instead of failing the whole load.
			if (playerTag.hasUUID("player")) {
				data.witnessedNamedDeath.add(playerTag.getUUID("player"));
			}
		}
		ListTag reclaimedPlayers = tag.getList("inactivity_reclaimed_players", CompoundTag.TAG_COMPOUND);
		for (int index = 0; index < reclaimedPlayers.size(); index++) {
			CompoundTag playerTag = reclaimedPlayers.getCompound(index);
			if (playerTag.hasUUID("player")) {
				data.inactivityReclaimed.add(playerTag.getUUID("player"));
			}
		}
		return data;
	}
}
