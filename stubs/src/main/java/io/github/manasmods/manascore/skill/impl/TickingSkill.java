// Stand-in for ManasCore (skill impl): written from galroro's call sites.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** A skill key being held: which instance, key and mode, and for how many ticks so far. */
public class TickingSkill {
    private final ManasSkillInstance instance;
    private final int keyNumber;
    private final int mode;
    private int duration;

    public TickingSkill(ManasSkillInstance instance, int keyNumber, int mode) {
        this.instance = instance;
        this.keyNumber = keyNumber;
        this.mode = mode;
    }

    public ManasSkill getSkill() { return instance.getSkill(); }
    public ManasSkillInstance getInstance() { return instance; }
    public int getKeyNumber() { return keyNumber; }
    public int getMode() { return mode; }
    public int getDuration() { return duration; }

    public boolean matches(ManasSkill skill, int mode, int keyNumber) {
        return getSkill() == skill && this.mode == mode && this.keyNumber == keyNumber;
    }

    /** One held tick: false when the hold ends (max held time reached, skill unusable, onHeld false). */
    public boolean tick(LivingEntity owner) {
        ManasSkill skill = getSkill();
        if (duration >= skill.getMaxHeldTime(instance, owner) || !instance.canInteractSkill(owner)) return false;
        return skill.onHeld(instance, owner, duration++, mode);
    }

    public static boolean isTickingSkill(ServerPlayer player, ManasSkill skill, int mode) {
        return SkillAPI.getSkillsFrom(player).getHeldSkills().stream().anyMatch(held -> held.getSkill() == skill && held.getMode() == mode);
    }
}
