// Stand-in for Tensura (abilities): written from galroro's call sites.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public final class SkillUtils {
    /** Numbers shown to players, rounded to two decimals. */
    public static final DecimalFormat ROUND_DOUBLE = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private SkillUtils() {}

    public static boolean hasSkill(LivingEntity entity, @Nullable ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent();
    }

    public static boolean isSkillMastered(LivingEntity entity, @Nullable ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).filter(instance -> instance.isMastered(entity)).isPresent();
    }

    public static boolean isSkillToggled(LivingEntity entity, @Nullable ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).filter(ManasSkillInstance::isToggled).isPresent();
    }

    /** Fatal poison stops healing. */
    public static boolean shouldCancelHealing(LivingEntity entity) {
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON));
    }

    /** Paralysis, petrification and sleep stop the use of abilities. */
    public static boolean shouldCancelInteraction(LivingEntity entity) {
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS))
                || entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION))
                || entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP));
    }

    /** Movement interference (spatial blockade) stops teleportation. */
    public static boolean shouldCancelTeleportation(LivingEntity entity) {
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE));
    }
}
