// Stand-in for Tensura (storages): written from galroro's call sites.
package io.github.manasmods.tensura.storage.effect;

import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.world.entity.LivingEntity;

public class EffectStorage implements IEffect {
    private int cameraShakeDuration;
    private float cameraShakeLevel;
    private boolean ignorePainNull, dirty;
    private double severance;

    /** The health an entity can be healed to: its maximum health less the severed amount. */
    public static double getSeveranceMaxHealth(LivingEntity entity) {
        return Math.max(0.0D, entity.getMaxHealth() - TensuraStorages.getEffectFrom(entity).getSeverance());
    }

    /** One tick: the camera shake runs out. */
    public void tick() {
        if (cameraShakeDuration > 0 && --cameraShakeDuration == 0) cameraShakeLevel = 0.0F;
    }

    public void copyFrom(EffectStorage other) {
        cameraShakeDuration = other.cameraShakeDuration;
        cameraShakeLevel = other.cameraShakeLevel;
        ignorePainNull = other.ignorePainNull;
        severance = other.severance;
        dirty = true;
    }

    @Override public int getCameraShakeDuration() { return cameraShakeDuration; }
    @Override public void setCameraShakeDuration(int ticks) { cameraShakeDuration = ticks; }
    @Override public float getCameraShakeLevel() { return cameraShakeLevel; }
    @Override public void setCameraShakeLevel(float level) { cameraShakeLevel = level; }
    @Override public boolean isIgnorePainNull() { return ignorePainNull; }
    @Override public void setIgnorePainNull(boolean value) { ignorePainNull = value; }
    @Override public double getSeverance() { return severance; }
    @Override public void setSeverance(double amount) { severance = amount; }
    @Override public void markDirty() { dirty = true; }
    @Override public boolean isDirty() { return dirty; }
}
