// Stand-in for Tensura (storages): written from galroro's call sites.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

/** PRESETS presets of SLOTS ability slots each. */
public class AbilityStorage implements IAbility {
    public static final int PRESETS = 9;
    public static final int SLOTS = 3;

    private final List<List<AbilitySlot>> presets = new ArrayList<>();
    private int activePreset;
    private boolean dirty;

    public AbilityStorage() {
        for (int preset = 0; preset < PRESETS; preset++) {
            List<AbilitySlot> slots = new ArrayList<>();
            for (int slot = 0; slot < SLOTS; slot++) slots.add(new AbilitySlot(null, 0));
            presets.add(slots);
        }
    }

    public void copyFrom(AbilityStorage other) {
        activePreset = other.activePreset;
        for (int preset = 0; preset < PRESETS; preset++)
            for (int slot = 0; slot < SLOTS; slot++) {
                AbilitySlot from = other.getAbilitySlot(preset, slot);
                setAbilitySlot(preset, slot, from.getSkill(), from.getMode());
            }
    }

    @Override public List<List<AbilitySlot>> getPresets() { return presets; }
    @Override public int getActivePreset() { return activePreset; }
    @Override public void setActivePreset(int preset) { activePreset = Math.floorMod(preset, PRESETS); dirty = true; }
    @Override public List<AbilitySlot> getAbilitySlots(int preset) { return presets.get(preset); }

    @Override
    public List<AbilitySlot> getAbilitySlots() {
        List<AbilitySlot> all = new ArrayList<>();
        presets.forEach(all::addAll);
        return all;
    }

    @Override public AbilitySlot getAbilitySlot(int preset, int slot) { return presets.get(preset).get(slot); }

    @Override
    public void setAbilitySlot(int preset, int slot, @Nullable ManasSkill skill, int mode) {
        AbilitySlot target = getAbilitySlot(preset, slot);
        target.setSkill(skill);
        target.setMode(mode);
        dirty = true;
    }

    @Override
    public boolean isAbilityInActivePreset(ManasSkill skill) {
        return skill != null && presets.get(activePreset).stream().anyMatch(slot -> slot.getSkill() == skill);
    }

    @Override
    public boolean isAbilityInActivePreset(int slot, ManasSkill skill) {
        List<AbilitySlot> slots = presets.get(activePreset);
        return skill != null && slot >= 0 && slot < slots.size() && slots.get(slot).getSkill() == skill;
    }

    @Override
    public boolean removeSkillFromPresets(ManasSkill skill) {
        boolean removed = false;
        for (AbilitySlot slot : getAbilitySlots()) {
            if (skill == null || slot.getSkill() != skill) continue;
            slot.setSkill(null);
            slot.setMode(0);
            removed = true;
        }
        dirty |= removed;
        return removed;
    }

    @Override public void markDirty() { dirty = true; }
    @Override public boolean isDirty() { return dirty; }
}
