// Stand-in for NeoForge 1.21.1: written from galroro's call sites.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

/** Events about a mob effect on a living entity. */
public abstract class MobEffectEvent extends LivingEvent {
    protected final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) {
        super(entity);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() { return effectInstance; }

    /** Posted (through CommonHooks.canMobEffectBeApplied) before an effect is added; the result decides. */
    public static class Applicable extends MobEffectEvent {
        private final Entity source;
        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity entity, MobEffectInstance effectInstance, @Nullable Entity source) {
            super(entity, effectInstance);
            this.source = source;
        }

        @Nullable
        public Entity getEffectSource() { return source; }
        public Result getResult() { return result; }
        public void setResult(Result result) { this.result = result; }

        /** Whether the effect is applied: DEFAULT applies it. */
        public boolean getApplicationResult() { return result != Result.DO_NOT_APPLY; }

        public enum Result { APPLY, DEFAULT, DO_NOT_APPLY }
    }
}
