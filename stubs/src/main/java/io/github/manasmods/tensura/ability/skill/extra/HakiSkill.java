// Stand-in for Tensura (skills): written from galroro's call sites.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class HakiSkill extends Skill {
    public static final ExtraSkillConfig.Haki CONFIG = ExtraSkillConfig.INSTANCE.Haki;

    public HakiSkill() { super(SkillType.EXTRA); }

    /**
     * Scrolling changes the share of the owner's EP the haki uses ("scale" in the instance tag,
     * 0.1 to 1, one tenth per scroll step).
     */
    public static void changeEPUsed(ManasSkillInstance instance, LivingEntity entity, double delta) {
        CompoundTag tag = instance.getOrCreateTag();
        double scale = tag.contains("scale") && tag.getDouble("scale") > 0.0D ? tag.getDouble("scale") : 1.0D;
        scale = Math.round(Math.max(0.1D, Math.min(1.0D, scale + Math.signum(delta) * 0.1D)) * 10.0D) / 10.0D;
        tag.putDouble("scale", scale);
        instance.markDirty();
        if (entity instanceof Player player)
            player.displayClientMessage(Component.translatable("tensura.skill.haki.ep_used", (int) Math.round(scale * 100)), true);
    }
}
