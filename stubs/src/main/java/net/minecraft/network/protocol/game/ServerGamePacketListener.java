// Stand-in for Minecraft 1.21.1 (packets): written from galroro's call sites.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {}
