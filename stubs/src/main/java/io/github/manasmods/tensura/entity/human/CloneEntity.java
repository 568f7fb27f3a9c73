// Stand-in for Tensura (clones of a living entity): written from galroro's call sites.
package io.github.manasmods.tensura.entity.human;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ICloning;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A clone made by a skill: it belongs to an owner (tamed by a player), keeps the skill instance
 * that made it, can copy its owner's attributes, skills and effects, and wears copies of the
 * owner's gear ("fake" items). Each server tick the skill that made it gets
 * {@code ICloning.onCloneTick(clone, owner)}; with a life set, it vanishes when its age reaches it.
 */
public class CloneEntity extends PathfinderMob implements ISubordinate {
    /** Which of the owner's skills a clone copies. */
    public enum CopySkill { NONE, ALL }

    private UUID ownerUUID;
    private boolean tame;
    private ManasSkillInstance skill;
    private int life = -1;
    private final Set<EquipmentSlot> fakeSlots = EnumSet.noneOf(EquipmentSlot.class);

    public CloneEntity(EntityType<? extends CloneEntity> type, Level level) {
        super(type, level);
    }

    @Override public UUID getOwnerUUID() { return ownerUUID; }
    @Override public boolean isTame() { return tame; }

    @Override
    public void tame(Player player) {
        this.ownerUUID = player.getUUID();
        this.tame = true;
    }

    /** The owner while it is loaded on the server, else null. */
    public LivingEntity getOwner() {
        return ownerUUID != null && level() instanceof ServerLevel server && server.getEntity(ownerUUID) instanceof LivingEntity owner ? owner : null;
    }

    public void setSkill(ManasSkillInstance skill) { this.skill = skill; }
    public ManasSkillInstance getSkill() { return skill; }

    /** Life in ticks of age; -1 = unlimited. */
    public void setLife(int life) { this.life = life; }
    public int getLife() { return life; }

    /** Wears a copy of someone's item; it is not the clone's own. */
    public void addFakeItem(EquipmentSlot slot, ItemStack stack) {
        setItemSlot(slot, stack);
        fakeSlots.add(slot);
    }

    public boolean isFakeItem(EquipmentSlot slot) { return fakeSlots.contains(slot); }

    /**
     * With {@code copyAttributes}, takes every attribute's base value and modifiers from the
     * owner; with {@link CopySkill#ALL}, learns a copy of each skill the owner has that it lacks.
     */
    public void copyStatsAndSkills(LivingEntity owner, CopySkill copy, boolean copyAttributes) {
        if (copyAttributes) {
            BuiltInRegistries.ATTRIBUTE.holders().forEach(attribute -> {
                AttributeInstance from = owner.getAttribute(attribute), to = getAttribute(attribute);
                if (from == null || to == null) return;
                to.setBaseValue(from.getBaseValue());
                for (AttributeModifier modifier : from.getModifiers()) to.addOrReplacePermanentModifier(modifier);
            });
        }
        if (copy == CopySkill.ALL) {
            var own = SkillAPI.getSkillsFrom(this);
            List<ManasSkillInstance> skills = new ArrayList<>();
            SkillAPI.getSkillsFrom(owner).getLearnedSkills().forEach(skills::add);
            for (ManasSkillInstance instance : skills)
                if (own.getSkill(instance.getSkill()).isEmpty()) own.learnSkill(instance.copy());
        }
    }

    /** {@code to} ends up with copies of exactly the effects {@code from} has. */
    public static void copyEffects(LivingEntity from, LivingEntity to) {
        for (MobEffectInstance effect : new ArrayList<>(to.getActiveEffects())) to.removeEffect(effect.getEffect());
        for (MobEffectInstance effect : new ArrayList<>(from.getActiveEffects())) to.addEffect(new MobEffectInstance(effect));
    }

    /** With anything but {@link CopySkill#NONE}, gives the clone copies of the source's effects (only beneficial ones if asked). */
    public static void copyStatusEffect(LivingEntity from, CloneEntity to, CopySkill copy, boolean beneficialOnly) {
        if (copy == CopySkill.NONE) return;
        for (MobEffectInstance effect : new ArrayList<>(from.getActiveEffects()))
            if (!beneficialOnly || effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL) to.addEffect(new MobEffectInstance(effect));
    }

    public static void copyRotation(LivingEntity from, LivingEntity to) {
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.setYHeadRot(from.getYHeadRot());
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isRemoved()) return;
        if (life >= 0 && tickCount >= life) { discard(); return; }
        LivingEntity owner = getOwner();
        if (owner != null && skill != null && skill.getSkill() instanceof ICloning maker) maker.onCloneTick(this, owner);
    }
}
