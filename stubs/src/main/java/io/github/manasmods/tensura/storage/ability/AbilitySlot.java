// Stand-in for Tensura (storages): written from galroro's call sites.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import org.jetbrains.annotations.Nullable;

/** One ability key of a preset: the skill bound to it (null if empty) and its mode. */
public class AbilitySlot {
    @Nullable private ManasSkill skill;
    private int mode;

    public AbilitySlot(@Nullable ManasSkill skill, int mode) {
        this.skill = skill;
        this.mode = mode;
    }

    @Nullable public ManasSkill getSkill() { return skill; }
    public void setSkill(@Nullable ManasSkill skill) { this.skill = skill; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
}
