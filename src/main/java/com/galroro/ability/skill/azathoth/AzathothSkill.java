/*
 * Defines the Azathoth ultimate skill, which has six modes cycled in order. Presses, holds and
 * releases are routed by mode to AzathothCombat, AzathothSpatial or AzathothDragons, or handled
 * here. While the skill is toggled on, incoming damage is cut by the largest configured reduction
 * that matches the damage kind. Learning and forgetting the skill use a tag flag so that two extra
 * warp points are granted once and removed once, and they also claim and release unique ownership
 * through UltimateSkillProtector. Spatial storage is rebuilt from the skill's NBT on each request,
 * and portal timing and cost come from config.
 */
package com.galroro.ability.skill.azathoth;

import com.galroro.config.AzathothConfig;
import com.galroro.event.UltimateSkillProtector;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ICloning;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The mode indices run from 0 to 5. getModes, nextMode and getModeId all assume exactly these six.
 */
public final class AzathothSkill extends Skill implements ISpatialStorage, ISpatialMovement, ICloning {
    public static final int SOUL = 0;
    public static final int VOID = 1;
    public static final int STORAGE = 2;
    public static final int SPATIAL = 3;
    public static final int DRAGONS = 4;
    public static final int CORE = 5;

    public AzathothSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/azathoth.png");
    }

    @Override
    public MutableComponent getColoredName() {
        return getName().withStyle(ChatFormatting.DARK_PURPLE);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double ep) {
        // The skill can never be acquired through the normal requirement check.
        return false;
    }

    @Override public int getModes(ManasSkillInstance skill) { return 6; }

    @Override public int nextMode(LivingEntity owner, ManasSkillInstance skill, int mode, boolean reverse) {
        // floorMod wraps in both directions, so reverse from SOUL (0) gives CORE (5) and forward
        // from CORE gives SOUL.
        return Math.floorMod(mode + (reverse ? -1 : 1), 6);
    }

    @Override public String getModeId(ManasSkillInstance skill, int mode) {
        return "azathoth." + switch (mode) {
            case SOUL -> "soul_gluttony";
            case VOID -> "void_collapse";
            case STORAGE -> "imaginary_space";
            case SPATIAL -> "spacetime_domination";
            case DRAGONS -> "dragon_liberation";
            // CORE and any out-of-range mode both map to this id.
            default -> "dragon_nucleation";
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity owner) {
        return skill.getMastery() >= 0.0D;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance skill, LivingEntity owner, int mode) {
        // Holding shift skips the cooldown only for the soul, spatial and dragon modes.
        return owner.isShiftKeyDown() && (mode == SOUL || mode == SPATIAL || mode == DRAGONS);
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance skill, LivingEntity owner, int mode) {
        return skill.onCoolDown(mode);
    }

    @Override
    public double getMagiculeCost(LivingEntity owner, ManasSkillInstance skill, int mode) {
        // The storage and core modes are free, and a negative configured cost is charged as 0.
        AzathothConfig.Settings config = AzathothConfig.settings();
        double cost = switch (mode) {
            case SOUL -> config.soulMagiculeCost;
            case VOID -> config.voidMagiculeCost;
            case SPATIAL -> config.teleportMagiculeCost;
            case DRAGONS -> config.dragonMagiculeCost;
            default -> 0.0D;
        };
        return Math.max(0.0D, cost);
    }

    @Override
    public void onPressed(ManasSkillInstance skill, LivingEntity owner, int key, int mode) {
        // All mode actions run on the server only. The core mode just tells a player it is not
        // available yet.
        if (owner.level().isClientSide()) return;
        switch (mode) {
            case SOUL -> AzathothCombat.onSoulPressed(skill, owner);
            case VOID -> AzathothCombat.beginCharge(skill, owner);
            case STORAGE -> openSpatialStorage(owner, skill);
            case SPATIAL -> AzathothSpatial.onSpatialPressed(skill, owner, key, mode);
            case DRAGONS -> AzathothDragons.onDragonPressed(skill, owner, key, mode);
            case CORE -> {
                if (owner instanceof ServerPlayer player) {
                    player.displayClientMessage(Component.translatable("galroro.skill.azathoth.coming_soon"), false);
                }
            }
            default -> {}
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity owner, int ticksHeld, int mode) {
        // The client keeps the hold alive for the soul and void modes, while the server decides
        // through AzathothCombat whether the hold continues.
        if (owner.level().isClientSide()) return mode == SOUL || mode == VOID;
        if (mode == SOUL) return AzathothCombat.holdSoul(this, skill, owner);
        if (mode == VOID) return AzathothCombat.holdCharge(skill, owner, ticksHeld);
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance skill, LivingEntity owner, int ticksHeld, int key, int mode) {
        if (owner.level().isClientSide()) return;
        // Releasing stores the void charge or starts the soul effect built up during the hold.
        if (mode == VOID) AzathothCombat.storeCharge(skill, owner);
        if (mode == SOUL) AzathothCombat.beginSoul(skill);
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance skill, LivingEntity owner, int keyNumber, int mode) {
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance skill, LivingEntity owner,
                                 DamageSource damageSource, Changeable<Float> damage) {
        // When the skill is not toggled, damage passes through unchanged.
        if (!skill.isToggled()) return true;
        AzathothConfig.Settings config = AzathothConfig.settings();
        // The reductions do not stack; the largest matching one wins. For example, a projectile
        // that also counts as physical, with 0.3 physical and 0.5 projectile reduction, takes 0.5,
        // so 10 damage becomes 5.
        double reduction = 0.0D;
        if (TensuraDamageHelper.isPhysicalAttack(damageSource)) {
            reduction = config.physicalDamageReduction;
        }
        if (TensuraDamageHelper.isNaturalEffects(damageSource)
                || TensuraDamageHelper.isTensuraMagic(damageSource)) {
            reduction = Math.max(reduction, config.elementalDamageReduction);
        }
        if (damageSource.is(DamageTypeTags.IS_PROJECTILE)) {
            reduction = Math.max(reduction, config.projectileDamageReduction);
        }
        TensuraDamageSource tensuraSource = (TensuraDamageSource) damageSource;
        ManasSkillInstance instance = tensuraSource.tensura$getAbilityInstance();
        // An ultimate source is detected from either the source's own skill type or the skill of
        // the ability instance that caused it.
        if (tensuraSource.tensura$getSkillType() == SkillType.ULTIMATE
                || instance != null && instance.getSkill() instanceof Skill attackingSkill
                && attackingSkill.getType() == SkillType.ULTIMATE) {
            reduction = Math.max(reduction, config.ultimateDamageReduction);
        }
        // The reduction is clamped to 0 to 1, so a config value above 1 cannot turn damage
        // negative.
        damage.set(damage.get() * (float) (1.0D - Math.clamp(reduction, 0.0D, 1.0D)));
        return true;
    }

    @Override public void onCloneTick(CloneEntity clone, LivingEntity owner) {
        if (clone.level().isClientSide()) return;
        // A clone whose owner no longer has this skill is discarded.
        SkillAPI.getSkillsFrom(owner).getSkill(this).ifPresentOrElse(skill ->
                AzathothDragons.onCloneTick(clone, owner, skill), clone::discard);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance skill, LivingEntity owner) {
        super.onLearnSkill(skill, owner);
        // Warp points are granted only to a server player's main instance with non-negative
        // mastery. The AzathothWarpPoints flag stops a relearn from adding the points twice.
        UltimateSkillProtector.claimUniqueOwnership(skill, owner); if (owner instanceof ServerPlayer player && !skill.isSubInstance()
                && skill.getMastery() >= 0.0D && !skill.getOrCreateTag().getBoolean("AzathothWarpPoints")) {
            ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
            data.setMaxWarpPoints(data.getMaxWarpPoints() + 2);
            data.markDirty();
            skill.getOrCreateTag().putBoolean("AzathothWarpPoints", true);
            skill.markDirty();
        }
    }

    @Override public boolean onDeath(ManasSkillInstance skill, LivingEntity owner, DamageSource cause) {
        // Death clears combat state and recalls the dragons, then returns true.
        AzathothCombat.clear(skill, owner); AzathothDragons.recallAll(skill, owner); return true; }

    @Override
    public void onForgetSkill(ManasSkillInstance skill, LivingEntity owner) {
        AzathothCombat.clear(skill, owner);
        AzathothDragons.recallAll(skill, owner);
        if (owner instanceof ServerPlayer player) {
            // The open container is closed before the stored items are dropped.
            player.closeContainer(); dropAllItems(skill, player);
            if (skill.getOrCreateTag().getBoolean("AzathothWarpPoints")) {
                ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
                // The maximum never drops below 1. The flag is removed only after the points are
                // taken back, which pairs with the grant in onLearnSkill.
                data.setMaxWarpPoints(Math.max(1, data.getMaxWarpPoints() - 2)); data.removeWarpPointOverMax(2);
                data.markDirty(); skill.getOrCreateTag().remove("AzathothWarpPoints");
            }
        }
        // Ownership is released only after the superclass has finished forgetting the skill.
        super.onForgetSkill(skill, owner); UltimateSkillProtector.releaseUniqueOwnership(skill, owner);
    }

    @Override
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance skill, HolderLookup.Provider registries) {
        AzathothConfig.Settings config = AzathothConfig.settings();
        boolean mastered = skill.getMastery() >= skill.getMaxMastery();
        // The page count is clamped to 1 to 100, with 27 slots per page. Full mastery switches to
        // the mastered page count.
        int requested = Math.clamp(mastered ? config.storageMasteredPages : config.storagePages, 1, 100) * 27;
        CompoundTag tag = skill.getOrCreateTag(); ListTag existing = tag.getList("SpatialStorage", Tag.TAG_COMPOUND);
        // Grow to whole pages so no saved slot falls outside the container
        for (int i = 0; i < existing.size(); i++) {
            int slot = existing.getCompound(i).getInt("Slot");
            // Storage grows to cover whole pages up to each saved slot. For example, slot 60 needs
            // (60 / 27 + 1) * 27 = 81 slots. Slots outside 0 to 2699 are ignored.
            if (slot >= 0 && slot < 100 * 27) requested = Math.max(requested, (slot / 27 + 1) * 27);
        }
        // The maximum stack size is clamped to 1 to 999.
        SpatialStorageContainer container = new SpatialStorageContainer(requested, Math.clamp(config.storageMaxStackSize, 1, 999));
        container.fromTag(existing, registries); return container;
    }

    @Override public int getSpatialMovementModeIndex() { return SPATIAL; }
    /**
     * Warping is always off, and portals are allowed only while AzathothSpatial reports portal
     * mode.
     */
    @Override public boolean canWarp(ManasSkillInstance skill, LivingEntity owner) { return false; }
    @Override public boolean canPortal(ManasSkillInstance skill, LivingEntity owner) {
        return AzathothSpatial.isPortalMode(skill);
    }
    @Override public int getWarpChargeTick(ManasSkillInstance skill, LivingEntity owner) {
        return Math.max(0, AzathothConfig.settings().portalChargeTicks);
    }
    @Override public int getWarpCooldown(ManasSkillInstance skill, LivingEntity owner) {
        return Math.max(0, AzathothConfig.settings().portalCooldownSeconds);
    }
    @Override public double getPortalCost(double blocks) {
        // The portal cost grows linearly with distance. For example, a cost of 2 per block over 50
        // blocks is 100, and a negative config value makes every portal free.
        return Math.max(0.0D, AzathothConfig.settings().portalMagiculeCostPerBlock) * blocks;
    }
}
