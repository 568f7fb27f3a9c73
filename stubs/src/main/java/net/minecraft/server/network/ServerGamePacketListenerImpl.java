// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection. There is no socket: sent packets are kept in order for whoever reads them. */
public class ServerGamePacketListenerImpl {
    public final MinecraftServer server;
    public ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }

    public void send(Packet<?> packet) { sent.add(packet); }

    /** The packets sent so far, oldest first. */
    public List<Packet<?>> getSentPackets() { return sent; }

    public ServerPlayer getPlayer() { return player; }
}
