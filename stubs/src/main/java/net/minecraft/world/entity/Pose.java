// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity;

public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, CROUCHING, DYING }
