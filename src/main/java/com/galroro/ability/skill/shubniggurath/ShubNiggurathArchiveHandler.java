package com.galroro.ability.skill.shubniggurath;

import com.galroro.event.UltimateSkillProtector;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Watches skill removals and archives each removed learned skill into the
 * owner's Shub-Niggurath warehouse, if the owner has Shub-Niggurath.
 *
 * <p>Removals of negative-mastery or temporary skills, of Ciel, and removals
 * caused by evolution or inactivity are not archived.
 */
public final class ShubNiggurathArchiveHandler {

    private ShubNiggurathArchiveHandler() {
    }

    public static void init() {
        // Always returns pass, so archiving never cancels or changes the removal. It only records
        // the removed skill's id as a side effect.
        SkillEvents.REMOVE_SKILL.register((removed, owner, forgetMessage) -> {
            // With no removed skill or no owner there is nothing to archive.
            if (removed == null || owner == null) {
                return EventResult.pass();
            }
            // Skip skills that should not end up in the archive.
            if (removed.getMastery() < 0.0
                    || removed.isTemporarySkill()
                    || GalroRoSkills.CIEL.getId().equals(removed.getSkillId())
                    || UltimateSkillProtector.isEvolutionRemoval(owner, removed.getSkillId())
                    || UltimateSkillProtector.isInactivityRemoval(owner, removed.getSkillId())) {
                return EventResult.pass();
            }
            archive(owner, removed);
            return EventResult.pass();
        });
    }

    /**
     * Does nothing when the owner lacks Shub-Niggurath or the removed instance has no id. Only the
     * id is archived, as a one-element list.
     */
    private static void archive(LivingEntity owner, ManasSkillInstance information) {
        Optional<ManasSkillInstance> shub = SkillAPI.getSkillsFrom(owner)
                .getSkill(GalroRoSkills.SHUB_NIGGURATH.get());
        ResourceLocation id = information.getSkillId();
        if (shub.isEmpty() || id == null) {
            return;
        }
        // Never archive the Shub-Niggurath instance itself.
        if (shub.get() == information) {
            return;
        }
        ShubNiggurathWarehouse.archiveSkills(shub.get(), List.of(id));
    }
}
