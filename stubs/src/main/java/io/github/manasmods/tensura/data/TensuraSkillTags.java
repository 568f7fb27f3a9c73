// Stand-in for Tensura (data tags): written from galroro's call sites.
package io.github.manasmods.tensura.data;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class TensuraSkillTags {
    private TensuraSkillTags() {}

    /** Skills that cannot be stolen. */
    public static final TagKey<ManasSkill> NO_PLUNDERING =
            TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "no_plundering"));
}
