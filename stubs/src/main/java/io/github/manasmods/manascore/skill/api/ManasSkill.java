// Stand-in for ManasCore (skill API): written from galroro's call sites.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;
import org.jetbrains.annotations.Nullable;

/**
 * A skill type, registered in {@link SkillAPI#getSkillRegistry()}. Per-owner state lives in
 * {@link ManasSkillInstance}; the hooks below are called by the host (see SkillStorage and
 * SkillHostHooks). Boolean event hooks return false to cancel what is happening.
 */
public abstract class ManasSkill {
    /** A modifier applied to an attribute while the skill is held. */
    public record AttributeTemplate(ResourceLocation id, double amount, AttributeModifier.Operation operation) {}

    private record HeldModifier(Holder<Attribute> attribute, AttributeTemplate template) {}

    private final List<HeldModifier> heldModifiers = new ArrayList<>();

    public ManasSkillInstance createDefaultInstance() { return new ManasSkillInstance(this); }

    @Nullable
    public ResourceLocation getRegistryName() { return SkillAPI.getSkillRegistry().getKey(this); }

    /** Tag membership as bound on the registry holder. */
    public boolean is(TagKey<ManasSkill> tag) {
        ResourceLocation id = getRegistryName();
        return id != null && SkillAPI.getSkillRegistry().getHolder(id).map(h -> h.is(tag)).orElse(false);
    }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "manascore.skill.unknown" : id.getNamespace() + ".skill." + id.getPath());
    }

    /** The name used in chat; Tensura skills use their colored name. */
    protected MutableComponent getDisplayName() { return getName(); }

    public MutableComponent getChatDisplayName(boolean withBrackets) {
        return withBrackets ? Component.literal("[").append(getDisplayName()).append("]") : getDisplayName();
    }

    @Nullable
    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    // ---- mastery ----
    public double getMaxMastery() { return 100.0D; }

    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity) { addMasteryPoint(instance, entity, 1.0D); }

    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double points) {
        if (instance.isMastered(entity) || !(points > 0)) return;
        instance.setMastery(Math.min(getMaxMastery(), instance.getMastery() + points));
        instance.markDirty();
    }

    // ---- modes ----
    public int getModes(ManasSkillInstance instance) { return 1; }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return Math.floorMod(mode + (reverse ? -1 : 1), Math.max(1, getModes(instance)));
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        ResourceLocation id = getRegistryName();
        return (id == null ? "skill" : id.getPath()) + "." + mode;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        ResourceLocation id = getRegistryName();
        return Component.translatable((id == null ? "manascore" : id.getNamespace()) + ".skill.mode." + getModeId(instance, mode));
    }

    // ---- activation ----
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) { return true; }

    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return false; }

    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return instance.onCoolDown(mode); }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return false; }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) { return false; }

    /**
     * Ticks a press may be held before the hold is interrupted: long enough for the mod's charges
     * (Mammon's 10 s Heart Control fires on held tick 181; Satanael's domination levels rise every
     * 200 held ticks).
     */
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 72000; }

    /** Whether onRelease also runs when a hold ends by itself (onHeld false, max held time, skill unusable). */
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) { return false; }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}

    /** Called every tick while held, heldTicks counting from 0; false ends the hold. */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {}

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {}

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {}

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {}

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {}

    // ---- lifecycle ----
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {}

    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {}

    public void onRespawn(ManasSkillInstance instance, ServerPlayer owner, boolean conqueredEnd) {}

    // ---- passive events ----
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) { return true; }

    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity owner, DamageSource source, float amount) { return true; }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) { return true; }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) { return true; }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) { return true; }

    public boolean onBeingTargeted(ManasSkillInstance instance, Changeable<LivingEntity> target, LivingEntity owner) { return true; }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity owner, @Nullable Entity source, Changeable<MobEffectInstance> effect) { return true; }

    public void onProjectileHit(ManasSkillInstance instance, LivingEntity owner, EntityHitResult hitResult, Projectile projectile,
                                Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {}

    // ---- held attribute modifiers ----
    public void addHeldAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        heldModifiers.add(new HeldModifier(attribute, new AttributeTemplate(id, amount, operation)));
    }

    /** Multiplier of a held modifier's amount; 0 leaves the modifier off. */
    public double getAttributeModifierAmplifier(ManasSkillInstance instance, LivingEntity entity, Holder<Attribute> attribute, AttributeTemplate template, int mode) {
        return 1.0D;
    }

    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {
        for (HeldModifier held : heldModifiers) {
            AttributeInstance attribute = entity.getAttribute(held.attribute());
            double amplifier = getAttributeModifierAmplifier(instance, entity, held.attribute(), held.template(), mode);
            if (attribute == null || amplifier == 0.0D) continue;
            attribute.addOrReplacePermanentModifier(new AttributeModifier(held.template().id(), held.template().amount() * amplifier, held.template().operation()));
        }
    }

    public void removeHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {
        for (HeldModifier held : heldModifiers) {
            AttributeInstance attribute = entity.getAttribute(held.attribute());
            if (attribute != null) attribute.removeModifier(held.template().id());
        }
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + getRegistryName() + "]"; }
}
