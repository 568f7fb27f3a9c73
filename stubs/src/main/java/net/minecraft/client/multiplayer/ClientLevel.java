// Stand-in for Minecraft 1.21.1 (client level): written from galroro's call sites.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;

/**
 * The client's view of a server level in the same process: its blocks, time, border and entities, except that the
 * server player of the local player is seen as the LocalPlayer (same id and UUID). Entities added on the client stay
 * client-only.
 */
public class ClientLevel extends Level {
    private final ServerLevel source;
    private LocalPlayer localPlayer;

    public ClientLevel(ServerLevel source) {
        super(source.dimension(), true);
        this.source = source;
    }

    /** The server level this client level shows. */
    public ServerLevel source() { return source; }

    public void setLocalPlayer(LocalPlayer player) { localPlayer = player; }

    @Override
    public List<Entity> getAllEntities() {
        List<Entity> list = new ArrayList<>();
        boolean twinSeen = false;
        for (Entity e : source.getAllEntities()) {
            if (localPlayer != null && e.getUUID().equals(localPlayer.getUUID())) {
                twinSeen = true;
                if (!localPlayer.isRemoved()) list.add(localPlayer);
            } else list.add(e);
        }
        if (localPlayer != null && !twinSeen && !localPlayer.isRemoved()) list.add(localPlayer);
        list.addAll(entities);
        return list;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) { return source.getBlockState(pos); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return source.getBlockEntity(pos); }

    @Override
    public long getGameTime() { return source.getGameTime(); }

    @Override
    public GameRules getGameRules() { return source.getGameRules(); }

    @Override
    public TickRateManager tickRateManager() { return source.tickRateManager(); }

    @Override
    public WorldBorder getWorldBorder() { return source.getWorldBorder(); }

    @Override
    public int getMinBuildHeight() { return source.getMinBuildHeight(); }

    @Override
    public int getHeight() { return source.getHeight(); }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) { return source.hasChunk(chunkX, chunkZ); }
}
