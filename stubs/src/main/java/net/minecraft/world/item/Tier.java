// Stand-in for Minecraft 1.21.1 (items): written from galroro's call sites.
package net.minecraft.world.item;

/** Material level of a tool: durability, mining speed on its blocks, bonus attack damage. */
public interface Tier {
    int getUses();
    float getSpeed();
    float getAttackDamageBonus();
}
