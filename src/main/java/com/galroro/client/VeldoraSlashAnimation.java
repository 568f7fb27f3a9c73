/*
 * Poses both player arms in a two-phase slash driven by the Veldora skill's animation state.
 * getTiming and isActive read the skill instance from the entity and give null or false when it is
 * missing or its slash is inactive. getTiming turns game time plus the partial tick into
 * fractional elapsed ticks, and apply uses that Timing to ease both arms overhead during the raise
 * ticks, then sweep them down to the strike angles during the swing ticks. The raise phase blends
 * from whatever rotation the arms already hold, so apply must run after the model's normal pose is
 * set for the frame.
 */
package com.galroro.client;

import com.galroro.ability.skill.veldora.VeldoraSkill;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class VeldoraSlashAnimation {
    private static final float OVERHEAD_X = -3.25F;
    private static final float OVERHEAD_RIGHT_Y = -0.08F;
    private static final float OVERHEAD_LEFT_Y = 0.08F;
    private static final float OVERHEAD_RIGHT_Z = -0.34F;
    private static final float OVERHEAD_LEFT_Z = 0.34F;
    private static final float STRIKE_X = -0.85F;
    private static final float STRIKE_RIGHT_Y = -0.12F;
    private static final float STRIKE_LEFT_Y = 0.12F;
    private static final float STRIKE_RIGHT_Z = -0.22F;
    private static final float STRIKE_LEFT_Z = 0.22F;

    private VeldoraSlashAnimation() {
    }

    @Nullable
    public static Timing getTiming(LivingEntity entity, float partialTick) {
        ManasSkillInstance skill = SkillAPI.getSkillsFrom(entity)
                .getSkill(GalroRoSkills.VELDORA.get())
                .orElse(null);
        if (skill == null || !VeldoraSkill.isSlashAnimationActive(skill)) {
            return null;
        }

        long startTick = VeldoraSkill.getSlashAnimationStartTime(skill);
        // Example: game time 105, start 100 and partial tick 0.5 give 5.5 elapsed ticks. The max
        // keeps the value at zero if the start time lies ahead of the current game time.
        float elapsedTicks = Math.max(0.0F, entity.level().getGameTime() - startTick
                + Mth.clamp(partialTick, 0.0F, 1.0F));
        return new Timing(elapsedTicks, VeldoraSkill.getSlashAnimationRaiseTicks(skill),
                VeldoraSkill.getSlashAnimationSwingTicks(skill));
    }

    public static boolean isActive(LivingEntity entity) {
        ManasSkillInstance skill = SkillAPI.getSkillsFrom(entity)
                .getSkill(GalroRoSkills.VELDORA.get())
                .orElse(null);
        return skill != null && VeldoraSkill.isSlashAnimationActive(skill);
    }

    public static void apply(PlayerModel<?> model, Timing timing) {
        float elapsed = timing.elapsedTicks();
        // Raising a zero or negative length to one keeps the divisions below finite.
        int raiseTicks = Math.max(1, timing.raiseTicks());
        int swingTicks = Math.max(1, timing.swingTicks());

        // Raise phase example: with 4 raise ticks and 2 elapsed, the input is 0.5, and smoothStep
        // gives 0.5, so the arms sit halfway between their existing pose and overhead.
        if (elapsed < raiseTicks) {
            float progress = smoothStep(elapsed / raiseTicks);
            blendTo(model.rightArm, OVERHEAD_X, OVERHEAD_RIGHT_Y, OVERHEAD_RIGHT_Z, progress);
            blendTo(model.leftArm, OVERHEAD_X, OVERHEAD_LEFT_Y, OVERHEAD_LEFT_Z, progress);
        } else {
            // The clamp holds the final strike pose once elapsed passes raise plus swing ticks,
            // until the skill reports the slash inactive.
            float progress = smoothStep(Mth.clamp((elapsed - raiseTicks) / swingTicks, 0.0F, 1.0F));
            setRotation(model.rightArm,
                    Mth.lerp(progress, OVERHEAD_X, STRIKE_X),
                    Mth.lerp(progress, OVERHEAD_RIGHT_Y, STRIKE_RIGHT_Y),
                    Mth.lerp(progress, OVERHEAD_RIGHT_Z, STRIKE_RIGHT_Z));
            setRotation(model.leftArm,
                    Mth.lerp(progress, OVERHEAD_X, STRIKE_X),
                    Mth.lerp(progress, OVERHEAD_LEFT_Y, STRIKE_LEFT_Y),
                    Mth.lerp(progress, OVERHEAD_LEFT_Z, STRIKE_LEFT_Z));
        }

        // The sleeves are copied last so the outer layer matches the arm angles just written.
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
    }

    /**
     * Interpolates from the part's current rotation rather than a fixed start, so progress 0
     * leaves the pose untouched and progress 1 lands exactly on the target.
     */
    private static void blendTo(ModelPart part, float xRot, float yRot, float zRot, float progress) {
        setRotation(part,
                Mth.lerp(progress, part.xRot, xRot),
                Mth.lerp(progress, part.yRot, yRot),
                Mth.lerp(progress, part.zRot, zRot));
    }

    private static void setRotation(ModelPart part, float xRot, float yRot, float zRot) {
        part.xRot = xRot;
        part.yRot = yRot;
        part.zRot = zRot;
    }

    /**
     * Computes 3t² − 2t³ on the clamped input, easing in and out. For example, 0.25 gives 0.15625
     * and 0.5 gives 0.5.
     */
    private static float smoothStep(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    public record Timing(float elapsedTicks, int raiseTicks, int swingTicks) {
    }
}
