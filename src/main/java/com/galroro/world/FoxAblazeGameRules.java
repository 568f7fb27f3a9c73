package com.galroro.world;

import net.minecraft.world.level.GameRules;

/**
 * Game rules of the Fox Ablaze ultimate skills. Each *_TRULY_UNIQUE rule allows one owner per world
 * for its skill; PROTECT_ULTIMATE_ON_RESET keeps this mod's ultimate skills through removal and
 * reset. The keys stay null until init() runs.
 */
public final class FoxAblazeGameRules {
    public static GameRules.Key<GameRules.BooleanValue> RAPHAEL_TRULY_UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> BEELZEBUB_TRULY_UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> URIEL_TRULY_UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> VELDORA_TRULY_UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> SATANAEL_TRULY_UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> SHUB_NIGGURATH_TRULY_UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> FORTUNA_TRULY_UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> MAMMON_TRULY_UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> HELL_SNIPER_TRULY_UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> AZATHOTH_TRULY_UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> VELGRYND_TRULY_UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> YOG_SOTHOTH_TRULY_UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> PROTECT_ULTIMATE_ON_RESET;

    private FoxAblazeGameRules() {
    }

    /** Registers the rules once; a second call keeps the keys of the first. */
    public static void init() {
        if (RAPHAEL_TRULY_UNIQUE != null) return;
        RAPHAEL_TRULY_UNIQUE = rule("raphaelTrulyUnique", true);
        BEELZEBUB_TRULY_UNIQUE = rule("beelzebuthTrulyUnique", true);
        URIEL_TRULY_UNIQUE = rule("urielTrulyUnique", true);
        VELDORA_TRULY_UNIQUE = rule("veldoraTrulyUnique", true);
        SATANAEL_TRULY_UNIQUE = rule("satanaelTrulyUnique", true);
        SHUB_NIGGURATH_TRULY_UNIQUE = rule("shubNiggurathTrulyUnique", true);
        FORTUNA_TRULY_UNIQUE = rule("fortunaTrulyUnique", true);
        MAMMON_TRULY_UNIQUE = rule("mammonTrulyUnique", true);
        HELL_SNIPER_TRULY_UNIQUE = rule("hellSniperTrulyUnique", true);
        AZATHOTH_TRULY_UNIQUE = rule("azathothTrulyUnique", true);
        VELGRYND_TRULY_UNIQUE = rule("velgryndTrulyUnique", true);
        YOG_SOTHOTH_TRULY_UNIQUE = rule("yogSothothTrulyUnique", true);
        PROTECT_ULTIMATE_ON_RESET = rule("protectUltimateOnReset", false);
    }

    private static GameRules.Key<GameRules.BooleanValue> rule(String name, boolean defaultValue) {
        return GameRules.register(name, GameRules.Category.PLAYER, GameRules.BooleanValue.create(defaultValue));
    }
}
