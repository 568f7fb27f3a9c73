// Stand-in for Tensura (storages): written from galroro's call sites.
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

/**
 * An entity's existence: current magicules and aura (their maximums: see EnergyHelper), spiritual
 * health, soul points, owners, race/title flags and timers.
 */
public interface IExistence {
    double getMagicule();
    void setMagicule(double magicule);
    double getAura();
    void setAura(double aura);
    /** Existence points: current magicules plus aura. */
    double getEP();
    /** Maximum magicules of an entity without the max magicule attribute. */
    double getBaseMaxMagicule();
    void setBaseMaxMagicule(double value);
    double getBaseMaxAura();
    void setBaseMaxAura(double value);
    double getSpiritualHealth();
    void setSpiritualHealth(double value);
    int getSoulPoints();
    void setSoulPoints(int value);
    @Nullable String getName();
    void setName(@Nullable String name);
    @Nullable UUID getPermanentOwner();
    void setPermanentOwner(@Nullable UUID owner);
    @Nullable UUID getTemporaryOwner();
    void setTemporaryOwner(@Nullable UUID owner);
    @Nullable UUID getSummoner();
    void setSummoner(@Nullable UUID summoner);
    boolean isDemonLordSeed();
    void setDemonLordSeed(boolean value);
    boolean isHeroEgg();
    void setHeroEgg(boolean value);
    boolean isTrueDemonLord();
    void setTrueDemonLord(boolean value);
    boolean isTrueHero();
    void setTrueHero(boolean value);
    boolean isSkippingEPDrop();
    void setSkippingEPDrop(boolean value);
    int getHarvestTick();
    void setHarvestTick(int ticks);
    int getHarvestGiftTick();
    void setHarvestGiftTick(int ticks);
    /** Ticks left in sleep mode; -1 when not sleeping. */
    int getSleepModeTime();
    void setSleepModeTime(int ticks);
    void markDirty();
    boolean isDirty();
}
