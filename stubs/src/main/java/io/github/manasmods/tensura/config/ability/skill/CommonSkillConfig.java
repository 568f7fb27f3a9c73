// Stand-in for Tensura (configs): written from galroro's call sites.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class CommonSkillConfig extends ManasConfig {
    /** The registered config (registered on first use). */
    public static final CommonSkillConfig INSTANCE = ConfigRegistry.getConfig(CommonSkillConfig.class);

    public Poison Poison = new Poison();

    public String getFileName() { return "tensura/common_skills"; }

    public static class Poison extends ManasSubConfig {
        /** Level of the Poison skill's poison. */
        public int poisonLevel = 1;
    }
}
