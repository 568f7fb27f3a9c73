// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Unlike vanilla, extends Monster directly and throws no potions.
 */
public class Witch extends Monster {
    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(26.0D);
        setHealth(getMaxHealth());
    }
}
