// Stand-in for Tensura (storages): written from galroro's call sites.
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

/** Plain per-entity existence state. */
public class ExistenceStorage implements IExistence {
    private double magicule, aura, baseMaxMagicule, baseMaxAura, spiritualHealth;
    private int soulPoints, harvestTick, harvestGiftTick, sleepModeTime = -1;
    @Nullable private String name;
    @Nullable private UUID permanentOwner, temporaryOwner, summoner;
    private boolean demonLordSeed, heroEgg, trueDemonLord, trueHero, skippingEPDrop, dirty;

    public static boolean isInSleepMode(IExistence existence) { return existence.getSleepModeTime() > 0; }

    /** One tick: the sleep-mode and harvest timers count down. */
    public void tick() {
        if (sleepModeTime > 0 && --sleepModeTime == 0) { sleepModeTime = -1; dirty = true; }
        if (harvestTick > 0) harvestTick--;
        if (harvestGiftTick > 0) harvestGiftTick--;
    }

    public void copyFrom(ExistenceStorage o) {
        magicule = o.magicule; aura = o.aura; baseMaxMagicule = o.baseMaxMagicule; baseMaxAura = o.baseMaxAura;
        spiritualHealth = o.spiritualHealth; soulPoints = o.soulPoints; harvestTick = o.harvestTick;
        harvestGiftTick = o.harvestGiftTick; sleepModeTime = o.sleepModeTime; name = o.name;
        permanentOwner = o.permanentOwner; temporaryOwner = o.temporaryOwner; summoner = o.summoner;
        demonLordSeed = o.demonLordSeed; heroEgg = o.heroEgg; trueDemonLord = o.trueDemonLord; trueHero = o.trueHero;
        skippingEPDrop = o.skippingEPDrop; dirty = true;
    }

    @Override public double getMagicule() { return magicule; }
    @Override public void setMagicule(double magicule) { this.magicule = magicule; }
    @Override public double getAura() { return aura; }
    @Override public void setAura(double aura) { this.aura = aura; }
    @Override public double getEP() { return magicule + aura; }
    @Override public double getBaseMaxMagicule() { return baseMaxMagicule; }
    @Override public void setBaseMaxMagicule(double value) { baseMaxMagicule = value; }
    @Override public double getBaseMaxAura() { return baseMaxAura; }
    @Override public void setBaseMaxAura(double value) { baseMaxAura = value; }
    @Override public double getSpiritualHealth() { return spiritualHealth; }
    @Override public void setSpiritualHealth(double value) { spiritualHealth = value; }
    @Override public int getSoulPoints() { return soulPoints; }
    @Override public void setSoulPoints(int value) { soulPoints = value; }
    @Override public @Nullable String getName() { return name; }
    @Override public void setName(@Nullable String name) { this.name = name; }
    @Override public @Nullable UUID getPermanentOwner() { return permanentOwner; }
    @Override public void setPermanentOwner(@Nullable UUID owner) { permanentOwner = owner; }
    @Override public @Nullable UUID getTemporaryOwner() { return temporaryOwner; }
    @Override public void setTemporaryOwner(@Nullable UUID owner) { temporaryOwner = owner; }
    @Override public @Nullable UUID getSummoner() { return summoner; }
    @Override public void setSummoner(@Nullable UUID summoner) { this.summoner = summoner; }
    @Override public boolean isDemonLordSeed() { return demonLordSeed; }
    @Override public void setDemonLordSeed(boolean value) { demonLordSeed = value; }
    @Override public boolean isHeroEgg() { return heroEgg; }
    @Override public void setHeroEgg(boolean value) { heroEgg = value; }
    @Override public boolean isTrueDemonLord() { return trueDemonLord; }
    @Override public void setTrueDemonLord(boolean value) { trueDemonLord = value; }
    @Override public boolean isTrueHero() { return trueHero; }
    @Override public void setTrueHero(boolean value) { trueHero = value; }
    @Override public boolean isSkippingEPDrop() { return skippingEPDrop; }
    @Override public void setSkippingEPDrop(boolean value) { skippingEPDrop = value; }
    @Override public int getHarvestTick() { return harvestTick; }
    @Override public void setHarvestTick(int ticks) { harvestTick = ticks; }
    @Override public int getHarvestGiftTick() { return harvestGiftTick; }
    @Override public void setHarvestGiftTick(int ticks) { harvestGiftTick = ticks; }
    @Override public int getSleepModeTime() { return sleepModeTime; }
    @Override public void setSleepModeTime(int ticks) { sleepModeTime = ticks; }
    @Override public void markDirty() { dirty = true; }
    @Override public boolean isDirty() { return dirty; }
}
