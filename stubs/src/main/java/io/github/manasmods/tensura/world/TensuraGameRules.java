// Stand-in for Tensura (game rules): written from galroro's call sites.
package io.github.manasmods.tensura.world;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/** Tensura's game rules (registered when the class loads, see SkillHostHooks.init). */
public final class TensuraGameRules {
    private TensuraGameRules() {}

    public static final GameRules.Key<GameRules.BooleanValue> EP_STEAL =
            GameRules.register("tensuraEpSteal", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> SKILL_STEAL =
            GameRules.register("tensuraSkillSteal", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));

    public static boolean canEpSteal(Level level) { return level.getGameRules().getBoolean(EP_STEAL); }

    public static boolean canStealSkill(Level level) { return level.getGameRules().getBoolean(SKILL_STEAL); }
}
