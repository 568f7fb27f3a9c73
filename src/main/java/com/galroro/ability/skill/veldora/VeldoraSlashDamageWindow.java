/*
 * The caller owns the ListTag and record changes it in place, pruning stale entries and merging
 * hits. Each entry is a compound with a Tick and a summed Damage.
 */
package com.galroro.ability.skill.veldora;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Keeps a rolling 20-tick damage history and reports when its total reaches the given fraction of maximum health. */
public final class VeldoraSlashDamageWindow {
    private VeldoraSlashDamageWindow() {
    }

    public static boolean record(ListTag history, long now, float damage, double maxHealth, double percentage) {
        // Non-finite damage or max health reports the threshold as reached at once and leaves the
        // history untouched.
        if (!Float.isFinite(damage) || !Double.isFinite(maxHealth)) return true;
        for (int index = history.size() - 1; index >= 0; index--) {
            long tick = history.getCompound(index).getLong("Tick");
            // Walks backwards so removals don't shift unvisited indices; keeps only the last 20
            // ticks (now 100 keeps 81..100) and drops entries from later ticks than now.
            if (tick > now || now - tick >= 20L) history.remove(index);
        }

        CompoundTag entry;
        // Hits in the same tick merge into the last entry instead of adding a new one.
        if (!history.isEmpty() && history.getCompound(history.size() - 1).getLong("Tick") == now) {
            entry = history.getCompound(history.size() - 1);
        } else {
            entry = new CompoundTag();
            entry.putLong("Tick", now);
            history.add(entry);
        }
        entry.putDouble("Damage", entry.getDouble("Damage") + Math.max(0F, damage));

        double total = 0D;
        for (int index = 0; index < history.size(); index++) total += history.getCompound(index).getDouble("Damage");
        // Example: maxHealth 200 and percentage 0.25 give a threshold of 50; 30 at tick 100 plus
        // 25 at tick 110 total 55 and return true, but at tick 121 the first hit has aged out.
        // Percentage is clamped to 0.01..1, and a non-finite one becomes 0.10.
        double fraction = Double.isFinite(percentage) ? Math.max(0.01D, Math.min(1D, percentage)) : 0.10D;
        // The 0.0001 floor keeps a zero max health from making zero damage count as reaching the
        // threshold.
        return total >= Math.max(0.0001D, maxHealth * fraction);
    }
}
