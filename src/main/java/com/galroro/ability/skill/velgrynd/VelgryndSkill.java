/*
 * Implements an ultimate skill whose state lives almost entirely in the skill instance's NBT tag:
 * a slot-keyed avatar ledger of UUID and spawn game time, two stored sub-mode numbers, an
 * Acceleration charging flag, and lists of granted and consumed skill ids. onPressed folds the
 * mode with sanitizeMode and dispatches to the mode handlers. Acceleration spans three hooks:
 * onAccelerationPressed sets the charging flag, onHeld stamps the main-hand item with a charge
 * component once enough ticks pass, and onDamageEntity spends that component through
 * releaseCharge. Avatars are CloneEntity instances tracked only through the ledger, and
 * onCloneTick discards any clone the ledger no longer lists, so clearing ledger entries is how
 * unloaded avatars are also dispelled. The damage hooks reshape incoming and outgoing damage only
 * while the instance is toggled, except the charge release, which has no toggle check.
 */
package com.galroro.ability.skill.velgrynd;

import com.galroro.config.VelgryndConfig;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.registry.GalroRoDataComponents;
import com.galroro.registry.GalroRoMobEffects;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ICloning;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Velgrynd ultimate skill with four modes:
 *
 * <ul>
 *   <li><b>Liberation</b> — spawns avatar clones carrying the caster's stats,
 *       equipment and energy pools, up to the configured cap; looking at one
 *       of your avatars swaps bodies with it. Sneaking toggles Fusion, which
 *       recalls all avatars.</li>
 *   <li><b>Excitation</b> — a timed buff on the caster and every avatar that
 *       boosts heat damage.</li>
 *   <li><b>Dimension Jump</b> — warps to the block in sight, to an avatar, or
 *       swaps places with an avatar; sneaking cycles the target.</li>
 *   <li><b>Acceleration</b> — held charge that marks the main-hand weapon; the
 *       next hit breaks barriers and deals extra fire damage.</li>
 * </ul>
 *
 * While toggled the skill boosts flame damage, ignores unattributed fire and
 * reduces incoming fire, elemental and physical damage.
 */
public class VelgryndSkill extends Skill implements ICloning {
    /**
     * Mode indices compared against the framework's mode number only after sanitizeMode has folded
     * it into 0..3, so out-of-range numbers still land on one of these four.
     */
    public static final int MODE_LIBERATION = 0;
    public static final int MODE_EXCITATION = 1;
    public static final int MODE_DIMENSION_JUMP = 2;
    public static final int MODE_ACCELERATION = 3;
    private static final int MODE_COUNT = 4;

    /** Liberation sub-mode (sneak+press to toggle). */
    private static final int LIBERATION_SUB_SPLIT = 0;
    /**
     * Stored under LIBERATION_SUB_TAG; readLiberationSub treats every stored value other than this
     * one, including a missing tag, as Split.
     */
    private static final int LIBERATION_SUB_FUSION = 1;

    /** Hard cap on avatar slots. */
    private static final int AVATAR_SLOTS = 5;

    /** Dimension Jump sub-mode 0: free arrival at the crosshair point. */
    private static final int JUMP_SUB_TELEPORT = 0;
    // Dimension Jump sub-modes 1..AVATAR_SLOTS: arrival AT that avatar's spot.
    // Dimension Jump sub-modes AVATAR_SLOTS+1..: BODY SWAP with that avatar.

    private static final String AVATARS_TAG = "VelgryndAvatars";
    /**
     * Keys inside each per-slot entry of the AVATARS_TAG compound: the avatar's UUID and the game
     * time it was recorded, which pickAvatarSlot compares to find the oldest avatar.
     */
    private static final String AVATAR_UUID_TAG = "UUID";
    private static final String AVATAR_TIME_TAG = "Time";
    /**
     * Per-instance state keys: the Liberation sub-mode, the Dimension Jump target number, and the
     * flag that is present only while an Acceleration charge is being held.
     */
    private static final String LIBERATION_SUB_TAG = "VelgryndLiberationSub";
    private static final String JUMP_SUB_TAG = "VelgryndJumpSub";
    private static final String CHARGING_TAG = "VelgryndCharging";

    /** Ids of the flame skills this skill granted, removed again when it is forgotten. */
    private static final String GRANTED_SKILLS_TAG = "VelgryndGrantedSkills";

    /**
     * Settings are read at each use rather than copied into fields, so every cost, cooldown and
     * multiplier reflects the config values at the moment of the call.
     */
    private static VelgryndConfig.VelgryndSettings cfg() {
        return VelgryndConfig.settings();
    }

    public VelgryndSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/velgrynd.png");
    }

    @Override
    public MutableComponent getColoredName() {
        MutableComponent name = super.getName();
        // A null name from the superclass is passed through unchanged instead of being styled.
        return name == null ? null : name.withStyle(ChatFormatting.RED);
    }

    /** Configured acquisition cost, falling back to 3,000,000 when the value isn't finite. */
    public double getDefaultAcquiringMagiculeCost() {
        return acquisitionMagiculeCost();
    }

    public static double acquisitionMagiculeCost() {
        // Negative finite values are raised to 0; NaN or infinite values fall back to the default,
        // e.g. -5 gives 0.0 and NaN gives 3,000,000.
        double cost = cfg().acquisitionMaximumMagiculeCost;
        return Double.isFinite(cost) ? Math.max(0.0, cost) : 3_000_000.0;
    }

    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Reports the requirement as unmet for every player and every EP value.
        return false;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Toggling is allowed once mastery is zero or above; a negative mastery value blocks it.
        return instance.getMastery() >= 0;
    }

    public int getModes(ManasSkillInstance instance) {
        return MODE_COUNT;
    }

    private static int sanitizeMode(int mode) {
        // floorMod keeps the result in 0..3 even for negative input: -1 becomes 3 and 5 becomes 1.
        return Math.floorMod(mode, MODE_COUNT);
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        mode = sanitizeMode(mode);
        // Wraps at both ends: forward from 3 gives 0, reverse from 0 gives 3, and a stray input
        // such as 6 is folded to 2 first, so forward gives 3.
        return reverse ? (mode == 0 ? MODE_COUNT - 1 : mode - 1) : (mode == MODE_COUNT - 1 ? 0 : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (sanitizeMode(mode)) {
            case MODE_LIBERATION -> "velgrynd.liberation";
            case MODE_EXCITATION -> "velgrynd.excitation";
            case MODE_DIMENSION_JUMP -> "velgrynd.dimension_jump";
            case MODE_ACCELERATION -> "velgrynd.acceleration";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        VelgryndConfig.VelgryndSettings c = cfg();
        // Costs come straight from config without clamping, so whatever EnergyHelper.isOutOfEnergy
        // charges for a mode is exactly the configured value.
        return switch (sanitizeMode(mode)) {
            case MODE_LIBERATION -> c.magiculeCostLiberation;
            case MODE_EXCITATION -> c.magiculeCostExcitation;
            case MODE_DIMENSION_JUMP -> c.magiculeCostDimensionJump;
            case MODE_ACCELERATION -> c.magiculeCostAcceleration;
            default -> 0.0;
        };
    }

    /**
     * Liberation and Dimension Jump check their cooldown themselves, so sneak
     * sub-mode switching and avatar swaps still work while it runs.
     */
    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        int safe = sanitizeMode(mode);
        return safe == MODE_LIBERATION || safe == MODE_DIMENSION_JUMP;
    }

    /** Shows the mode's own cooldown in the UI. */
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The mode is folded the same way as everywhere else, so the UI reads the cooldown slot
        // that the handlers later set.
        return instance.onCoolDown(sanitizeMode(mode));
    }

    /* --- lifecycle -------------------------------------------------------- */

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Ownership is claimed before the mastery and temporary checks, so even a negative-mastery
        // or temporary instance takes part in the unique-ownership bookkeeping.
        UltimateSkillProtector.claimUniqueOwnership(instance, entity);
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) return;
        // Negative-mastery and temporary instances stop at the check above and get neither the
        // flame boost nor the granted skills; only a ServerPlayer receives the grants.
        applyPassiveAttributes(entity);
        if (entity instanceof ServerPlayer) {
            grantFlameSkills(instance, entity);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
        if (instance.isTemporarySkill()) return;
        // Temporary instances are skipped here, but onToggleOff removes the multiplier without
        // that check; both sides compute the multiplier from config at call time.
        applyPassiveAttributes(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
        removePassiveAttributes(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Ownership release and attribute removal run on both sides and for clones; only the
        // server-side path for a non-clone goes on to clear avatars and revoke grants.
        UltimateSkillProtector.releaseUniqueOwnership(instance, entity);
        removePassiveAttributes(entity);
        // Clones leave the owner's avatars and granted skills alone.
        if (!(entity.level() instanceof ServerLevel level) || entity instanceof CloneEntity) return;
        // Recall clears the whole ledger before the grants are revoked, so avatars that are not
        // loaded still vanish through onCloneTick once they tick again.
        recallAvatars(instance, entity, level);
        revokeFlameSkills(instance, entity);
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        // Dropping the charging flag on death keeps a half-finished Acceleration charge from
        // resuming through onHeld after respawn.
        clearCharging(instance);
        return true;
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // While untoggled every source passes through unchanged.
        if (!instance.isToggled()) return true;
        // Immune to fire that no entity caused.
        if (source.is(DamageTypeTags.IS_FIRE) && source.getEntity() == null) {
            // The burning state is cleared as well as the hit cancelled, so the entity does not
            // keep taking the same unattributed fire damage on later ticks.
            entity.clearFire();
            return false;
        }
        // Other fire damage is blocked unless it bypasses resistance at level 2 or higher.
        return !TensuraDamageHelper.isFireDamage(source)
                || ((TensuraDamageSource) source).tensura$getResistanceBypassLevel() >= 2.0F;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        if (!instance.isToggled()) return true;
        VelgryndConfig.VelgryndSettings c = cfg();
        float value = amount.get();
        // Fire and natural-effect reductions are exclusive, but a source that also counts as
        // physical is reduced twice: 10 fire-physical damage with 0.5 flame and 0.2 physical
        // reduction gives 10 × 0.5 = 5, then 5 × 0.8 = 4.
        if (TensuraDamageHelper.isFireDamage(source)) {
            value = reduceDamage(value, c.flameDamageReduction);
        } else if (TensuraDamageHelper.isNaturalEffects(source)) {
            value = reduceDamage(value, c.elementalDamageReduction);
        }
        if (TensuraDamageHelper.isPhysicalAttack(source)) {
            value = reduceDamage(value, c.physicalDamageReduction);
        }
        amount.set(value);
        return true;
    }

    /** Direct physical hits set the target on fire for the configured seconds. */
    @Override
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!instance.isToggled()) return true;
        // Requiring the attacker to be the direct entity excludes hits delivered through another
        // entity such as a projectile, whose direct entity is the projectile itself.
        if (source.getDirectEntity() != attacker || !TensuraDamageHelper.isPhysicalAttack(source)) return true;
        int seconds = cfg().attackBurnSeconds;
        // A configured value of 0 or less turns the burn off entirely, particles included.
        if (seconds > 0) {
            target.igniteForSeconds(seconds);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLAME, 1.0);
        }
        return true;
    }

    /** Excitation boosts heat damage dealt by the owner. */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // A direct physical hit with the charged weapon spends the Acceleration charge on the target.
        if (source.getDirectEntity() == owner && TensuraDamageHelper.isPhysicalAttack(source) && isChargedBy(owner.getMainHandItem(), owner)) releaseCharge(instance, owner, target);
        // The multiplier is floored at 0: a bonus of 0.5 multiplies heat damage by 1.5, while a
        // bonus of -2 reduces it to 0 instead of flipping its sign.
        if (owner.hasEffect(GalroRoMobEffects.VELGRYND_EXCITATION) && TensuraDamageHelper.isHeat(source)) {
            amount.set(amount.get() * (float) Math.max(0.0, 1.0 + cfg().excitationHeatDamageBonus));
        }

        return true;
    }

    /* --- clones ----------------------------------------------------------- */

    @Override
    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingEntity subordinate, DamageSource source) {
        // Only CloneEntity subordinates listed in this instance's ledger free a slot; slotOf
        // returns 0 for anything else, so other subordinates and foreign clones leave the ledger
        // alone.
        super.onSubordinateDeath(instance, owner, subordinate, source);
        if (!(subordinate instanceof CloneEntity clone)) return;
        int slot = slotOf(instance, clone.getUUID());
        if (slot <= 0) return;
        // Clearing the entry lets pickAvatarSlot and cycleJumpSub treat the slot as free right
        // away instead of waiting for the next lookup to find the dead avatar.
        clearAvatar(instance.getOrCreateTag(), slot);
        instance.markDirty();
    }

    public void onCloneTick(CloneEntity clone, LivingEntity owner) {
        if (clone.level().isClientSide()) return;
        // Each tick looks the owner's instance of this skill up again; a clone whose owner no
        // longer has the skill is left untouched here.
        ManasSkillInstance velgrynd = SkillAPI.getSkillsFrom(owner).getSkill(this).orElse(null);
        if (velgrynd == null) return;
        // Avatars no longer recorded in a slot vanish.
        if (clone.tickCount % 20 == 0 && slotOf(velgrynd, clone.getUUID()) <= 0) {
            spawnAvatarVanishVisual(clone);
            clone.discard();
            return;
        }
        // Runs on every server tick so the clone's Excitation effect follows the owner's,
        // including removal when the owner's effect ends.
        syncExcitation(owner, clone);
    }

    /* --- activation ------------------------------------------------------- */

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Every mode handler needs a ServerLevel, so client-side presses do nothing here.
        if (!(entity.level() instanceof ServerLevel level)) return;
        switch (sanitizeMode(mode)) {
            case MODE_LIBERATION -> onLiberation(instance, entity, level, mode);
            case MODE_EXCITATION -> onExcitation(instance, entity, level, mode);
            case MODE_DIMENSION_JUMP -> onDimensionJump(instance, entity, level, mode);
            case MODE_ACCELERATION -> onAccelerationPressed(instance, entity, mode);
            default -> {
            }
        }
    }

    /**
     * Acceleration charge: while the key is held with a weapon in hand, charges
     * for the configured ticks, then marks the main-hand weapon.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only an Acceleration hold that onAccelerationPressed started (flag set) does anything;
        // returning false in all other cases leaves the hold inert.
        if (sanitizeMode(mode) != MODE_ACCELERATION) return false;
        CompoundTag tag = instance.getTag();
        if (tag == null || !tag.getBoolean(CHARGING_TAG)) return false;
        // Client side keeps the hold alive without doing any work, so particles, sounds and the
        // item stamp happen only on the server.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        // Switching away from a weapon mid-charge cancels the charge and its progress instead of
        // pausing it.
        if (!isHoldingWeapon(entity)) {
            clearCharging(instance);
            return false;
        }
        VelgryndConfig.VelgryndSettings c = cfg();
        // Clamped to at least 1 so the progress division below never divides by zero.
        int chargeTicks = Math.max(1, c.accelerationChargeTicks);
        spawnChargeParticles(level, entity, heldTicks, chargeTicks);
        // Sound pitch rises with progress and caps at 1.4: with chargeTicks 60 and heldTicks 40
        // the pitch is 0.8 + 0.6 × 0.667 ≈ 1.2.
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.SPIRIT_FLAME_AMBIENT.get(), SoundSource.PLAYERS, 0.6F,
                    0.8F + 0.6F * Math.min(1.0F, (float) heldTicks / chargeTicks));
        }
        if (heldTicks < chargeTicks) return true;
        // The flag is cleared before the energy check, so a failed payment still ends the charge
        // rather than leaving it armed; energy is checked only when the charge completes, not when
        // it starts.
        clearCharging(instance);
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;

        // The component records the charger's UUID; isChargedBy compares it, so the stamped item
        // only triggers a release for the entity that charged it.
        entity.getMainHandItem().set(GalroRoDataComponents.VELGRYND_CHARGE.get(),
                new VelgryndChargeData(entity.getUUID()));
        instance.addMasteryPoint(entity);
        // Cooldown is set only after a completed charge; cancelled or released holds cost nothing
        // and leave the mode ready.
        instance.setCoolDown(Math.max(1, c.accelerationCooldown), mode);
        Vec3 hand = getHandPosition(entity);
        level.sendParticles(ParticleTypes.FLAME, hand.x, hand.y, hand.z, 20, 0.15, 0.15, 0.15, 0.05);
        level.sendParticles(CHARGE_DUST, hand.x, hand.y, hand.z, 20, 0.2, 0.2, 0.2, 0.0);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_FIRE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("galroro.skill.velgrynd.acceleration.charged")
                    .withStyle(ChatFormatting.RED), true);
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Releasing the key before completion discards progress; the next press has to start the
        // charge over.
        if (sanitizeMode(mode) == MODE_ACCELERATION) clearCharging(instance);
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        if (tag != null && tag.getBoolean(CHARGING_TAG)) {
            // Allows 20 ticks beyond the charge length so the completion tick in onHeld is reached
            // before the held time runs out: chargeTicks 40 gives a limit of 60.
            return Math.max(1, cfg().accelerationChargeTicks) + 20;
        }
        return super.getMaxHeldTime(instance, entity);
    }

    /**
     * Liberation (mode 0): sneak toggles Split/Fusion; Split spawns an avatar or
     * swaps with a targeted one, Fusion recalls all avatars.
     */
    private void onLiberation(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int mode) {
        if (entity.isShiftKeyDown()) {
            // The sneak toggle runs before any cooldown or energy check, so the sub-mode can be
            // flipped at any time.
            int next = readLiberationSub(instance) == LIBERATION_SUB_SPLIT ? LIBERATION_SUB_FUSION : LIBERATION_SUB_SPLIT;
            instance.getOrCreateTag().putInt(LIBERATION_SUB_TAG, next);
            instance.markDirty();
            announceSubMode(entity, liberationSubLabel(next));
            return;
        }
        if (readLiberationSub(instance) == LIBERATION_SUB_FUSION) {
            // Fusion pays no energy and sets no cooldown.
            recallAvatars(instance, entity, level);
            return;
        }
        VelgryndConfig.VelgryndSettings c = cfg();
        // Looking at your own avatar swaps bodies with it instead of splitting.
        CloneEntity target = ObjectSelectionHelper.getTargetingEntity(CloneEntity.class, entity, c.avatarTargetRange, 0.2, false);
        // Only clones recorded in this instance's ledger qualify, so another player's clone in
        // view is ignored and a normal split happens instead; the swap also skips the cooldown and
        // energy checks.
        if (target != null && slotOf(instance, target.getUUID()) > 0) {
            switchControl(instance, entity, level, target);
            return;
        }
        if (instance.onCoolDown(mode)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // The new avatar appears at the block hit within 3 blocks along the caster's view; the
        // slot is picked before spawning, which may dispel the oldest avatar when all slots are
        // taken.
        BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, 3);
        int slot = pickAvatarSlot(instance, level);
        spawnAvatar(instance, entity, level, result.getLocation(), slot);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(entity);
        // minimum 1 so a misconfigured value can never skip the cooldown
        instance.setCoolDown(Math.max(1, c.liberationCooldown), mode);
    }

    /* --- body swap (liberation targeting) --------------------------------- */

    /**
     * Swaps bodies with a targeted avatar: a fresh avatar takes the caster's
     * place, health and effects, while the caster moves to the avatar's spot
     * and takes over its health and effects.
     */
    private void switchControl(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, CloneEntity target) {
        // Refusal happens before anything is spawned or moved, so a blockaded caster keeps both
        // bodies unchanged.
        if (SkillUtils.shouldCancelTeleportation(entity)) {
            sendFailure(entity, "tensura.skill.spatial_blockade");
            return;
        }
        // Both healths are captured first because spawnAvatar, copyEffects and the teleport below
        // all change state that the later steps read.
        int slot = slotOf(instance, target.getUUID());
        Vec3 entityPos = entity.position();
        float hp = entity.getHealth();
        float targetHp = target.getHealth();
        // Spawn the replacement avatar at the caster's position in the same slot.
        CloneEntity returnedBody = spawnAvatar(instance, entity, level, entityPos, slot);
        // Health is clamped to the body's range: a caster at 30 HP swapping into a body whose max
        // is 20 leaves 20, and 0.5 HP is raised to 1.
        returnedBody.setHealth(Math.max(1.0F, Math.min(hp, returnedBody.getMaxHealth())));
        CloneEntity.copyEffects(entity, returnedBody);
        // Body swap: the caster steps into the avatar's former location and takes its state.
        teleportEntity(entity, level, target.getX(), target.getY(), target.getZ(), target.getYRot(), target.getXRot());
        entity.setHealth(Math.max(1.0F, Math.min(targetHp, entity.getMaxHealth())));
        CloneEntity.copyEffects(target, entity);
        // discard removes the entity without a death, so onSubordinateDeath does not run for the
        // old avatar.
        target.discard();

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1.0F, 1.2F);
        TensuraParticleHelper.addServerAuraParticles(entity,
                TensuraParticleUtils.getCrimsonAura(0.5F, (float) entity.getAttributeValue(Attributes.SCALE) * 4.0F, -0.3F), 10, 0.01);
    }

    /* --- avatars ----------------------------------------------------------- */

    /** Builds an avatar at {@code position} and records it in {@code slot}. */
    private CloneEntity spawnAvatar(ManasSkillInstance instance, LivingEntity owner, ServerLevel level, Vec3 position, int slot) {
        CloneEntity avatar = new CloneEntity(HumanEntityTypes.CLONE.get(), level);
        if (owner instanceof Player player) {
            // Taming ties the avatar to a player owner; for non-player casters this step is
            // skipped.
            avatar.tame(player);
        }
        avatar.setSkill(instance);
        avatar.copyStatsAndSkills(owner, CloneEntity.CopySkill.ALL, true);
        CloneEntity.copyStatusEffect(owner, avatar, CloneEntity.CopySkill.ALL, false);
        // Health is filled after stats are copied so the maximum already reflects the caster's
        // copied attributes.
        avatar.setHealth(avatar.getMaxHealth());
        // Magicule + aura are *storage*: the avatar carries its maker's pool.
        IExistence ownerExistence = TensuraStorages.getExistenceFrom(owner);
        // Max pools come from the owner's base values, and current pools are capped at those
        // maxima: an owner holding 800 magicule with a base max of 500 gives the avatar 500.
        double maxMagicule = EnergyHelper.getBaseMaxMagicule(owner);
        EnergyHelper.setMaxMagicule(avatar, maxMagicule);
        EnergyHelper.setMaxAura(avatar, EnergyHelper.getBaseMaxAura(owner));
        IExistence avatarExistence = TensuraStorages.getExistenceFrom(avatar);
        avatarExistence.setMagicule(Math.min(ownerExistence.getMagicule(), maxMagicule));
        avatarExistence.setAura(Math.min(ownerExistence.getAura(), EnergyHelper.getBaseMaxAura(owner)));
        avatarExistence.markDirty();
        // Same loadout — minus the acceleration charge marker.
        for (EquipmentSlot equipmentSlot : EquipmentSlot.values()) {
            // Each stack is a copy, so stripping the charge marker leaves the owner's own weapon
            // charged.
            ItemStack copy = owner.getItemBySlot(equipmentSlot).copy();
            copy.remove(GalroRoDataComponents.VELGRYND_CHARGE.get());
            avatar.addFakeItem(equipmentSlot, copy);
        }
        avatar.setPos(position);
        CloneEntity.copyRotation(owner, avatar);
        // The avatar is added to the level before its UUID goes into the ledger.
        level.addFreshEntity(avatar);

        CompoundTag tag = instance.getOrCreateTag();
        // The game time stored here is what pickAvatarSlot compares when it has to recycle the
        // oldest slot.
        setAvatar(tag, slot, avatar.getUUID(), level.getGameTime());
        instance.markDirty();

        TensuraParticleHelper.addServerAuraParticles(avatar,
                TensuraParticleUtils.getCrimsonAura(0.5F, (float) avatar.getAttributeValue(Attributes.SCALE) * 4.0F, -0.3F), 10, 0.01);
        level.sendParticles(ParticleTypes.FLAME, avatar.getX(), avatar.getY() + avatar.getBbHeight() * 0.5, avatar.getZ(),
                24, 0.3, 0.6, 0.3, 0.02);
        return avatar;
    }

    /** Free avatar slot, else recycle the oldest one — it disappears quietly. */
    private static int pickAvatarSlot(ManasSkillInstance instance, ServerLevel level) {
        CompoundTag tag = instance.getOrCreateTag();
        // The scan covers only the configured cap, 1 to AVATAR_SLOTS.
        int max = maxAvatars();
        int oldestSlot = 1;
        long oldestTime = Long.MAX_VALUE;
        for (int slot = 1; slot <= max; slot++) {
            UUID id = getAvatarId(tag, slot);
            // Empty slots are used first; a recorded avatar that is dead or not found by lookup
            // also frees its slot on the spot.
            if (id == null) {
                return slot;
            }
            CloneEntity avatar = findAvatar(level, id);
            if (avatar == null || !avatar.isAlive()) {
                clearAvatar(tag, slot);
                return slot;
            }
            long time = getAvatarTime(tag, slot);
            // With all slots live and times 100, 50 and 200 in slots 1 to 3, slot 2 is chosen;
            // equal times keep the lower slot because the comparison is strict.
            if (time < oldestTime) {
                oldestTime = time;
                oldestSlot = slot;
            }
        }
        UUID oldestId = getAvatarId(tag, oldestSlot);
        CloneEntity oldest = oldestId == null ? null : findAvatar(level, oldestId);
        if (oldest != null) {
            spawnAvatarVanishVisual(oldest);
            oldest.discard();
        }
        // The slot is cleared even when the oldest avatar could not be found, so the caller always
        // gets a slot it can write.
        clearAvatar(tag, oldestSlot);
        return oldestSlot;
    }

    /** Dispels every avatar — silently when there are none. */
    private void recallAvatars(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        CompoundTag tag = instance.getTag();
        // Without a ledger there is nothing to recall, and the sub-mode reset and sound are
        // skipped too.
        if (tag == null || !tag.contains(AVATARS_TAG)) return;
        boolean recalled = false;
        // Scans every slot up to AVATAR_SLOTS rather than maxAvatars, so entries above a lowered
        // cap are still dispelled.
        for (int slot = 1; slot <= AVATAR_SLOTS; slot++) {
            UUID id = getAvatarId(tag, slot);
            if (id == null) continue;
            CloneEntity avatar = findAvatar(level, id);
            if (avatar != null && avatar.isAlive()) {
                spawnAvatarVanishVisual(avatar);
                avatar.discard();
                recalled = true;
            }
        }
        // The whole ledger is dropped even for avatars that could not be found, which makes
        // onCloneTick discard those avatars once they are loaded and tick.
        tag.remove(AVATARS_TAG);
        // The jump target falls back to teleport because every avatar-based sub-mode now refers to
        // an empty slot.
        tag.putInt(JUMP_SUB_TAG, JUMP_SUB_TELEPORT);
        instance.markDirty();
        // Sound and aura play only when at least one avatar was actually dispelled.
        if (recalled) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerAuraParticles(entity,
                    TensuraParticleUtils.getCrimsonAura(0.5F, (float) entity.getAttributeValue(Attributes.SCALE) * 4.0F, -0.3F), 10, 0.01);
        }
    }

    /* --- excitation --------------------------------------------------------- */

    /** Applies the Excitation effect to the caster and every live avatar. */
    private void onExcitation(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int mode) {
        if (instance.onCoolDown(mode)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        VelgryndConfig.VelgryndSettings c = cfg();
        // Seconds become ticks with a one-second floor: 10 gives 200 ticks, and 0 or less gives
        // 20.
        int duration = Math.max(1, c.excitationDurationSeconds) * 20;

        applyExcitation(entity, duration);
        CompoundTag tag = instance.getTag();
        // Only avatars that are currently loaded and alive get the effect here; syncExcitation
        // later copies the owner's effect to any avatar that ticks.
        if (tag != null) {
            for (int slot = 1; slot <= AVATAR_SLOTS; slot++) {
                UUID id = getAvatarId(tag, slot);
                if (id == null) continue;
                CloneEntity avatar = findAvatar(level, id);
                if (avatar != null && avatar.isAlive()) {
                    applyExcitation(avatar, duration);
                }
            }
        }
        TensuraParticleHelper.spawnServerParticles(level,
                TensuraParticleUtils.getRedWave(0.8F, entity.getBbWidth() * 4.0F, -0.2F, true),
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ());
        level.sendParticles(ParticleTypes.FLAME, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                30, 0.4, 0.8, 0.4, 0.04);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.9F);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(Math.max(1, c.excitationCooldown), mode);
    }

    private static void applyExcitation(LivingEntity entity, int duration) {
        // Amplifier 0, not ambient, with visible particles and an icon.
        entity.addEffect(new MobEffectInstance(GalroRoMobEffects.VELGRYND_EXCITATION, duration, 0, false, true, true));
    }

    /** Keeps avatar buffs at the caster's remaining duration so they expire together. */
    private static void syncExcitation(LivingEntity owner, CloneEntity clone) {
        Holder<MobEffect> excitation = GalroRoMobEffects.VELGRYND_EXCITATION;
        MobEffectInstance ownerEffect = owner.getEffect(excitation);
        MobEffectInstance cloneEffect = clone.getEffect(excitation);
        if (ownerEffect == null) {
            if (cloneEffect != null) clone.removeEffect(excitation);
            return;
        }
        // A 20-tick tolerance avoids replacing the effect every tick: with the owner at 200 ticks,
        // a clone at 185 is kept and a clone at 175 gets a copy of the owner's effect.
        if (cloneEffect == null || cloneEffect.getDuration() < ownerEffect.getDuration() - 20) {
            clone.addEffect(new MobEffectInstance(ownerEffect));
        }
    }

    /* --- dimension jump ----------------------------------------------------- */

    /**
     * Sneak cycles the jump target; a plain press warps to the block in sight,
     * arrives at the selected avatar, or swaps places with it.
     */
    private void onDimensionJump(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int mode) {
        // Cycling the target skips the cooldown and blockade checks, so the target can be changed
        // while the jump is still on cooldown.
        if (entity.isShiftKeyDown()) {
            cycleJumpSub(instance, entity);
            return;
        }
        if (instance.onCoolDown(mode)) return;
        if (SkillUtils.shouldCancelTeleportation(entity)) {
            sendFailure(entity, "tensura.skill.spatial_blockade");
            return;
        }
        int sub = readJumpSub(instance);
        boolean jumped;
        if (sub == JUMP_SUB_TELEPORT) {
            jumped = teleportToSight(instance, entity, level, mode);
        } else {
            // Sub-modes count 1.. for arrival at that ordinal's avatar and then
            // 6.. for the body swap with that same ordinal.
            int slot = sub > AVATAR_SLOTS ? sub - AVATAR_SLOTS : sub;
            CloneEntity avatar = resolveAvatar(instance, entity, level, slot);
            // A missing avatar ends the press without mastery or cooldown; resolveAvatar has
            // already pruned the slot and notified the player.
            if (avatar == null) return;
            jumped = sub > AVATAR_SLOTS ? swapWithAvatar(instance, entity, level, avatar, mode) : arriveAtAvatar(instance, entity, avatar, mode);
        }
        // Mastery and cooldown are applied only when a jump actually happened, so refused spots
        // and failed energy checks leave the mode ready.
        if (jumped) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(Math.max(1, cfg().dimensionJumpCooldown), mode);
        }
    }

    /** Warps to the block under the crosshair; refused on non-teleportable blocks. */
    private boolean teleportToSight(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int mode) {
        BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE,
                cfg().dimensionJumpRange);
        // Stepping one block out from the hit face picks the space in front of the surface rather
        // than the solid block itself.
        BlockPos pos = result.getBlockPos().relative(result.getDirection());
        if (level.getBlockState(pos).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return false;
        }
        // The energy check comes after the block check, so a refused destination costs nothing.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;
        spawnJumpVisual(level, entity);
        // Arrival is at the block's horizontal center and its bottom height.
        ISpatialMovement.warp(entity, pos.getCenter().x(), pos.getY(), pos.getCenter().z());
        spawnJumpVisual(level, entity);
        return true;
    }

    /** Arrival sub-mode: warp the caster to the avatar, in whatever dimension it is. */
    private boolean arriveAtAvatar(ManasSkillInstance instance, LivingEntity entity, CloneEntity avatar, int mode) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;
        if (entity.level() instanceof ServerLevel from) spawnJumpVisual(from, entity);
        ISpatialMovement.warp(entity, entity, avatar.getX(), avatar.getY(), avatar.getZ(), avatar.level().dimension());
        // level() is read again after the warp so the second visual plays in the destination
        // level, which can differ from the start.
        if (entity.level() instanceof ServerLevel to) spawnJumpVisual(to, entity);
        return true;
    }

    /** Swap sub-mode: the caster and the avatar trade positions and facing. */
    private boolean swapWithAvatar(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, CloneEntity avatar, int mode) {
        // Cross-level swaps are refused before energy is checked, so they cost nothing.
        if (avatar.level() != level) {
            // Swaps only work within the same level.
            sendFailure(entity, "tensura.ability.activation_failed");
            return false;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;
        // The caster's position and facing are captured before either move, because the caster is
        // moved first and would otherwise overwrite the values the avatar needs.
        Vec3 entityPos = entity.position();
        float entityYaw = entity.getYRot();
        float entityPitch = entity.getXRot();
        spawnJumpVisual(level, entity);
        spawnJumpVisual(level, avatar);
        teleportEntity(entity, level, avatar.getX(), avatar.getY(), avatar.getZ(), avatar.getYRot(), avatar.getXRot());
        teleportEntity(avatar, level, entityPos.x, entityPos.y, entityPos.z, entityYaw, entityPitch);
        // Drop the avatar's current path.
        avatar.getNavigation().stop();
        spawnJumpVisual(level, entity);
        spawnJumpVisual(level, avatar);
        return true;
    }

    /** {@code [teleport] + [arrival s1..] + [swap s1..]} — recorded avatars only. */
    private void cycleJumpSub(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Built from recorded ledger ids, not liveness; with avatars in slots 1 and 3 the list is
        // 0, 1, 3, 6, 8, and a current value of 3 advances to 6 while 8 wraps to 0.
        List<Integer> available = new ArrayList<>();
        available.add(JUMP_SUB_TELEPORT);
        for (int slot = 1; slot <= AVATAR_SLOTS; slot++) {
            if (getAvatarId(tag, slot) != null) {
                available.add(slot);
            }
        }
        for (int slot = 1; slot <= AVATAR_SLOTS; slot++) {
            if (getAvatarId(tag, slot) != null) {
                available.add(AVATAR_SLOTS + slot);
            }
        }
        int current = readJumpSub(instance);
        int index = available.indexOf(current);
        // A current value missing from the list restarts at teleport.
        int next = available.get(index < 0 ? 0 : (index + 1) % available.size());
        tag.putInt(JUMP_SUB_TAG, next);
        instance.markDirty();
        announceSubMode(entity, jumpSubLabel(next));
    }

    /** Resolves the avatar behind a sub-mode's ordinal; prunes dead ones. */
    private CloneEntity resolveAvatar(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int slot) {
        CompoundTag tag = instance.getOrCreateTag();
        UUID id = getAvatarId(tag, slot);
        CloneEntity avatar = id == null ? null : findAvatar(level, id);
        if (avatar != null && avatar.isAlive()) {
            return avatar;
        }
        // A dead or not-found avatar is removed from the ledger and the jump target reset, so the
        // next press warps to sight instead of failing again.
        clearAvatar(tag, slot);
        tag.putInt(JUMP_SUB_TAG, JUMP_SUB_TELEPORT);
        instance.markDirty();
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("galroro.skill.velgrynd.avatar_missing", slot)
                    .withStyle(ChatFormatting.RED), true);
        }
        return null;
    }

    /* --- fire acceleration ---------------------------------------------------- */

    /** Starts the Acceleration charge if a weapon is held and not yet charged. */
    private void onAccelerationPressed(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Clearing first drops any stale flag, so a press that fails the checks below never leaves
        // a charge armed.
        clearCharging(instance);
        if (instance.onCoolDown(mode)) return;
        if (!isHoldingWeapon(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("galroro.skill.velgrynd.acceleration.requires_weapon")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // A weapon already carrying this caster's charge is not charged again until that charge is
        // spent.
        if (isChargedBy(entity.getMainHandItem(), entity)) return;
        instance.getOrCreateTag().putBoolean(CHARGING_TAG, true);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_FIRE.get(), SoundSource.PLAYERS, 0.8F, 0.6F);
    }

    /**
     * Spends the weapon's charge on {@code target}: breaks its barriers and
     * deals the configured fire damage.
     */
    public void releaseCharge(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target) {
        // The marker is removed before the extra hit, so when target.hurt raises onDamageEntity
        // again the weapon no longer reads as charged and the release cannot repeat.
        attacker.getMainHandItem().remove(GalroRoDataComponents.VELGRYND_CHARGE.get());
        breakBarriers(target);
        // The source counts as fire elemental damage with barrier bypass level 1.0, on top of
        // breakBarriers having already stripped barrier effects.
        DamageSource source = ((TensuraDamageSource) createSource(instance, attacker, TensuraDamageTypes.FIRE_ELEMENTAL, 3))
                .tensura$setBarrierBypassLevel(1.0F);
        // Reset invulnerability so the extra damage always lands.
        target.invulnerableTime = 0;
        // The configured damage is cast to float and dealt in addition to the hit that triggered
        // the release.
        target.hurt(source, (float) cfg().accelerationDamage);
        if (target.level() instanceof ServerLevel level) {
            double y = target.getY() + target.getBbHeight() * 0.5;
            level.sendParticles(ParticleTypes.FLAME, target.getX(), y, target.getZ(),
                    40, 0.4, 0.6, 0.4, 0.08);
            level.sendParticles(CHARGE_DUST, target.getX(), y, target.getZ(),
                    30, 0.5, 0.6, 0.5, 0.0);
            TensuraParticleHelper.spawnServerParticles(level,
                    TensuraParticleUtils.getRedWave(0.8F, target.getBbWidth() * 3.0F, -0.2F, true),
                    target.getX(), y, target.getZ());
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    TensuraSoundEvents.CAST_FIRE.get(), SoundSource.PLAYERS, 1.2F, 0.7F);
        }
    }

    /** Removes multilayer barrier modifiers and magic/physical barrier effects. */
    private static void breakBarriers(LivingEntity target) {
        boolean broken = false;
        AttributeInstance multilayer = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        // Every modifier on the multilayer attribute is removed, but only when its current value
        // is above zero.
        if (multilayer != null && multilayer.getValue() > 0) {
            multilayer.removeModifiers();
            broken = true;
        }
        for (Holder<MobEffect> barrier : List.of(
                TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_BARRIER),
                TensuraMobEffects.getReference(TensuraMobEffects.PHYSICAL_BARRIER))) {
            if (target.hasEffect(barrier)) {
                target.removeEffect(barrier);
                broken = true;
            }
        }
        // The break sound plays once at most, whichever barriers were present.
        if (broken) {
            target.level().playSound(null, target.blockPosition(),
                    TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /** Is this stack currently carrying {@code entity}'s charge? */
    public static boolean isChargedBy(ItemStack stack, Entity entity) {
        VelgryndChargeData data = stack.get(GalroRoDataComponents.VELGRYND_CHARGE.get());
        // A stack without the component, or charged by a different entity, reads as uncharged.
        return data != null && data.owner().equals(entity.getUUID());
    }

    private static boolean isHoldingWeapon(LivingEntity entity) {
        ItemStack stack = entity.getMainHandItem();
        if (stack.isEmpty()) return false;
        // Tags and item classes cover the standard weapons; anything else counts only if it
        // carries a positive attack-damage modifier, so a plain stick or block does not.
        if (stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES)
                || stack.getItem() instanceof SwordItem || stack.getItem() instanceof AxeItem
                || stack.getItem() instanceof TridentItem || stack.getItem() instanceof MaceItem) {
            return true;
        }
        return stack.getAttributeModifiers().modifiers().stream()
                .anyMatch(entry -> entry.attribute().value() == Attributes.ATTACK_DAMAGE.value()
                        && entry.modifier().amount() > 0);
    }

    private static void clearCharging(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        // The instance is marked dirty only when the flag was actually present, so repeated clears
        // do not trigger needless saves.
        if (tag != null && tag.contains(CHARGING_TAG)) {
            tag.remove(CHARGING_TAG);
            instance.markDirty();
        }
    }

    /** Red motes streaming inward from a Fibonacci sphere onto the hand. */
    private static final DustParticleOptions CHARGE_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.12F, 0.05F), 1.0F);

    private static void spawnChargeParticles(ServerLevel level, LivingEntity entity, int heldTicks, int chargeTicks) {
        Vec3 hand = getHandPosition(entity);
        float progress = Math.min(1.0F, heldTicks / (float) chargeTicks);
        // Stream count grows with progress from 6 to 12: halfway through the charge gives 6 + 3 =
        // 9 streams.
        int streams = 6 + (int) (progress * 6);
        double radius = 2.6;
        int period = 16;
        for (int i = 0; i < streams; i++) {
            double t = (i + 0.5) / streams;
            // Using acos(1 − 2t) spreads the streams evenly over the sphere's height instead of
            // bunching them at the poles.
            double polar = Math.acos(1.0 - 2.0 * t);
            double azimuth = i * 2.399963229728653 + heldTicks * 0.05; // golden angle
            Vec3 dir = new Vec3(Math.sin(polar) * Math.cos(azimuth), Math.cos(polar), Math.sin(polar) * Math.sin(azimuth));
            // Each stream runs through a 16-tick cycle offset by its index; the distance falls
            // from 2.6 blocks at phase 0 toward the hand as phase nears 1, so motes appear to flow
            // inward.
            double phase = ((heldTicks + i * ((double) period / streams)) % period) / period;
            Vec3 pos = hand.add(dir.scale(radius * (1.0 - phase)));
            level.sendParticles(CHARGE_DUST, pos.x, pos.y, pos.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // Flames every fourth tick, 1 to 4 at a time as progress rises.
        if (heldTicks % 4 == 0) {
            level.sendParticles(ParticleTypes.FLAME, hand.x, hand.y, hand.z,
                    1 + (int) (progress * 3), 0.05, 0.05, 0.05, 0.01);
        }
    }

    /** World position of the caster's main hand. */
    private static Vec3 getHandPosition(LivingEntity entity) {
        float yaw = entity.yBodyRot * Mth.DEG_TO_RAD;
        // At yaw 0 the body faces +Z, giving forward (0, 0, 1) and right (-1, 0, 0); left-handed
        // entities flip the side vector.
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
        if (entity.getMainArm() == HumanoidArm.LEFT) {
            right = right.scale(-1.0);
        }
        // Offsets are scaled by the entity's bounding box, so the point tracks larger or smaller
        // bodies.
        return entity.position()
                .add(0.0, entity.getBbHeight() * 0.55, 0.0)
                .add(right.scale(entity.getBbWidth() * 0.65))
                .add(forward.scale(0.35));
    }

    /* --- avatar storage helpers ---------------------------------------------- */

    private static int maxAvatars() {
        // Clamped so a config of 0 still allows one avatar and 9 is capped at 5.
        return Mth.clamp(cfg().maxAvatars, 1, AVATAR_SLOTS);
    }

    /** Avatar ledger: {@code VelgryndAvatars.<slot>.UUID/.Time}. */
    private static UUID getAvatarId(CompoundTag tag, int slot) {
        // Slots are stored under string keys "1" to "5"; a missing ledger, slot entry or UUID all
        // read as null, which callers treat as an empty slot.
        if (!tag.contains(AVATARS_TAG, Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag avatars = tag.getCompound(AVATARS_TAG);
        String key = Integer.toString(slot);
        if (!avatars.contains(key, Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag entry = avatars.getCompound(key);
        return entry.hasUUID(AVATAR_UUID_TAG) ? entry.getUUID(AVATAR_UUID_TAG) : null;
    }

    private static long getAvatarTime(CompoundTag tag, int slot) {
        // getCompound and getLong return empty values when the keys are absent, so a missing entry
        // reads as time 0.
        return tag.getCompound(AVATARS_TAG).getCompound(Integer.toString(slot)).getLong(AVATAR_TIME_TAG);
    }

    private static void setAvatar(CompoundTag tag, int slot, UUID id, long gameTime) {
        // getCompound hands back a new empty compound when the ledger is absent, so the result is
        // put back under AVATARS_TAG to create it; an existing slot entry is replaced.
        CompoundTag avatars = tag.getCompound(AVATARS_TAG);
        CompoundTag entry = new CompoundTag();
        entry.putUUID(AVATAR_UUID_TAG, id);
        entry.putLong(AVATAR_TIME_TAG, gameTime);
        avatars.put(Integer.toString(slot), entry);
        tag.put(AVATARS_TAG, avatars);
    }

    private static void clearAvatar(CompoundTag tag, int slot) {
        if (!tag.contains(AVATARS_TAG, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag avatars = tag.getCompound(AVATARS_TAG);
        avatars.remove(Integer.toString(slot));
        // An empty ledger is removed entirely, which lets recallAvatars return early at its
        // contains check.
        if (avatars.isEmpty()) {
            tag.remove(AVATARS_TAG);
        }
    }

    /**
     * Slots are 1-based, so 0 means the UUID is not recorded; with no tag at all every lookup
     * returns 0.
     */
    private static int slotOf(ManasSkillInstance instance, UUID id) {
        CompoundTag tag = instance.getTag();
        if (tag == null) return 0;
        for (int slot = 1; slot <= AVATAR_SLOTS; slot++) {
            if (id.equals(getAvatarId(tag, slot))) return slot;
        }
        return 0;
    }

    /** Looks up a loaded avatar by UUID. */
    private static CloneEntity findAvatar(ServerLevel level, UUID id) {
        // The predicate restricts the lookup to clones, so a UUID that belongs to some other
        // entity type reads as not found.
        Entity entity = ObjectSelectionHelper.getEntityFromUUID(level, id, e -> e instanceof CloneEntity);
        return entity instanceof CloneEntity clone ? clone : null;
    }

    /* --- sub modes ------------------------------------------------------------ */

    private static int readLiberationSub(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        return tag != null && tag.getInt(LIBERATION_SUB_TAG) == LIBERATION_SUB_FUSION ? LIBERATION_SUB_FUSION : LIBERATION_SUB_SPLIT;
    }

    private static int readJumpSub(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        if (tag == null) return JUMP_SUB_TELEPORT;
        int sub = tag.getInt(JUMP_SUB_TAG);
        // Out-of-range values and numbers pointing at an empty slot fall back to teleport: 11
        // gives 0, as does 7 when slot 2 is empty.
        if (sub <= 0 || sub > AVATAR_SLOTS * 2) return JUMP_SUB_TELEPORT;
        int slot = sub > AVATAR_SLOTS ? sub - AVATAR_SLOTS : sub;
        return getAvatarId(tag, slot) == null ? JUMP_SUB_TELEPORT : sub;
    }

    private static Component liberationSubLabel(int sub) {
        return Component.translatable(sub == LIBERATION_SUB_FUSION
                ? "galroro.skill.velgrynd.submode.fusion"
                : "galroro.skill.velgrynd.submode.split");
    }

    private static Component jumpSubLabel(int sub) {
        if (sub == JUMP_SUB_TELEPORT) {
            return Component.translatable("galroro.skill.mode.velgrynd.dimension_jump");
        }
        // Sub-modes count 1.. for arrival at that ordinal's avatar and then
        // 6.. for the body swap with that same ordinal.
        return sub > AVATAR_SLOTS
                ? Component.translatable("galroro.skill.velgrynd.submode.swap", sub - AVATAR_SLOTS)
                : Component.translatable("galroro.skill.velgrynd.submode.arrive", sub);
    }

    private static void announceSubMode(LivingEntity entity, Component label) {
        if (entity instanceof Player player) {
            // Shown on the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("galroro.skill.velgrynd.submode.switched", label)
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** Moves {@code entity} within {@code level} and applies the given facing. */
    private static void teleportEntity(LivingEntity entity, ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // Dismounting first lets the teleport move the entity itself rather than leaving it
        // attached to a vehicle; clearing fall distance avoids fall damage from the height it had
        // before the move.
        entity.unRide();
        entity.resetFallDistance();
        if (entity instanceof ServerPlayer player) {
            player.teleportTo(level, x, y, z, yRot, xRot);
            // Flagging the player makes the server resend its motion to the client after the
            // teleport.
            player.hurtMarked = true;
        } else {
            entity.teleportTo(x, y, z);
            entity.setYRot(yRot);
            entity.setXRot(xRot);
            // Non-players get the head turned to the body yaw, so they face the new direction at
            // once.
            entity.setYHeadRot(yRot);
        }
    }

    private static void spawnJumpVisual(ServerLevel level, LivingEntity entity) {
        level.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                30, 0.3, 0.6, 0.3, 0.3);
        level.sendParticles(ParticleTypes.FLAME, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                12, 0.3, 0.6, 0.3, 0.02);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static void spawnAvatarVanishVisual(CloneEntity avatar) {
        // Client-side avatars get no visuals; there is no sound, unlike the jump visual.
        if (!(avatar.level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.FLAME, avatar.getX(), avatar.getY() + avatar.getBbHeight() * 0.5, avatar.getZ(),
                24, 0.3, 0.6, 0.3, 0.03);
        TensuraParticleHelper.addServerAuraParticles(avatar,
                TensuraParticleUtils.getCrimsonAura(0.5F, (float) avatar.getAttributeValue(Attributes.SCALE) * 4.0F, -0.3F), 10, 0.01);
    }

    private static void sendFailure(LivingEntity entity, String key) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }
        // The first argument is null, so the failure sound plays for every nearby player, the
        // caster included.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Records the consumed skill ids; {@link #grantFlameSkills} skips those and
     * grants the others as gifted, cost-free instances once this is set.
     */
    public static void markConsumedSkills(ManasSkillInstance instance, Collection<ResourceLocation> skills) {
        // Overwrites any earlier list; once the tag exists, even with an empty list,
        // grantFlameSkills switches to the gifted path.
        ListTag consumed = new ListTag();
        skills.forEach(id -> consumed.add(StringTag.valueOf(id.toString())));
        instance.getOrCreateTag().put(CONSUMED_SKILLS_TAG, consumed);
    }

    /**
     * Holds the ids given to markConsumedSkills; both its presence and its contents steer
     * grantFlameSkills.
     */
    private static final String CONSUMED_SKILLS_TAG = "VelgryndConsumedSkills";

    /**
     * Grants Flame Manipulation and Flame Domination when missing and not
     * consumed, remembering each grant so {@link #revokeFlameSkills} can undo it.
     */
    private static void grantFlameSkills(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // getList yields an empty list when the key is absent, so new grants are appended to any
        // earlier ones and written back below.
        ListTag granted = tag.getList(GRANTED_SKILLS_TAG, Tag.TAG_STRING);
        ListTag consumed = tag.getList(CONSUMED_SKILLS_TAG, Tag.TAG_STRING);
        boolean changed = false;
        for (ManasSkill skill : List.of(
                ExtraSkills.FLAME_MANIPULATION.get(),
                ExtraSkills.FLAME_DOMINATION.get())) {
            // Skills the entity already has are skipped and not recorded, so revokeFlameSkills
            // never removes a skill that was not granted here.
            if (SkillUtils.hasSkill(entity, skill)) continue;
            ResourceLocation id = skill.getRegistryName();
            if (id == null || consumed.contains(StringTag.valueOf(id.toString()))) continue;
            boolean learned;
            if (tag.contains(CONSUMED_SKILLS_TAG)) {
                // Gifted instance without magicule cost.
                TensuraSkillInstance gift = new TensuraSkillInstance(skill);
                gift.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                gift.getOrCreateTag().putBoolean("GiftedInstance", true);
                // The gifted instance is tagged before learning so the learned skill carries both
                // flags.
                learned = SkillHelper.learnSkill(entity, gift, -1, null);
            } else {
                learned = SkillHelper.learnSkill(entity, skill);
            }
            // Only successful grants are recorded; a refused learn leaves no entry to revoke
            // later.
            if (learned) {
                granted.add(StringTag.valueOf(id.toString()));
                changed = true;
            }
        }
        // The tag is rewritten and marked dirty only when something was actually granted.
        if (changed) {
            tag.put(GRANTED_SKILLS_TAG, granted);
            instance.markDirty();
        }
    }

    /**
     * Removes the recorded granted skills from {@code entity}, i.e. undoes
     * {@link #grantFlameSkills}.
     */
    private static void revokeFlameSkills(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        if (tag == null || !tag.contains(GRANTED_SKILLS_TAG, Tag.TAG_LIST)) return;
        ListTag granted = tag.getList(GRANTED_SKILLS_TAG, Tag.TAG_STRING);
        for (int i = 0; i < granted.size(); i++) {
            // Malformed ids are skipped, and ids whose skill the entity no longer has are ignored
            // rather than treated as errors.
            ResourceLocation id = ResourceLocation.tryParse(granted.getString(i));
            if (id == null) continue;
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill != null && SkillUtils.hasSkill(entity, skill)) {
                SkillAPI.getSkillsFrom(entity).forgetSkill(skill);
            }
        }
        // The list is removed after the loop, so a later relearn starts a fresh grant record.
        tag.remove(GRANTED_SKILLS_TAG);
    }

    /* --- attributes + damage shaping ------------------------------------------ */

    private static void applyPassiveAttributes(LivingEntity entity) {
        AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.FLAME_BOOST,
                elementalBoostMultiplier(cfg().flameDamageBoost));
    }

    private static void removePassiveAttributes(LivingEntity entity) {
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.FLAME_BOOST,
                elementalBoostMultiplier(cfg().flameDamageBoost));
    }

    private static double elementalBoostMultiplier(double bonus) {
        // Floored at 0: a boost of 0.5 gives a 1.5 multiplier, and -1.5 gives 0.
        return Math.max(0.0, 1.0 + bonus);
    }

    private static float reduceDamage(float damage, double reduction) {
        // The reduction is clamped to 0..1: 0.3 on 10 damage leaves 7, 1.5 leaves 0, and -0.2
        // leaves the damage unchanged.
        double clamped = Math.max(0.0, Math.min(1.0, reduction));
        return (float) (damage * (1.0 - clamped));
    }
}
