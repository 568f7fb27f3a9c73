package com.galroro.item;

import com.galroro.registry.GalroRoSkills;

/**
 * Poison Crystal: Samael's crystal. It gives lock progress toward Samael only, at the parent's
 * count of ten (SamaelConfig has no crystal setting), and no mastery boost or buff.
 */
public final class PoisonCrystalItem extends WisdomCrystalItem {
    public PoisonCrystalItem(Properties properties) {
        super(properties, GalroRoSkills.SAMAEL::get);
    }
}
