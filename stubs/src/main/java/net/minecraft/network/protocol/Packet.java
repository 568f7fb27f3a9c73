// Stand-in for Minecraft 1.21.1 (packets): written from galroro's call sites.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A game packet; the stand-in host does not send packets over a network, it may only record them. */
public interface Packet<T extends PacketListener> {}
