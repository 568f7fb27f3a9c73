// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.effect;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.EffectCure;

/**
 * An active (or to-be-added) effect: effect, remaining duration in ticks (-1 = infinite), amplifier (0 = level I)
 * and display flags. Also carries Tensura's source data (added to every effect instance in the host).
 */
public class MobEffectInstance implements TensuraMobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration, amplifier;
    private boolean ambient, visible, showIcon;
    private final Set<EffectCure> cures = new HashSet<>();
    private UUID source;
    private ManasSkill sourceAbility;
    private int sourceAbilityMode;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        effect.value().fillEffectCures(cures, this);
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
        cures.clear();
        cures.addAll(other.cures);
        source = other.source;
        sourceAbility = other.sourceAbility;
        sourceAbilityMode = other.sourceAbilityMode;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean endsWithin(int ticks) { return !isInfiniteDuration() && duration <= ticks; }
    public boolean is(Holder<MobEffect> other) { return effect.value() == other.value(); }
    public Set<EffectCure> getCures() { return cures; }
    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    /**
     * Merges a new instance of the same effect into this one: a higher amplifier replaces it, an equal amplifier
     * with a longer duration extends it. Returns whether anything changed.
     */
    public boolean update(MobEffectInstance other) {
        if (!is(other.effect)) return false;
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && isShorterThan(other)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient; visible = other.visible; showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private boolean isShorterThan(MobEffectInstance other) {
        return !isInfiniteDuration() && (other.isInfiniteDuration() || duration < other.duration);
    }

    /**
     * One tick on the entity: applies the effect when due, counts the duration down. Returns false when the effect
     * should be removed (duration used up, or applyEffectTick returned false).
     */
    public boolean tick(LivingEntity entity) {
        if (duration == 0) return false;
        if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier) && !effect.value().applyEffectTick(entity, amplifier)) return false;
        if (!isInfiniteDuration()) duration--;
        return duration != 0;
    }

    // ---- Tensura source data
    public UUID tensura$getSource() { return source; }
    public void tensura$setSource(UUID source) { this.source = source; }
    public ManasSkill tensura$getSourceAbility() { return sourceAbility; }
    public int tensura$getSourceAbilityMode() { return sourceAbilityMode; }
    public void tensura$setSourceAbility(ManasSkill ability, int mode) { sourceAbility = ability; sourceAbilityMode = mode; }

    @Override
    public String toString() { return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
