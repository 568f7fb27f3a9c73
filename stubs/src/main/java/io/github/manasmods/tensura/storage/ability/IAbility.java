// Stand-in for Tensura (storages): written from galroro's call sites.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import java.util.List;
import org.jetbrains.annotations.Nullable;

/** An entity's ability presets: each preset is a list of slots, the slot index is the key number. */
public interface IAbility {
    List<List<AbilitySlot>> getPresets();
    int getActivePreset();
    void setActivePreset(int preset);
    List<AbilitySlot> getAbilitySlots(int preset);
    /** The slots of every preset. */
    List<AbilitySlot> getAbilitySlots();
    AbilitySlot getAbilitySlot(int preset, int slot);
    void setAbilitySlot(int preset, int slot, @Nullable ManasSkill skill, int mode);
    boolean isAbilityInActivePreset(ManasSkill skill);
    boolean isAbilityInActivePreset(int slot, ManasSkill skill);
    /** Empties every slot holding the skill; true if one did. */
    boolean removeSkillFromPresets(ManasSkill skill);
    void markDirty();
    boolean isDirty();
}
