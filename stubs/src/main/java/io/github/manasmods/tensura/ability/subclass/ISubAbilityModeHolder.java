// Stand-in for Tensura (abilities): written from galroro's call sites.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * A skill whose modes hold other skills (sub abilities). The slots are kept in the instance tag
 * under "SubAbilitySlots" as compounds {skill: id, mode: int}.
 */
public interface ISubAbilityModeHolder {
    String SUB_SLOTS_TAG = "SubAbilitySlots";

    static List<AbilitySlot> getSubSlots(ManasSkillInstance instance) {
        List<AbilitySlot> slots = new ArrayList<>();
        CompoundTag tag = instance.getTag();
        if (tag == null) return slots;
        ListTag list = tag.getList(SUB_SLOTS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getCompound(i).getString("skill"));
            slots.add(new AbilitySlot(id == null ? null : SkillAPI.getSkillRegistry().get(id), list.getCompound(i).getInt("mode")));
        }
        return slots;
    }

    /** Removes the sub ability (slot entry and sub-instance) of that skill and mode. */
    default void removeSubSkill(ManasSkillInstance instance, ServerPlayer player, ManasSkill skill, int mode) {
        ResourceLocation id = skill.getRegistryName();
        ListTag list = instance.getOrCreateTag().getList(SUB_SLOTS_TAG, Tag.TAG_COMPOUND);
        list.removeIf(entry -> entry instanceof CompoundTag slot && id != null
                && id.toString().equals(slot.getString("skill")) && slot.getInt("mode") == mode);
        instance.getOrCreateTag().put(SUB_SLOTS_TAG, list);
        instance.getSubInstances().remove(skill);
        instance.markDirty();
    }
}
