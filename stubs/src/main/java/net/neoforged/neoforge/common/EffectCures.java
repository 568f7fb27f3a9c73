// Stand-in for NeoForge 1.21.1: written from galroro's call sites.
package net.neoforged.neoforge.common;

import java.util.Set;

public final class EffectCures {
    public static final EffectCure MILK = EffectCure.get("milk");
    public static final EffectCure PROTECTED_BY_TOTEM = EffectCure.get("protected_by_totem");
    /** The cures a mob effect has unless it says otherwise. */
    public static final Set<EffectCure> DEFAULT_CURES = Set.of(MILK, PROTECTED_BY_TOTEM);

    private EffectCures() {}
}
