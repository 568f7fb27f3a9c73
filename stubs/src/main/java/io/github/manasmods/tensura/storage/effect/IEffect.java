// Stand-in for Tensura (storages): written from galroro's call sites.
package io.github.manasmods.tensura.storage.effect;

/** Per-entity effect state: camera shake, ignored pain, severance. */
public interface IEffect {
    int getCameraShakeDuration();
    void setCameraShakeDuration(int ticks);
    float getCameraShakeLevel();
    void setCameraShakeLevel(float level);
    boolean isIgnorePainNull();
    void setIgnorePainNull(boolean value);
    /** Maximum health cut away by severance. */
    double getSeverance();
    void setSeverance(double amount);
    void markDirty();
    boolean isDirty();
}
