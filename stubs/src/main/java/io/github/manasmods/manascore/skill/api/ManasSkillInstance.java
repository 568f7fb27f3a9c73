// Stand-in for ManasCore (skill API): written from galroro's call sites.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

/**
 * One owner's state of a skill: mastery, toggle, per-mode cooldowns (in seconds), custom tag,
 * remove time (ticks left for a temporary skill, -1 for permanent), sub-instances and a dirty flag.
 */
public class ManasSkillInstance {
    private final ManasSkill skill;
    private double mastery;
    private boolean toggled;
    private boolean dirty;
    private int removeTime = -1;
    private final List<Integer> cooldowns = new ArrayList<>();
    @Nullable private CompoundTag tag;
    @Nullable private ManasSkill parentSkill;
    private final Map<ManasSkill, ManasSkillInstance> subInstances = new LinkedHashMap<>();

    public ManasSkillInstance(ManasSkill skill) { this.skill = skill; }

    public ManasSkill getSkill() { return skill; }

    @Nullable
    public ResourceLocation getSkillId() { return skill.getRegistryName(); }

    public boolean is(TagKey<ManasSkill> tag) { return skill.is(tag); }

    // ---- mastery ----
    public double getMastery() { return mastery; }
    public void setMastery(double mastery) { this.mastery = mastery; }
    public double getMaxMastery() { return skill.getMaxMastery(); }
    public boolean isMastered(LivingEntity entity) { return mastery >= skill.getMaxMastery(); }
    public void addMasteryPoint(LivingEntity entity) { skill.addMasteryPoint(this, entity); }

    // ---- toggle and modes ----
    public boolean isToggled() { return toggled; }
    public void setToggled(boolean toggled) { this.toggled = toggled; }
    public int getModes() { return skill.getModes(this); }
    public void onToggleOn(LivingEntity entity) { skill.onToggleOn(this, entity); }
    public void onToggleOff(LivingEntity entity) { skill.onToggleOff(this, entity); }
    public boolean canInteractSkill(LivingEntity entity) { return skill.canInteractSkill(this, entity); }
    public boolean onEffectAdded(LivingEntity owner, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        return skill.onEffectAdded(this, owner, source, effect);
    }
    public void addAttributeModifiers(LivingEntity entity, int mode) { skill.addHeldAttributeModifiers(this, entity, mode); }
    public void removeAttributeModifiers(LivingEntity entity, int mode) { skill.removeHeldAttributeModifiers(this, entity, mode); }
    public MutableComponent getChatDisplayName(boolean withBrackets) { return skill.getChatDisplayName(withBrackets); }

    // ---- cooldowns (seconds, per mode) ----
    public int getCoolDown(int mode) { return mode >= 0 && mode < cooldowns.size() ? cooldowns.get(mode) : 0; }
    public void setCoolDown(int cooldown, int mode) {
        if (mode < 0) return;
        while (cooldowns.size() <= mode) cooldowns.add(0);
        cooldowns.set(mode, Math.max(0, cooldown));
    }
    public boolean onCoolDown(int mode) { return getCoolDown(mode) > 0; }
    public boolean canIgnoreCoolDown(LivingEntity entity, int mode) { return skill.canIgnoreCoolDown(this, entity, mode); }
    public List<Integer> getCooldownList() { return new ArrayList<>(cooldowns); }
    public void setCoolDownList(List<Integer> list) {
        cooldowns.clear();
        for (Integer value : list) cooldowns.add(value == null ? 0 : Math.max(0, value));
    }

    // ---- temporary skills ----
    public boolean isTemporarySkill() { return removeTime >= 0; }
    public int getRemoveTime() { return removeTime; }
    public void setRemoveTime(int removeTime) { this.removeTime = removeTime; }

    // ---- tag and dirty flag ----
    @Nullable
    public CompoundTag getTag() { return tag; }
    public CompoundTag getOrCreateTag() { if (tag == null) tag = new CompoundTag(); return tag; }
    public void setTag(@Nullable CompoundTag tag) { this.tag = tag; }
    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void resetDirty() { dirty = false; }

    // ---- sub-instances ----
    public Map<ManasSkill, ManasSkillInstance> getSubInstances() { return subInstances; }
    public void addSubInstance(ManasSkillInstance instance) {
        instance.setParentSkill(skill);
        subInstances.put(instance.getSkill(), instance);
        markDirty();
    }
    public boolean isSubInstance() { return parentSkill != null; }
    @Nullable
    public ManasSkill getParentSkill() { return parentSkill; }
    public void setParentSkill(@Nullable ManasSkill parentSkill) { this.parentSkill = parentSkill; }

    // ---- NBT ----
    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getSkillId();
        if (id != null) nbt.putString("skill", id.toString());
        nbt.putDouble("Mastery", mastery);
        nbt.putBoolean("Toggled", toggled);
        nbt.putInt("RemoveTime", removeTime);
        nbt.putIntArray("CooldownList", cooldowns.stream().mapToInt(Integer::intValue).toArray());
        if (tag != null) nbt.put("tag", tag.copy());
        ResourceLocation parent = parentSkill == null ? null : parentSkill.getRegistryName();
        if (parent != null) nbt.putString("ParentSkill", parent.toString());
        ListTag subs = new ListTag();
        for (ManasSkillInstance sub : subInstances.values()) if (sub.getSkillId() != null) subs.add(sub.toNBT());
        if (!subs.isEmpty()) nbt.put("SubInstances", subs);
        return nbt;
    }

    /** Reads every saved field except the skill id (the instance keeps its own skill). */
    public void deserialize(CompoundTag nbt) {
        mastery = nbt.getDouble("Mastery");
        toggled = nbt.getBoolean("Toggled");
        removeTime = nbt.contains("RemoveTime") ? nbt.getInt("RemoveTime") : -1;
        cooldowns.clear();
        for (int value : nbt.getIntArray("CooldownList")) cooldowns.add(Math.max(0, value));
        tag = nbt.contains("tag", Tag.TAG_COMPOUND) ? nbt.getCompound("tag").copy() : null;
        ResourceLocation parent = ResourceLocation.tryParse(nbt.getString("ParentSkill"));
        parentSkill = parent == null ? null : SkillAPI.getSkillRegistry().get(parent);
        subInstances.clear();
        ListTag subs = nbt.getList("SubInstances", Tag.TAG_COMPOUND);
        for (int i = 0; i < subs.size(); i++) {
            ManasSkillInstance sub = fromNBT(subs.getCompound(i));
            if (sub != null) subInstances.put(sub.getSkill(), sub);
        }
    }

    /** Builds an instance of the skill named by "skill"; null if that skill is not registered. */
    @Nullable
    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return null;
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.deserialize(nbt);
        return instance;
    }

    public ManasSkillInstance copy() {
        ManasSkillInstance copy = skill.createDefaultInstance();
        copy.deserialize(toNBT());
        copy.setParentSkill(parentSkill);
        return copy;
    }

    @Override
    public String toString() {
        return "ManasSkillInstance[" + getSkillId() + ", mastery=" + mastery + ", toggled=" + toggled + ", cooldowns=" + cooldowns + "]";
    }
}
