// Stand-in for Minecraft 1.21.1 (items): written from galroro's call sites.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** A player's per-item use cooldowns, counted in ticks (call {@link #tick()} once per player tick). */
public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    public void addCooldown(Item item, int ticks) { cooldowns.put(item, new int[]{tickCount, tickCount + ticks}); }

    public void removeCooldown(Item item) { cooldowns.remove(item); }

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0F) > 0.0F; }

    /** The share of the cooldown still to run, 1 just after it started, 0 when none. */
    public float getCooldownPercent(Item item, float partialTick) {
        int[] c = cooldowns.get(item);
        if (c == null || c[1] <= c[0]) return 0.0F;
        float left = c[1] - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / (c[1] - c[0])));
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }
}
