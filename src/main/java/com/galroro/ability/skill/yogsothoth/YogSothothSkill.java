/*
 * Combines four other registered skills into one ultimate skill with nine modes, plus time stop
 * and spatial storage of its own. Modes 0 to 7 map through a fixed route table to a child skill
 * and one of that skill's modes, and most key, cost and name queries are forwarded to that child
 * through YogSothothDelegateHelper. Passive event hooks instead visit every prerequisite skill in
 * list order. Mode 8 is handled by YogTimeStopManager, and the time stop is ended when the skill
 * is toggled off, forgotten or its owner dies. Learning and forgetting can also claim or release
 * world-wide single ownership, gated by a game rule.
 */
package com.galroro.ability.skill.yogsothoth;

import com.galroro.config.YogSothothConfig;
import com.galroro.world.FoxAblazeGameRules;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

public final class YogSothothSkill extends Skill implements ISpatialStorage {
    /**
     * Prerequisite ids; the last lives in a different namespace from the other three, and every
     * lookup tolerates it being unregistered.
     */
    public static final ResourceLocation INFINITY_PRISON = id("tensura", "infinity_prison");
    public static final ResourceLocation ABSOLUTE_SEVERANCE = id("tensura", "absolute_severance");
    public static final ResourceLocation USURPER = id("tensura", "usurper");
    public static final ResourceLocation TIME_TRAVELER = id("tno_tensura_extras", "time_traveler");

    /**
     * Fallback values, used only when the matching config entry is NaN or infinite.
     */
    public static final double ACQUISITION_MAGICULE_COST = 5_000_000.0D;
    public static final double TIME_STOP_MAGICULE_COST_PER_SECOND = 100_000.0D;

    private static YogSothothConfig.YogSothothSettings settings() {
        return YogSothothConfig.settings();
    }

    /**
     * A finite configured value is clamped at zero, so -5 becomes 0.0, while NaN or infinity falls
     * back to the constant above.
     */
    public static double acquisitionMagiculeCost() {
        double configured = settings().acquisitionMaximumMagiculeCost;
        return Double.isFinite(configured) ? Math.max(0.0D, configured) : ACQUISITION_MAGICULE_COST;
    }

    public static double timeStopMagiculeCostPerSecond() {
        double configured = settings().timeStopMagiculeCostPerSecond;
        return Double.isFinite(configured) ? Math.max(0.0D, configured) : TIME_STOP_MAGICULE_COST_PER_SECOND;
    }

    /**
     * Clamped so the drain interval is never below one tick; a configured 0 or negative value
     * becomes 1.
     */
    public static int timeStopDrainIntervalTicks() {
        return Math.max(1, settings().timeStopDrainIntervalTicks);
    }

    /**
     * Mode numbers 0 to 7 equal their index in ROUTES, so route(mode) resolves a mode directly;
     * MODE_TIME_STOP has no route entry.
     */
    private static final int MODE_INFINITY_IMPRISON = 0;
    private static final int MODE_INFINITY_STORAGE = 1;
    private static final int MODE_SEVERANCE_COAT = 2;
    private static final int MODE_SEVERANCE_PROJECTILE = 3;
    private static final int MODE_USURPER_ROB = 4;
    private static final int MODE_USURPER_COPY = 5;
    private static final int MODE_USURPER_TAKEOVER = 6;
    private static final int MODE_TIME_TRAVEL = 7;
    public static final int MODE_TIME_STOP = 8;
    private static final int MODE_COUNT = 9;

    /**
     * Order here sets the order in which event hooks consult the child skills, and therefore which
     * child can veto first.
     */
    private static final List<ResourceLocation> PREREQUISITES = List.of(
            INFINITY_PRISON,
            ABSOLUTE_SEVERANCE,
            USURPER,
            TIME_TRAVELER
    );

    /**
     * Each entry pairs a child skill id with the mode number used when calling that child; the
     * list index is this skill's own mode.
     */
    private static final List<Route> ROUTES = List.of(
            new Route(INFINITY_PRISON, 0),
            new Route(INFINITY_PRISON, 1),
            new Route(ABSOLUTE_SEVERANCE, 0),
            new Route(ABSOLUTE_SEVERANCE, 1),
            new Route(USURPER, 0),
            new Route(USURPER, 1),
            new Route(USURPER, 2),
            new Route(TIME_TRAVELER, 0)
    );

    public YogSothothSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return id("galroro", "textures/skill/yog_sothoth.png");
    }

    @Override
    public MutableComponent getColoredName() {
        MutableComponent baseName = super.getName();
        return baseName == null ? null : baseName.withStyle(ChatFormatting.RED);
    }

    /**
     * An infinite default cost paired with a requirement check that always fails keeps this skill
     * out of the normal magicule-based acquisition path.
     */
    public double getDefaultAcquiringMagiculeCost() {
        return Double.POSITIVE_INFINITY;
    }

    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return false;
    }

    /**
     * Toggling needs non-negative mastery and a permanent instance; temporary copies cannot be
     * toggled.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0.0D && !instance.isTemporarySkill();
    }

    public int getModes(ManasSkillInstance instance) {
        return MODE_COUNT;
    }

    /**
     * Modes wrap at both ends after sanitizing: forward from 8 gives 0, reverse from 0 gives 8,
     * and an input of -1 is first mapped to 8 by floorMod.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int safe = sanitizeMode(mode);
        return reverse
                ? (safe == 0 ? MODE_TIME_STOP : safe - 1)
                : (safe == MODE_TIME_STOP ? 0 : safe + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        int safe = sanitizeMode(mode);
        // Time travel uses its own id instead of the child's, even though it routes to the time
        // traveler skill's mode 0.
        if (safe == MODE_TIME_TRAVEL)
            return "yog_sothoth.time_travel";
        if (safe == MODE_TIME_STOP)
            return "yog_sothoth.time_stop";
        Route route = route(safe);
        Skill target = route == null ? null : route.skill();
        if (target == null)
            return super.getModeId(instance, mode);
        // The child is queried with a child instance built from this instance, so it answers as if
        // the child skill itself were in use.
        return target.getModeId(YogSothothDelegateHelper.child(instance, target), route.childMode());
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        int safe = sanitizeMode(mode);
        // Both special modes take their name from this skill rather than a child, which keeps time
        // stop from hitting the null route.
        if (safe == MODE_TIME_TRAVEL || safe == MODE_TIME_STOP)
            return super.getModeName(instance, safe);
        Route route = route(safe);
        Skill target = route == null ? null : route.skill();
        if (target == null)
            return super.getModeName(instance, safe);
        return target.getModeName(YogSothothDelegateHelper.child(instance, target), route.childMode());
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Mode 8 has no route, so time stop reports zero magicule and aura cost here; its drain
        // comes from the per-second rate above.
        Route route = route(sanitizeMode(mode));
        Skill target = route == null ? null : route.skill();
        if (target == null)
            return 0.0D;
        return target.getMagiculeCost(entity, YogSothothDelegateHelper.child(instance, target), route.childMode());
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        Route route = route(sanitizeMode(mode));
        Skill target = route == null ? null : route.skill();
        if (target == null)
            return 0.0D;
        return target.getAuraCost(entity, YogSothothDelegateHelper.child(instance, target), route.childMode());
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        Route route = route(sanitizeMode(mode));
        Skill target = route == null ? null : route.skill();
        if (target == null)
            return false;
        TensuraSkillInstance child = YogSothothDelegateHelper.child(instance, target);
        // Scrolling requires the child to allow both interaction and scrolling for its mode; an
        // unregistered child or the time stop mode disables scrolling.
        return target.canInteractSkill(child, entity) && target.canScroll(child, entity, route.childMode());
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        Route route = route(sanitizeMode(mode));
        Skill target = route == null ? null : route.skill();
        return target != null && YogSothothDelegateHelper.canIgnoreCoolDown(
                instance,
                target,
                entity,
                route.childMode());
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Route route = route(sanitizeMode(mode));
        Skill target = route == null ? null : route.skill();
        return target != null && YogSothothDelegateHelper.shouldTriggerRelease(
                instance,
                target,
                entity,
                keyNumber,
                route.childMode());
    }

    /**
     * Ticking is needed as soon as any one registered child wants it; the loop returns on the
     * first match.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        for (ResourceLocation id : PREREQUISITES) {
            Skill target = skill(id);
            if (target != null && YogSothothDelegateHelper.canTick(instance, target, entity))
                return true;
        }
        return false;
    }

    /**
     * Every registered child is passed to the helper on each tick without consulting canTick, so
     * any per-child check lives in the helper.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        for (ResourceLocation id : PREREQUISITES) {
            Skill target = skill(id);
            if (target != null)
                YogSothothDelegateHelper.onTick(instance, target, entity);
        }
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // 72000 ticks is one hour at the standard 20 ticks per second, which in practice lets a
        // key be held without a time limit.
        return 72000;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        int safe = sanitizeMode(mode);
        // Time stop only runs for server players, and mastery is added only when the toggle call
        // reports success.
        if (safe == MODE_TIME_STOP) {
            if (entity instanceof ServerPlayer player && YogTimeStopManager.toggle(player))
                instance.addMasteryPoint(entity);
            return;
        }
        // Storage mode opens this skill's own storage container instead of delegating, so the
        // Infinity Prison child's mode 1 is never pressed from here.
        if (safe == MODE_INFINITY_STORAGE) {
            openSpatialStorage(entity, instance);
            return;
        }
        Route route = route(safe);
        Skill target = route == null ? null : route.skill();
        if (target != null) {
            // Both the outer mode and the child mode go to the helper, so it can tell which of
            // this skill's modes triggered the child.
            YogSothothDelegateHelper.onPressed(instance, target, entity, keyNumber, safe, route.childMode());
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Time stop has no route, so holding in that mode returns false and does nothing.
        int safe = sanitizeMode(mode);
        Route route = route(safe);
        Skill target = route == null ? null : route.skill();
        return target != null && YogSothothDelegateHelper.onHeld(
                instance,
                target,
                entity,
                heldTicks,
                safe,
                route.childMode());
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        int safe = sanitizeMode(mode);
        Route route = route(safe);
        Skill target = route == null ? null : route.skill();
        if (target != null) {
            YogSothothDelegateHelper.onRelease(instance, target, entity, heldTicks, keyNumber, safe, route.childMode());
        }
    }

    @Override
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        int safe = sanitizeMode(mode);
        Route route = route(safe);
        Skill target = route == null ? null : route.skill();
        if (target != null) {
            YogSothothDelegateHelper.onScroll(instance, target, entity, delta, safe, route.childMode());
        }
    }

    /**
     * Children act as a chain of vetoes: the first child that returns false stops the loop, and
     * later children are not consulted for this event.
     */
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        for (ResourceLocation id : PREREQUISITES) {
            Skill target = skill(id);
            if (target != null && !YogSothothDelegateHelper.onBeingDamaged(instance, target, entity, source, amount))
                return false;
        }
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        for (ResourceLocation id : PREREQUISITES) {
            Skill target = skill(id);
            if (target != null && !YogSothothDelegateHelper.onTakenDamage(instance, target, owner, source, amount))
                return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEntity(
            ManasSkillInstance instance,
            LivingEntity owner,
            LivingEntity target,
            DamageSource source,
            Changeable<Float> amount
    ) {
        for (ResourceLocation id : PREREQUISITES) {
            Skill childSkill = skill(id);
            if (childSkill != null && !YogSothothDelegateHelper.onTouchEntity(
                    instance,
                    childSkill,
                    owner,
                    target,
                    source,
                    amount))
                return false;
        }
        return true;
    }

    @Override
    public boolean onEffectAdded(
            ManasSkillInstance instance,
            LivingEntity entity,
            Entity source,
            Changeable<MobEffectInstance> effect
    ) {
        for (ResourceLocation id : PREREQUISITES) {
            Skill target = skill(id);
            if (target != null && !YogSothothDelegateHelper.onEffectAdded(instance, target, entity, source, effect))
                return false;
        }
        return true;
    }

    @Override
    public boolean onBeingTargeted(ManasSkillInstance instance, Changeable<LivingEntity> target, LivingEntity owner) {
        for (ResourceLocation id : PREREQUISITES) {
            Skill childSkill = skill(id);
            if (childSkill != null && !YogSothothDelegateHelper.onBeingTargeted(instance, childSkill, target, owner))
                return false;
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(
            ManasSkillInstance instance,
            LivingEntity owner,
            LivingEntity target,
            DamageSource source,
            Changeable<Float> amount
    ) {
        for (ResourceLocation id : PREREQUISITES) {
            Skill childSkill = skill(id);
            if (childSkill != null && !YogSothothDelegateHelper.onDamageEntity(
                    instance,
                    childSkill,
                    owner,
                    target,
                    source,
                    amount))
                return false;
        }
        return true;
    }

    /**
     * Projectile hits have no veto; every registered child sees the same deflection and result
     * holders, so a later child can overwrite what an earlier one set.
     */
    @Override
    public void onProjectileHit(
            ManasSkillInstance instance,
            LivingEntity living,
            EntityHitResult hitResult,
            Projectile projectile,
            Changeable<ProjectileDeflection> deflection,
            Changeable<EntityEvents.ProjectileHitResult> result
    ) {
        for (ResourceLocation id : PREREQUISITES) {
            Skill target = skill(id);
            if (target != null) {
                YogSothothDelegateHelper.onProjectileHit(
                        instance,
                        target,
                        living,
                        hitResult,
                        projectile,
                        deflection,
                        result);
            }
        }
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        // The time stop is ended before the children are consulted, so it ends even if a child
        // then cancels the death.
        if (owner instanceof ServerPlayer player)
            YogTimeStopManager.stopIfOwner(player);
        for (ResourceLocation id : PREREQUISITES) {
            Skill target = skill(id);
            if (target != null && !YogSothothDelegateHelper.onDeath(instance, target, owner, source))
                return false;
        }
        return true;
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer owner, boolean conqueredEnd) {
        for (ResourceLocation id : PREREQUISITES) {
            Skill target = skill(id);
            if (target != null)
                YogSothothDelegateHelper.onRespawn(instance, target, owner, conqueredEnd);
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Ownership is claimed only for a permanent, top-level instance on a server player;
        // temporary and sub-instances leave the global record alone.
        super.onLearnSkill(instance, entity);
        if (entity instanceof ServerPlayer player && !instance.isTemporarySkill() && !instance.isSubInstance())
            claimUniqueOwnership(player);
        for (ResourceLocation id : PREREQUISITES) {
            Skill target = skill(id);
            if (target != null)
                YogSothothDelegateHelper.onLearnSkill(instance, target, entity);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Time stop is ended first, then the base class and children are forgotten, and ownership
        // is released last.
        if (entity instanceof ServerPlayer player)
            YogTimeStopManager.stopIfOwner(player);
        super.onForgetSkill(instance, entity);
        for (ResourceLocation id : PREREQUISITES) {
            Skill target = skill(id);
            if (target != null)
                YogSothothDelegateHelper.onForgetSkill(instance, target, entity);
        }
        if (entity instanceof ServerPlayer player && !instance.isTemporarySkill() && !instance.isSubInstance())
            releaseUniqueOwnership(player);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // On, the base class runs before the children; off, the order is reversed and the time
        // stop is ended before anything else.
        super.onToggleOn(instance, entity);
        for (ResourceLocation id : PREREQUISITES) {
            Skill target = skill(id);
            if (target != null)
                YogSothothDelegateHelper.onToggleOn(instance, target, entity);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player)
            YogTimeStopManager.stopIfOwner(player);
        for (ResourceLocation id : PREREQUISITES) {
            Skill target = skill(id);
            if (target != null)
                YogSothothDelegateHelper.onToggleOff(instance, target, entity);
        }
        super.onToggleOff(instance, entity);
    }

    @Override
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // Slots are read from the SpatialStorage list in the instance tag, with 27 slots per page
        // and at least one page.
        var tag = instance.getOrCreateTag();
        YogSothothConfig.YogSothothSettings config = settings();
        int pages = Math.max(1, config.spatialStoragePages);
        int size = pages * 27;
        var saved = tag.getList("SpatialStorage", CompoundTag.TAG_COMPOUND);
        int savedMax = 0;
        for (int i = 0; i < saved.size(); i++) {
            // The slot byte is masked to 0-255 so a stored byte above 127 is not read as negative.
            int slot = saved.getCompound(i).getByte("Slot") & 255;
            savedMax = Math.max(savedMax, slot + 1);
        }
        // Round up to whole pages so items in slots beyond the configured size are kept
        if (savedMax > size)
            size = ((savedMax + 26) / 27) * 27;

        // The stack limit is at least 1, so a configured 0 still gives a usable container.
        int maxStackSize = Math.max(1, config.spatialStorageMaxStackSize);
        SpatialStorageContainer container = new SpatialStorageContainer(size, maxStackSize);
        container.fromTag(saved, provider);
        return container;
    }

    /**
     * Returns null when the registry has no entry for the id or the entry is not a Tensura Skill;
     * every caller skips null children.
     */
    static Skill skill(ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        return skill instanceof Skill tensuraSkill ? tensuraSkill : null;
    }

    private void claimUniqueOwnership(ServerPlayer player) {
        // Claiming needs the game rule to be registered and enabled in the player's level.
        if (FoxAblazeGameRules.YOG_SOTHOTH_TRULY_UNIQUE == null
                || !player.level().getGameRules().getBoolean(FoxAblazeGameRules.YOG_SOTHOTH_TRULY_UNIQUE))
            return;

        ResourceLocation skillId = this.getRegistryName();
        MinecraftServer server = player.getServer();
        ServerLevel overworld = server == null ? null : server.overworld();
        if (skillId == null || overworld == null)
            return;

        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        UUID owner = unique.getOwner(skillId);
        // A slot that is free or already held by this player is written and marked dirty; a slot
        // owned by another player is left unchanged.
        if (owner == null || owner.equals(player.getUUID())) {
            unique.addSkill(skillId, player.getUUID());
            unique.markDirty();
        }
    }

    private void releaseUniqueOwnership(ServerPlayer player) {
        // Unlike claiming, release only checks that the rule is registered, not its current value,
        // so ownership can still be released after the rule is turned off.
        if (FoxAblazeGameRules.YOG_SOTHOTH_TRULY_UNIQUE == null)
            return;

        ResourceLocation skillId = this.getRegistryName();
        MinecraftServer server = player.getServer();
        ServerLevel overworld = server == null ? null : server.overworld();
        if (skillId == null || overworld == null)
            return;

        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        // Only the recorded owner can release the slot, so forgetting by a non-owner never clears
        // another player's claim.
        if (player.getUUID().equals(unique.getOwner(skillId))) {
            unique.removeSkill(skillId);
            unique.markDirty();
        }
    }

    /**
     * Returns null for mode 8 and any index outside 0-7; callers treat null as no child.
     */
    private static Route route(int mode) {
        return mode >= 0 && mode < ROUTES.size() ? ROUTES.get(mode) : null;
    }

    /**
     * floorMod keeps the result in 0-8 even for negative input, for example -10 becomes 8.
     */
    private static int sanitizeMode(int mode) {
        return Math.floorMod(mode, MODE_COUNT);
    }

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    private record Route(ResourceLocation skillId, int childMode) {
        /**
         * The child is looked up in the registry on every call, not cached in the record.
         */
        Skill skill() {
            return YogSothothSkill.skill(this.skillId);
        }
    }
}
