// Stand-in for Tensura (reset scrolls): written from galroro's call sites.
package io.github.manasmods.tensura.item.misc;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * A scroll that resets a player. The stand-in host models skills only: a reset forgets every
 * learned skill (each removal can be refused through ManasCore's remove event) and releases the
 * player's truly-unique ownership of each skill actually forgotten; race traits are not modelled.
 */
public class ResetScrollItem extends Item {
    public ResetScrollItem(Properties properties) {
        super(properties);
    }

    /** Resets skills and everything else a character has. */
    public static void resetEverything(ServerPlayer player) {
        resetSkill(player, true);
    }

    public static void resetSkill(ServerPlayer player, boolean resetTraits) {
        var skills = SkillAPI.getSkillsFrom(player);
        List<ManasSkillInstance> learned = new ArrayList<>();
        skills.getLearnedSkills().forEach(learned::add);
        ITrulyUnique unique = player.getServer() == null ? null : TensuraStorages.getUniqueStorageFrom(player.getServer().overworld());
        for (ManasSkillInstance instance : learned) {
            ResourceLocation id = instance.getSkillId();
            skills.forgetSkill(instance.getSkill());
            if (skills.getSkill(instance.getSkill()).isEmpty() && unique != null && player.getUUID().equals(unique.getOwner(id))) {
                unique.removeSkill(id);
                unique.markDirty();
            }
        }
    }
}
