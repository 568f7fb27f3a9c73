// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.server.packs.resources;

/** Where shaders and other client resources are read from; the stand-in reads none. */
public interface ResourceProvider {}
