// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The integrated server: the overworld, nether and end, the player list, game rules, commands and
 * the tick rate manager. {@link #tickServer()} runs one tick when its caller asks (no clock thread).
 * It is neither dedicated nor published until told so.
 */
public class MinecraftServer {
    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    private int tickCount;
    private boolean dedicated, published, pvp = true;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
    }

    /** One server tick: the pre event, the tick rate manager, every level, the post event. */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        tickRateManager.tick();
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public int getTickCount() { return tickCount; }
    public Path getServerDirectory() { return serverDirectory; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    @Nullable public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return Collections.unmodifiableCollection(levels.values()); }
    public java.util.Set<ResourceKey<Level>> levelKeys() { return Collections.unmodifiableSet(levels.keySet()); }
    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public ServerTickRateManager tickRateManager() { return tickRateManager; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public Commands getCommands() { return commands; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }

    /** A command source for the server console (permission level 4). */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null, 4, "Server"); }

    /** 4 for operators, else 0. */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }

    public boolean isDedicatedServer() { return dedicated; }
    public void setDedicatedServer(boolean dedicated) { this.dedicated = dedicated; }
    public boolean isPublished() { return published; }
    public void setPublished(boolean published) { this.published = published; }
    public boolean isPvpAllowed() { return pvp; }
    public void setPvpAllowed(boolean pvp) { this.pvp = pvp; }
}
