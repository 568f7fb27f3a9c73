// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
