// Stand-in for Tensura (configs): written from galroro's call sites.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class UniqueSkillConfig extends ManasConfig {
    /** The registered config (registered on first use). */
    public static final UniqueSkillConfig INSTANCE = ConfigRegistry.getConfig(UniqueSkillConfig.class);

    public Greed Greed = new Greed();

    public String getFileName() { return "tensura/unique_skills"; }

    /** Greed's heart control: seconds held to control a target, changed by its distance. */
    public static class Greed extends ManasSubConfig {
        public double maxDistance = 30.0D;
        public double closeDistance = 5.0D;
        public double farDistance = 15.0D;
        public int playerControl = 20;
        public int entityControl = 10;
        public int closeControl = 5;
        public int farControl = 5;
        /** Amplifier + 1 of the death-interference effect. */
        public int deathInterference = 3;
    }
}
