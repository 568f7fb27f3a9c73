// Stand-in for Minecraft 1.21.1 (network buffers): written from galroro's call sites.
package net.minecraft.network;

/** Receiver side of packets. */
public interface PacketListener {}
