/*
 * Runs an automatic combat mode for a player who owns the Ciel skill, driven from the server-side
 * player tick while CielState reports the takeover as on. Each active tick drains magicules every
 * 20 game ticks, picks a target, swaps the best-scoring weapon into the hand, sets sprint, and
 * attacks when in reach. On interval ticks it also starts skills from the active ability preset as
 * held skills, which later ticks release or cancel. Manual attacks, interactions and block breaks
 * are cancelled during the takeover, except actions run through the runAutomated helpers, which
 * set a thread-local flag the handlers check. Per-player state sits in static UUID-keyed maps that
 * cleanupAutomation clears together, while the Ciel skill's tag carries the on flag, target id,
 * move and sprint flags to the client through syncSkillState.
 */
package com.galroro.ability.skill.ciel;

import com.galroro.config.CielConfig;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "galroro")
public final class CielEmergencyController {
    /**
     * Boolean key in the Ciel skill tag that isClientTakeover reads; syncTakeoverState writes it,
     * and only that method changes it.
     */
    public static final String TAKEOVER_SYNC_TAG = "CielEmergencyTakeover";
    /**
     * Int key holding the target entity id, or NO_TARGET; syncTakeoverState resets it and
     * updateClientControlState rewrites it only when it changes.
     */
    public static final String TAKEOVER_TARGET_TAG = "CielEmergencyTarget";
    /**
     * Boolean key for whether the player should advance on the target, written alongside the
     * target id by updateClientControlState.
     */
    public static final String TAKEOVER_MOVE_TAG = "CielEmergencyMove";
    /**
     * Boolean key for sprinting, true only when advancing toward a far or unseen target.
     */
    public static final String TAKEOVER_SPRINT_TAG = "CielEmergencySprint";
    /**
     * The three legacy keys are never written here; removeLegacyEscapeState deletes them, and
     * their mere presence makes updateClientControlState rewrite and resync the tag.
     */
    private static final String LEGACY_TAKEOVER_ESCAPE_JUMP_TAG = "CielEmergencyEscapeJump";
    private static final String LEGACY_TAKEOVER_ESCAPE_SNEAK_TAG = "CielEmergencyEscapeSneak";
    private static final String LEGACY_TAKEOVER_ESCAPE_DIRECTION_TAG = "CielEmergencyEscapeDirection";

    /**
     * Skill tag marking melee skills: only these are auto-cast while the target is in melee reach,
     * and only their holds survive processAutoHolds in reach.
     */
    private static final TagKey<ManasSkill> CIEL_TAKEOVER_MELEE = TagKey.create(
            SkillAPI.getSkillRegistryKey(),
            ResourceLocation.fromNamespaceAndPath("galroro", "ciel_takeover_melee")
    );
    /**
     * Sentinel used in CURRENT_TARGETS lookups, TakeoverWeaponState.targetId and the synced target
     * key when there is no target.
     */
    private static final int NO_TARGET = -1;

    /**
     * Per-thread flag, false by default, set true only inside runAutomated, runAutomatedAction and
     * runAutomatedBoolean; the cancel handlers let an action through while it is true.
     */
    private static final ThreadLocal<Boolean> AUTOMATED_ACTION = ThreadLocal.withInitial(() -> false);
    /**
     * Players whose takeover has been initialised; a true result from add marks the first active
     * tick of a session in onPlayerTick.
     */
    private static final Set<UUID> ACTIVE_PLAYERS = new HashSet<>();
    /**
     * Held skills started by autoCastPreset, each with a release time; the entry is removed once
     * its list becomes empty.
     */
    private static final Map<UUID, List<AutoHold>> AUTO_HOLDS = new HashMap<>();
    /**
     * Round-robin position in the active preset's slot list where the next auto-cast search
     * begins.
     */
    private static final Map<UUID, Integer> NEXT_AUTO_SLOT = new HashMap<>();
    /**
     * Game time at which the next magicule drain is due, set 20 ticks ahead after each drain.
     */
    private static final Map<UUID, Long> NEXT_DRAIN_TIME = new HashMap<>();
    /**
     * Stores the entity id rather than the entity, so each tick resolves it through the level and
     * a removed entity resolves to null.
     */
    private static final Map<UUID, Integer> CURRENT_TARGETS = new HashMap<>();
    /**
     * Earliest game time for the next area scan; retaliation also moves it forward, so scans are
     * throttled to the refresh interval.
     */
    private static final Map<UUID, Long> NEXT_TARGET_SCAN_TIME = new HashMap<>();
    /**
     * Weapon-swap bookkeeping per player, needed to undo an inventory swap and restore the
     * original hotbar selection.
     */
    private static final Map<UUID, TakeoverWeaponState> TAKEOVER_WEAPONS = new HashMap<>();

    static {
        // Runs once, when this class is first loaded, which registering it as an event subscriber
        // triggers.
        CielPassiveHandler.init();
    }

    private CielEmergencyController() {
    }

    /**
     * Flips the takeover state and clears automation in both directions, so switching on starts
     * fresh: the next tick finds the player missing from ACTIVE_PLAYERS and runs first-tick setup.
     * Returns the new state.
     */
    public static boolean toggle(ServerPlayer player, ManasSkillInstance ciel) {
        boolean active = CielState.toggleEmergencyTakeover(player);
        cleanupAutomation(player);
        syncTakeoverState(player, ciel, active);
        return active;
    }

    /**
     * True only while the current thread is inside one of the runAutomated helpers.
     */
    public static boolean isAutomatedAction() {
        return AUTOMATED_ACTION.get();
    }

    /**
     * Reads the synced tag rather than CielState; false when the player lacks Ciel, has no tag, or
     * the key is missing.
     */
    public static boolean isClientTakeover(Player player) {
        ManasSkillInstance ciel = getCielInstance(player);
        return ciel != null && ciel.getTag() != null && ciel.getTag().getBoolean(TAKEOVER_SYNC_TAG);
    }

    /**
     * Returns NO_TARGET when the player lacks Ciel, has no tag, or the key is missing or not an
     * int.
     */
    public static int getClientTargetId(Player player) {
        ManasSkillInstance ciel = getCielInstance(player);
        if (ciel == null || ciel.getTag() == null || !ciel.getTag().contains(TAKEOVER_TARGET_TAG, Tag.TAG_INT)) {
            return NO_TARGET;
        }
        return ciel.getTag().getInt(TAKEOVER_TARGET_TAG);
    }

    /**
     * False unless the synced move flag is present and true.
     */
    public static boolean shouldClientAdvance(Player player) {
        ManasSkillInstance ciel = getCielInstance(player);
        return ciel != null && ciel.getTag() != null && ciel.getTag().getBoolean(TAKEOVER_MOVE_TAG);
    }

    /**
     * False unless the synced sprint flag is present and true.
     */
    public static boolean shouldClientSprint(Player player) {
        ManasSkillInstance ciel = getCielInstance(player);
        return ciel != null && ciel.getTag() != null && ciel.getTag().getBoolean(TAKEOVER_SPRINT_TAG);
    }

    /**
     * Null when the player does not have the Ciel skill.
     */
    private static ManasSkillInstance getCielInstance(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.CIEL.get()).orElse(null);
    }

    /**
     * Handles only server players, after their tick; client-side players return at once.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Attribute refresh runs every 20 ticks whether or not the takeover is on.
        if (player.tickCount % 20 == 0) {
            CielPassiveHandler.refreshAttributes(player);
        }

        // While off, clear any automation still registered and any client flag still true; both
        // checks skip work when nothing is left over.
        if (!CielState.isEmergencyTakeover(player)) {
            if (ACTIVE_PLAYERS.contains(player.getUUID())) {
                cleanupAutomation(player);
            }
            if (isClientTakeover(player)) {
                syncTakeoverState(player, null, false);
            }
            return;
        }

        // Death, spectator mode or losing permanent Ciel ends the takeover with the
        // switched-to-normal message.
        if (!player.isAlive() || player.isSpectator() || !CielPassiveHandler.hasPermanentCiel(player)) {
            stopTakeover(player);
            return;
        }

        // First active tick: drop held skills that automation did not start so only its own holds
        // remain, sync the on flag, and schedule the first drain 20 ticks later.
        if (ACTIVE_PLAYERS.add(player.getUUID())) {
            cancelUnmanagedHeldSkills(player);
            syncTakeoverState(player, null, true);
            NEXT_DRAIN_TIME.put(player.getUUID(), player.level().getGameTime() + 20L);
        }

        CielConfig.CielSettings config = CielConfig.settings();
        long now = player.level().getGameTime();
        // The fallback of now + 20 only applies if the entry is missing; first-tick setup normally
        // writes it.
        long nextDrainTime = NEXT_DRAIN_TIME.getOrDefault(player.getUUID(), now + 20L);
        if (now >= nextDrainTime) {
            NEXT_DRAIN_TIME.put(player.getUUID(), now + 20L);
            // A failed drain stops the takeover without the normal message and shows the red
            // insufficient-magicule message instead.
            if (!drainMagicules(player, config)) {
                forceStop(player, false);
                player.displayClientMessage(Component.translatable("galroro.skill.ciel.takeover.insufficient_magicule")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
        }

        // Without a target, due holds are still released, client flags are cleared and sprint is
        // turned off.
        LivingEntity target = selectPursuitTarget(player, config, now);
        if (target == null) {
            processAutoHolds(player, false);
            updateClientControlState(player, null, false, false);
            applyMovementControl(player, false, false, false);
            return;
        }

        // Weapon selection runs before the attack checks so any attack this tick uses the chosen
        // weapon, or waits a tick after a change.
        prepareStrongestWeapon(player, target, now, config);

        // Example: stop distance 3 and sprint distance 8 with a visible target 5 blocks away and
        // out of reach gives 25 > 9, so advance, but 25 < 64, so no sprint. An unseen target
        // always gives advance and sprint.
        double meleeStopDistance = Math.max(1.0D, config.takeoverMeleeStopDistance);
        double targetDistance = player.distanceToSqr(target);
        boolean canSeeTarget = player.hasLineOfSight(target);
        // Melee needs both line of sight and the player's own interaction reach with no extra
        // range.
        boolean canMeleeAttack = canSeeTarget && player.canInteractWithEntity(target, 0.0D);
        boolean shouldAdvance = !canMeleeAttack && (targetDistance > meleeStopDistance * meleeStopDistance || !canSeeTarget);
        double sprintDistance = Math.max(meleeStopDistance, config.takeoverSprintDistance);
        boolean shouldSprint = shouldAdvance && (targetDistance > sprintDistance * sprintDistance || !canSeeTarget);
        // Passing the melee flag makes processAutoHolds cancel non-melee holds once the target is
        // in reach.
        processAutoHolds(player, canMeleeAttack);
        updateClientControlState(player, target, shouldAdvance, shouldSprint);
        applyMovementControl(player, shouldAdvance, shouldSprint, false);
        // tryWeaponAttack can still decline, right after a weapon change or while attack strength
        // is below 0.9.
        if (canMeleeAttack) {
            tryWeaponAttack(player, target);
        }

        // Intervals are clamped to at least 1 to avoid modulo by zero; an interval of 10 fires on
        // ticks whose tickCount is a multiple of 10.
        int killAuraInterval = Math.max(1, config.killAuraIntervalTicks);
        int autoCastInterval = Math.max(1, config.autoCastIntervalTicks);
        boolean killAuraTick = player.tickCount % killAuraInterval == 0;
        boolean autoCastTick = player.tickCount % autoCastInterval == 0;
        if (!killAuraTick && !autoCastTick) {
            return;
        }

        // When configured, line of sight gates both the aura pulse and auto-casting.
        if (config.autoCastRequireLineOfSight && !canSeeTarget) {
            return;
        }

        // The aura pulse runs only out of melee reach, because in reach the weapon attack above
        // has already been tried this tick.
        if (killAuraTick && !canMeleeAttack) {
            pulseKillingAura(player, target, config);
        }
        if (autoCastTick) {
            autoCastPreset(player, target, config, canMeleeAttack);
        }
    }

    /**
     * Cancels player attacks during takeover; tryWeaponAttack runs player.attack with the
     * automated flag set so its own attack passes.
     */
    @SubscribeEvent
    public static void onManualAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && CielState.isEmergencyTakeover(player)
                && !isAutomatedAction()) {
            event.setCanceled(true);
        }
    }

    /**
     * Highest priority puts the cancellation and FAIL result ahead of lower-priority listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onManualEntityInteractSpecific(
            PlayerInteractEvent.EntityInteractSpecific event) {
        // Each manual interaction handler shares the predicate in shouldCancelManualInteraction.
        if (!shouldCancelManualInteraction(event)) {
            return;
        }
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onManualEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!shouldCancelManualInteraction(event)) {
            return;
        }
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onManualRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!shouldCancelManualInteraction(event)) {
            return;
        }
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onManualRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!shouldCancelManualInteraction(event)) {
            return;
        }
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    /**
     * Left-click on a block is only cancelled; no cancellation result is set here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onManualLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (shouldCancelManualInteraction(event)) {
            event.setCanceled(true);
        }
    }

    /**
     * True for a server player in takeover whose action is not running under the automated flag.
     */
    private static boolean shouldCancelManualInteraction(PlayerInteractEvent event) {
        return event.getEntity() instanceof ServerPlayer player
                && CielState.isEmergencyTakeover(player)
                && !isAutomatedAction();
    }

    /**
     * Block breaking uses the same takeover and automation test as the interaction handlers.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player
                && CielState.isEmergencyTakeover(player)
                && !isAutomatedAction()) {
            event.setCanceled(true);
        }
    }

    /**
     * Clears maps and restores any weapon swap, but does not change CielState.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanupAutomation(player);
        }
    }

    /**
     * Changing dimension turns the takeover off fully, with no message.
     */
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            forceStop(player, false);
        }
    }

    /**
     * Only sprinting is applied on the server, and only when both moving and sprinting; the move
     * flag reaches the client only through updateClientControlState.
     */
    private static void applyMovementControl(
            ServerPlayer player, boolean shouldMove, boolean shouldSprint, boolean shouldJump) {
        player.setSprinting(shouldMove && shouldSprint);
    }

    /**
     * Priority: the last attacker if it qualifies and is in range, then the current target if
     * still hostile and in range, then a fresh nearest-hostile scan when the throttle allows.
     * Range is clamped to at least 1 and squared, so 16 blocks becomes 256.
     */
    private static LivingEntity selectPursuitTarget(ServerPlayer player, CielConfig.CielSettings config, long now) {
        UUID playerId = player.getUUID();
        double maxRangeSquared = Math.max(1.0D, config.takeoverTargetRange);
        maxRangeSquared *= maxRangeSquared;

        // Retaliation accepts any living, non-allied attacker, not only hostile types, as
        // isRetaliationTarget shows.
        LivingEntity attacker = player.getLastHurtByMob();
        if (attacker != null && isRetaliationTarget(
                player, attacker, config.autoCastTargetsPlayers)
                && player.distanceToSqr(attacker) <= maxRangeSquared) {
            CURRENT_TARGETS.put(playerId, attacker.getId());
            // Retaliation pushes the scan time forward too, so a later fallback does not rescan at
            // once.
            NEXT_TARGET_SCAN_TIME.put(playerId, now + Math.max(1, config.takeoverTargetRefreshTicks));
            return attacker;
        }

        // Ids are resolved each tick; an unloaded or removed entity gives null and fails the
        // check.
        int currentId = CURRENT_TARGETS.getOrDefault(playerId, NO_TARGET);
        Entity currentEntity = currentId == NO_TARGET ? null : player.level().getEntity(currentId);
        LivingEntity current = currentEntity instanceof LivingEntity living ? living : null;
        boolean currentValid = current != null
                && isHostileTarget(player, current, config.autoCastTargetsPlayers)
                && player.distanceToSqr(current) <= maxRangeSquared;
        if (currentValid) {
            return current;
        }

        // An invalid current target is dropped before the throttle check, so until the next scan
        // time this returns null.
        CURRENT_TARGETS.remove(playerId);
        long nextScanTime = NEXT_TARGET_SCAN_TIME.getOrDefault(playerId, 0L);
        if (now < nextScanTime) {
            return null;
        }

        LivingEntity selected = findNearestHostileTarget(
                player, Math.max(1.0D, config.takeoverTargetRange), config.autoCastTargetsPlayers);
        if (selected == null) {
            CURRENT_TARGETS.remove(playerId);
        } else {
            CURRENT_TARGETS.put(playerId, selected.getId());
        }
        // The scan time is set whether or not a target was found, so failed scans repeat at most
        // once per refresh interval.
        NEXT_TARGET_SCAN_TIME.put(playerId, now + Math.max(1, config.takeoverTargetRefreshTicks));
        return selected;
    }

    /**
     * Writes and syncs only when the target, move or sprint value changed, or a legacy key still
     * needs removing, so unchanged ticks send nothing.
     */
    private static void updateClientControlState(
            ServerPlayer player, LivingEntity target, boolean shouldMove, boolean shouldSprint) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance ciel = storage.getSkill(GalroRoSkills.CIEL.get()).orElse(null);
        if (ciel == null) {
            return;
        }

        int targetId = target == null ? NO_TARGET : target.getId();
        CompoundTag tag = ciel.getOrCreateTag();
        // getInt and getBoolean return 0 and false for missing keys, so a fresh tag compares as
        // target id 0 with both flags false.
        if (tag.getInt(TAKEOVER_TARGET_TAG) == targetId
                && tag.getBoolean(TAKEOVER_MOVE_TAG) == shouldMove
                && tag.getBoolean(TAKEOVER_SPRINT_TAG) == shouldSprint
                && !tag.contains(LEGACY_TAKEOVER_ESCAPE_JUMP_TAG)
                && !tag.contains(LEGACY_TAKEOVER_ESCAPE_SNEAK_TAG)
                && !tag.contains(LEGACY_TAKEOVER_ESCAPE_DIRECTION_TAG)) {
            return;
        }

        tag.putInt(TAKEOVER_TARGET_TAG, targetId);
        tag.putBoolean(TAKEOVER_MOVE_TAG, shouldMove);
        tag.putBoolean(TAKEOVER_SPRINT_TAG, shouldSprint);
        removeLegacyEscapeState(tag);
        syncSkillState(player, storage, ciel);
    }

    /**
     * Cost is a percentage of maximum magicules per drain: max 1000 at 2 percent costs 20. Fails
     * when max is zero or less, or when current magicules fall short of the cost by more than a
     * tiny tolerance.
     */
    private static boolean drainMagicules(ServerPlayer player, CielConfig.CielSettings config) {
        double max = Math.max(0.0D, EnergyHelper.getMaxMagicule(player));
        // The percent is clamped to 0–100, so a drain never costs more than the maximum.
        double percent = Mth.clamp(config.takeoverDrainPercentPerSecond, 0.0D, 100.0D);
        double cost = max * percent / 100.0D;
        IExistence existence = TensuraStorages.getExistenceFrom(player);

        if (max <= 0.0D || existence.getMagicule() + 0.0000001D < cost) {
            return false;
        }

        // Clamped at zero, then marked dirty and synced so the client sees the new amount.
        existence.setMagicule(Math.max(0.0D, existence.getMagicule() - cost));
        existence.markDirty();
        ((StorageHolder) player).manasCore$sync(player);
        return true;
    }

    /**
     * A pulse is one weapon attack on the current target, and only if it lies within the aura
     * radius.
     */
    private static void pulseKillingAura(ServerPlayer player, LivingEntity target, CielConfig.CielSettings config) {
        double radius = Math.max(0.0D, config.killAuraRadius);
        if (player.distanceToSqr(target) > radius * radius) {
            return;
        }

        tryWeaponAttack(player, target);
    }

    /**
     * Declines until readyAtTime, which is one tick after a weapon change, and while attack
     * strength is under 0.9. Otherwise it swings and attacks under the automated flag so the
     * cancel handlers let it through, and returns true.
     */
    private static boolean tryWeaponAttack(ServerPlayer player, LivingEntity target) {
        TakeoverWeaponState weaponState = TAKEOVER_WEAPONS.get(player.getUUID());
        if (weaponState != null && player.level().getGameTime() < weaponState.readyAtTime) {
            return false;
        }

        if (player.getAttackStrengthScale(0.5F) < 0.9F) {
            return false;
        }

        runAutomated(() -> {
            player.swing(InteractionHand.MAIN_HAND, true);
            player.attack(target);
        });
        return true;
    }

    /**
     * Keeps the best weapon in hand for the current target, rescoring only when the refresh time
     * arrives or the target changes. When the option is off, any swap is undone and the state
     * discarded.
     */
    private static void prepareStrongestWeapon(
            ServerPlayer player, LivingEntity target, long now, CielConfig.CielSettings config) {
        if (!config.takeoverUseStrongestWeapon) {
            restoreTakeoverWeapon(player);
            return;
        }

        Inventory inventory = player.getInventory();
        // A new state records the currently selected slot as the one to return to when the
        // takeover ends.
        TakeoverWeaponState weaponState = TAKEOVER_WEAPONS.computeIfAbsent(
                player.getUUID(), ignored -> new TakeoverWeaponState(inventory.selected));
        // A target change forces an immediate rescore, because scores depend on the target.
        if (weaponState.targetId != target.getId()) {
            weaponState.targetId = target.getId();
            weaponState.nextRefreshTime = now;
        }
        // Between rescores the equipped slot is reselected in case the selection moved; if that
        // changed it, attacks wait one tick.
        if (now < weaponState.nextRefreshTime) {
            if (selectHotbarSlot(player, weaponState.equippedHotbarSlot)) {
                weaponState.readyAtTime = now + 1L;
            }
            return;
        }

        int strongestSlot = findStrongestWeaponSlot(player, target);
        // If the swapped-in weapon is no longer best, the swap is undone first and the equip
        // retried next tick from the restored inventory.
        if (weaponState.inventorySwapped && strongestSlot != weaponState.equippedHotbarSlot) {
            restoreWeaponSwap(player, weaponState);
            weaponState.readyAtTime = now + 1L;
            weaponState.nextRefreshTime = now + 1L;
            return;
        }

        boolean changed = equipWeaponSlot(player, weaponState, strongestSlot);
        // Refresh interval is clamped to 1–200 ticks; after a change it rechecks one tick later.
        int refreshInterval = Mth.clamp(config.takeoverWeaponRefreshTicks, 1, 200);
        weaponState.nextRefreshTime = now + (changed ? 1L : refreshInterval);
        if (changed) {
            weaponState.readyAtTime = now + 1L;
        }
    }

    /**
     * Starts from the selected slot and scans every main-inventory slot, hotbar included, skipping
     * empty stacks, then checks the off-hand last. Only a strictly better score replaces the best,
     * so ties keep the selected item or the earlier slot.
     */
    private static int findStrongestWeaponSlot(ServerPlayer player, LivingEntity target) {
        Inventory inventory = player.getInventory();
        int bestSlot = inventory.selected;
        WeaponScore bestScore = scoreWeapon(player, target, inventory.getItem(bestSlot), bestSlot);
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            if (slot == inventory.selected) {
                continue;
            }
            ItemStack candidate = inventory.getItem(slot);
            if (candidate.isEmpty()) {
                continue;
            }

            WeaponScore candidateScore = scoreWeapon(player, target, candidate, slot);
            if (candidateScore.isBetterThan(bestScore)) {
                bestScore = candidateScore;
                bestSlot = slot;
            }
        }

        ItemStack offhand = inventory.getItem(Inventory.SLOT_OFFHAND);
        if (!offhand.isEmpty()) {
            WeaponScore offhandScore = scoreWeapon(player, target, offhand, Inventory.SLOT_OFFHAND);
            if (offhandScore.isBetterThan(bestScore)) {
                bestSlot = Inventory.SLOT_OFFHAND;
            }
        }
        return bestSlot;
    }

    /**
     * Estimates the damage the item would deal from the main hand: hypothetical attack damage,
     * enchantment changes against this target, and the item's own bonus. Attack speed is the
     * tie-breaker. A non-finite value becomes negative infinity, so it loses to any finite one.
     */
    private static WeaponScore scoreWeapon(
            ServerPlayer player, LivingEntity target, ItemStack weapon, int sourceSlot) {
        double baseDamage = hypotheticalAttributeValue(player, weapon, sourceSlot, Attributes.ATTACK_DAMAGE);
        DamageSource attackSource = player.damageSources().playerAttack(player);
        float enchantedDamage = EnchantmentHelper.modifyDamage(
                player.serverLevel(), weapon, target, attackSource, (float) baseDamage);
        double itemBonus = weapon.getItem().getAttackDamageBonus(target, (float) baseDamage, attackSource);
        double attackSpeed = hypotheticalAttributeValue(player, weapon, sourceSlot, Attributes.ATTACK_SPEED);
        double finalDamage = enchantedDamage + itemBonus;
        if (!Double.isFinite(finalDamage)) {
            finalDamage = Double.NEGATIVE_INFINITY;
        }
        if (!Double.isFinite(attackSpeed)) {
            attackSpeed = Double.NEGATIVE_INFINITY;
        }
        return new WeaponScore(finalDamage, attackSpeed);
    }

    /**
     * Recomputes the attribute as if the weapon were held. Modifiers from the current main-hand
     * item are removed; for an off-hand candidate the off-hand item's modifiers are removed and
     * the main-hand item's are re-added for the off-hand, matching the swap equipWeaponSlot would
     * make.
     */
    private static double hypotheticalAttributeValue(
            ServerPlayer player, ItemStack weapon, int sourceSlot, Holder<Attribute> attribute) {
        AttributeInstance attributeInstance = player.getAttribute(attribute);
        if (attributeInstance == null) {
            return 0.0D;
        }

        Set<ResourceLocation> replacedMainHandIds = new HashSet<>();
        collectModifierIds(player.getMainHandItem(), EquipmentSlot.MAINHAND, attribute, replacedMainHandIds);
        if (sourceSlot == Inventory.SLOT_OFFHAND) {
            collectModifierIds(player.getOffhandItem(), EquipmentSlot.OFFHAND, attribute, replacedMainHandIds);
        }

        // Keyed by modifier id, so a candidate modifier with the same id replaces the player's
        // existing one instead of stacking.
        Map<ResourceLocation, AttributeModifier> modifiers = new HashMap<>();
        for (AttributeModifier modifier : attributeInstance.getModifiers()) {
            if (!replacedMainHandIds.contains(modifier.id())) {
                modifiers.put(modifier.id(), modifier);
            }
        }

        if (sourceSlot == Inventory.SLOT_OFFHAND) {
            collectStackModifiers(player.getMainHandItem(), EquipmentSlot.OFFHAND, attribute, modifiers);
        }
        collectStackModifiers(weapon, EquipmentSlot.MAINHAND, attribute, modifiers);

        // Applies the three operations in order. Example: base 1 plus additions of 6 gives 7, a
        // base multiplier of 0.5 adds 3.5 for 10.5, and a total multiplier of 0.2 gives 12.6.
        double base = attributeInstance.getBaseValue();
        double value = base;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                value += modifier.amount();
            }
        }
        double totalBeforeMultipliers = value;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                value += totalBeforeMultipliers * modifier.amount();
            }
        }
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                value *= 1.0D + modifier.amount();
            }
        }
        // sanitizeValue clamps the result to the attribute's allowed range.
        return attribute.value().sanitizeValue(value);
    }

    /**
     * Gathers ids of the stack's modifiers for this attribute in the given slot, for removal.
     */
    private static void collectModifierIds(
            ItemStack stack,
            EquipmentSlot slot,
            Holder<Attribute> attribute,
            Set<ResourceLocation> destination) {
        stack.forEachModifier(slot, (modifierAttribute, modifier) -> {
            if (modifierAttribute.equals(attribute)) {
                destination.add(modifier.id());
            }
        });
    }

    /**
     * Adds the stack's modifiers for this attribute, overwriting any entry with the same id.
     */
    private static void collectStackModifiers(
            ItemStack stack,
            EquipmentSlot slot,
            Holder<Attribute> attribute,
            Map<ResourceLocation, AttributeModifier> destination) {
        stack.forEachModifier(slot, (modifierAttribute, modifier) -> {
            if (modifierAttribute.equals(attribute)) {
                destination.put(modifier.id(), modifier);
            }
        });
    }

    /**
     * Returns true when the selection or inventory changed, which makes the caller delay the
     * attack one tick. Any earlier swap is undone before a new one, so at most one swap is
     * outstanding.
     */
    private static boolean equipWeaponSlot(
            ServerPlayer player, TakeoverWeaponState weaponState, int sourceSlot) {
        Inventory inventory = player.getInventory();
        int currentSlot = weaponState.equippedHotbarSlot;
        if (sourceSlot == currentSlot) {
            return selectHotbarSlot(player, currentSlot);
        }

        if (weaponState.inventorySwapped) {
            restoreWeaponSwap(player, weaponState);
        }

        // A hotbar weapon only needs selecting; changed is computed first because selectHotbarSlot
        // changes selected.
        if (Inventory.isHotbarSlot(sourceSlot)) {
            boolean changed = inventory.selected != sourceSlot;
            weaponState.equippedHotbarSlot = sourceSlot;
            selectHotbarSlot(player, sourceSlot);
            return changed;
        }

        // A weapon outside the hotbar trades places with the stack in the selected hotbar slot,
        // and both stacks are kept by reference to check before undoing.
        int activeHotbarSlot = inventory.selected;
        ItemStack sourceWeapon = inventory.getItem(sourceSlot);
        ItemStack hotbarStack = inventory.getItem(activeHotbarSlot);
        inventory.setItem(activeHotbarSlot, sourceWeapon);
        inventory.setItem(sourceSlot, hotbarStack);

        weaponState.inventorySwapped = true;
        weaponState.swapSourceSlot = sourceSlot;
        weaponState.equippedHotbarSlot = activeHotbarSlot;
        weaponState.swappedWeapon = sourceWeapon;
        weaponState.displacedStack = hotbarStack;
        selectHotbarSlot(player, activeHotbarSlot);
        broadcastInventoryChanges(player);
        return true;
    }

    /**
     * Removes the state, undoes any swap and reselects the slot that was active when the state was
     * created.
     */
    private static void restoreTakeoverWeapon(ServerPlayer player) {
        TakeoverWeaponState weaponState = TAKEOVER_WEAPONS.remove(player.getUUID());
        if (weaponState == null) {
            return;
        }

        restoreWeaponSwap(player, weaponState);
        selectHotbarSlot(player, weaponState.originalSelectedSlot);
    }

    /**
     * Swaps back only if both slots still hold the same stack objects, compared by identity. If
     * the inventory changed meanwhile the items stay where they are, but the state is reset either
     * way.
     */
    private static void restoreWeaponSwap(ServerPlayer player, TakeoverWeaponState weaponState) {
        if (!weaponState.inventorySwapped) {
            return;
        }

        Inventory inventory = player.getInventory();
        ItemStack hotbarStack = inventory.getItem(weaponState.equippedHotbarSlot);
        ItemStack sourceStack = inventory.getItem(weaponState.swapSourceSlot);
        if (hotbarStack == weaponState.swappedWeapon && sourceStack == weaponState.displacedStack) {
            inventory.setItem(weaponState.equippedHotbarSlot, sourceStack);
            inventory.setItem(weaponState.swapSourceSlot, hotbarStack);
            broadcastInventoryChanges(player);
        }

        weaponState.inventorySwapped = false;
        weaponState.swapSourceSlot = -1;
        weaponState.equippedHotbarSlot = weaponState.originalSelectedSlot;
        weaponState.swappedWeapon = ItemStack.EMPTY;
        weaponState.displacedStack = ItemStack.EMPTY;
    }

    /**
     * Returns false for a non-hotbar slot or an already selected one; otherwise sends the
     * carried-item packet so the client selects the same slot.
     */
    private static boolean selectHotbarSlot(ServerPlayer player, int slot) {
        if (!Inventory.isHotbarSlot(slot) || player.getInventory().selected == slot) {
            return false;
        }

        player.getInventory().selected = slot;
        player.connection.send(new ClientboundSetCarriedItemPacket(slot));
        return true;
    }

    /**
     * Also broadcasts the open container when it is not the player's inventory menu.
     */
    private static void broadcastInventoryChanges(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        if (player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Mutable per-player swap state; swapSourceSlot is -1 and the stack fields are EMPTY whenever
     * no swap is outstanding.
     */
    private static final class TakeoverWeaponState {
        private final int originalSelectedSlot;
        private int equippedHotbarSlot;
        private int swapSourceSlot = -1;
        private boolean inventorySwapped;
        private ItemStack swappedWeapon = ItemStack.EMPTY;
        private ItemStack displacedStack = ItemStack.EMPTY;
        private int targetId = NO_TARGET;
        /**
         * Zero at creation, so the first attack is not delayed.
         */
        private long readyAtTime;
        private long nextRefreshTime;

        private TakeoverWeaponState(int originalSelectedSlot) {
            this.originalSelectedSlot = originalSelectedSlot;
            this.equippedHotbarSlot = originalSelectedSlot;
        }
    }

    /**
     * Damage decides first and speed breaks exact damage ties; the comparison is strict, so equal
     * scores do not count as better.
     */
    private record WeaponScore(double attackDamage, double attackSpeed) {
        private boolean isBetterThan(WeaponScore other) {
            int damageComparison = Double.compare(this.attackDamage, other.attackDamage);
            return damageComparison > 0
                    || damageComparison == 0 && this.attackSpeed > other.attackSpeed;
        }
    }

    /**
     * Tries preset slots round-robin from NEXT_AUTO_SLOT, starting at most
     * autoCastMaxSkillsPerCycle skills; 0 disables casting. Example: 4 slots, next index 2,
     * maximum 2 tries slots 2, 3, 0, 1 and stops after two successes.
     */
    private static void autoCastPreset(
            ServerPlayer player, LivingEntity target, CielConfig.CielSettings config, boolean meleeRange) {
        IAbility abilityStorage = TensuraStorages.getAbilityFrom(player);
        List<AbilitySlot> slots = abilityStorage.getAbilitySlots(abilityStorage.getActivePreset());
        if (slots.isEmpty()) {
            return;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        int nextIndex = NEXT_AUTO_SLOT.getOrDefault(player.getUUID(), 0);
        // floorMod keeps the saved index valid if the preset has shrunk.
        nextIndex = Math.floorMod(nextIndex, slots.size());

        int activatedCount = 0;
        int maxActivations = Math.max(0, config.autoCastMaxSkillsPerCycle);
        for (int offset = 0; offset < slots.size() && activatedCount < maxActivations; offset++) {
            int slotIndex = (nextIndex + offset) % slots.size();
            AbilitySlot slot = slots.get(slotIndex);
            ManasSkill skill = slot.getSkill();
            if (skill == null || skill == GalroRoSkills.CIEL.get()) {
                continue;
            }

            ManasSkillInstance instance = storage.getSkill(skill).orElse(null);
            int mode = slot.getMode();
            boolean skillIsMelee = instance != null && instance.is(CIEL_TAKEOVER_MELEE);
            // Skips invalid modes, non-melee skills while in reach, skills already held in that
            // mode, and skills on cooldown that cannot ignore it.
            if (instance != null
                    && mode >= 0
                    && mode < instance.getModes()
                    && (!meleeRange || skillIsMelee)
                    && !TickingSkill.isTickingSkill(player, skill, mode)
                    && (!instance.onCoolDown(mode) || instance.canIgnoreCoolDown(player, mode))) {
                // The player faces the target only for the start call; finally restores the
                // rotation even if the call throws.
                RotationSnapshot originalRotation = aimForSkillActivation(player, target);
                boolean activated;
                try {
                    activated = runAutomatedBoolean(() -> storage.startHoldSkill(instance, slotIndex, mode));
                } finally {
                    originalRotation.restore(player);
                }
                if (activated) {
                    // The hold is released at least one tick later, and the preset slot index
                    // serves as its key number.
                    long releaseTime = player.level().getGameTime()
                            + Math.max(1, config.autoCastHoldTicks);
                    AUTO_HOLDS.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>())
                            .add(new AutoHold(instance.getSkillId(), slotIndex, mode, releaseTime, skillIsMelee));
                    // The next cycle begins after the last slot that activated.
                    NEXT_AUTO_SLOT.put(player.getUUID(), (slotIndex + 1) % slots.size());
                    activatedCount++;
                }
            }
        }
    }

    /**
     * In reach, non-melee holds are cancelled without release. Otherwise a due hold is released
     * under the automated flag if still held, and dropped whether or not it was.
     */
    private static void processAutoHolds(ServerPlayer player, boolean meleeRange) {
        List<AutoHold> holds = AUTO_HOLDS.get(player.getUUID());
        if (holds == null || holds.isEmpty()) {
            return;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        long now = player.level().getGameTime();
        holds.removeIf(hold -> {
            if (meleeRange && !hold.melee()) {
                cancelAutoHoldWithoutRelease(player, storage, hold);
                return true;
            }
            if (now < hold.releaseTime()) {
                return false;
            }

            ManasSkillInstance instance = storage.getSkill(hold.skillId()).orElse(null);
            if (instance == null) {
                return true;
            }

            boolean held = storage.getHeldSkills().stream()
                    .anyMatch(active -> active.matches(instance.getSkill(), hold.mode(), hold.keyNumber()));
            if (held) {
                runAutomated(() -> storage.handleSkillRelease(
                        instance, hold.keyNumber(), hold.mode(), false));
            }
            return true;
        });
        if (holds.isEmpty()) {
            AUTO_HOLDS.remove(player.getUUID());
        }
    }

    /**
     * Removes the matching held entry directly, skipping handleSkillRelease; modifiers are removed
     * and state marked dirty only if an entry was actually removed.
     */
    private static void cancelAutoHoldWithoutRelease(
            ServerPlayer player, SkillStorage storage, AutoHold hold) {
        ManasSkillInstance instance = storage.getSkill(hold.skillId()).orElse(null);
        if (instance == null) {
            return;
        }

        boolean removed = storage.getHeldSkills().removeIf(
                active -> active.matches(instance.getSkill(), hold.mode(), hold.keyNumber()));
        if (!removed) {
            return;
        }

        instance.removeAttributeModifiers(player, hold.mode());
        instance.markDirty();
        storage.markDirty();
    }

    /**
     * Removes the map entry first, so nothing can process these holds again.
     */
    private static void cancelAllAutoHoldsWithoutRelease(ServerPlayer player) {
        List<AutoHold> holds = AUTO_HOLDS.remove(player.getUUID());
        if (holds == null) {
            return;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (AutoHold hold : holds) {
            cancelAutoHoldWithoutRelease(player, storage, hold);
        }
    }

    /**
     * The box is a cube around the player, so the squared-distance check trims its corners: with
     * range 10, an entity 12 blocks away gives 144 > 100 and is skipped. Using <= means the later
     * of equal-distance candidates wins.
     */
    private static LivingEntity findNearestHostileTarget(
            ServerPlayer player, double range, boolean includePlayers) {
        double searchRange = Math.max(1.0D, range);
        double closestDistance = searchRange * searchRange;
        LivingEntity closest = null;

        AABB area = player.getBoundingBox().inflate(searchRange);
        for (LivingEntity candidate : player.level().getEntitiesOfClass(
                LivingEntity.class, area, entity -> isHostileTarget(player, entity, includePlayers))) {
            double distance = player.distanceToSqr(candidate);
            if (distance <= closestDistance) {
                closestDistance = distance;
                closest = candidate;
            }
        }
        return closest;
    }

    /**
     * Excludes self, dead entities and allies. Players count only when enabled and not in creative
     * or spectator mode; monsters count by tag, category or Enemy.
     */
    private static boolean isHostileTarget(ServerPlayer player, LivingEntity candidate, boolean includePlayers) {
        if (candidate == player || !candidate.isAlive()) {
            return false;
        }
        if (player.isAlliedTo(candidate)
                || candidate.isAlliedTo(player)
                || SubordinateHelper.isSubordinate(player, candidate)) {
            return false;
        }

        if (candidate instanceof Player targetPlayer) {
            return includePlayers && !targetPlayer.isCreative() && !targetPlayer.isSpectator();
        }

        if (candidate.getType().is(TensuraEntityTags.HOSTILE_MONSTER)
                || candidate.getType().getCategory() == MobCategory.MONSTER
                || candidate instanceof Enemy) {
            return true;
        }

        // Other mobs count only while targeting the player, or having hurt, been hurt by, or been
        // attacked by the player.
        if (candidate instanceof Mob mob) {
            return mob.getTarget() == player
                    || mob.getLastHurtByMob() == player
                    || mob.getLastHurtMob() == player
                    || mob.getLastAttacker() == player;
        }
        return false;
    }

    /**
     * Same exclusions as isHostileTarget, but any other living entity qualifies, since this is
     * only used for the player's last attacker.
     */
    private static boolean isRetaliationTarget(
            ServerPlayer player, LivingEntity candidate, boolean includePlayers) {
        if (candidate == player || !candidate.isAlive()) {
            return false;
        }
        if (player.isAlliedTo(candidate)
                || candidate.isAlliedTo(player)
                || SubordinateHelper.isSubordinate(player, candidate)) {
            return false;
        }

        if (candidate instanceof Player targetPlayer) {
            return includePlayers && !targetPlayer.isCreative() && !targetPlayer.isSpectator();
        }
        return true;
    }

    /**
     * Iterates a copy because entries are removed from the live list; Ciel itself stays held.
     */
    private static void cancelUnmanagedHeldSkills(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (TickingSkill held : List.copyOf(storage.getHeldSkills())) {
            if (held.getSkill() == GalroRoSkills.CIEL.get()) {
                continue;
            }

            storage.getSkill(held.getSkill()).ifPresent(instance -> {
                // If the held entry is already gone, its modifiers are left untouched.
                if (!storage.getHeldSkills().remove(held)) {
                    return;
                }
                instance.removeAttributeModifiers(player, held.getMode());
                instance.markDirty();
                storage.markDirty();
            });
        }
    }

    /**
     * Order matters: the state goes off first, then automation is cleaned up, then the client flag
     * is cleared.
     */
    public static void forceStop(ServerPlayer player, boolean showMessage) {
        CielState.setEmergencyTakeover(player, false);
        cleanupAutomation(player);
        syncTakeoverState(player, null, false);
        if (showMessage) {
            player.displayClientMessage(Component.translatable(
                            "galroro.skill.ciel.assistance.switched",
                            Component.translatable("galroro.skill.ciel.assistance.normal"))
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Always shows the switched-to-normal message.
     */
    private static void stopTakeover(ServerPlayer player) {
        forceStop(player, true);
    }

    /**
     * Holds are cancelled and the weapon restored before the maps are cleared; ACTIVE_PLAYERS is
     * removed so the next active tick runs first-tick setup again.
     */
    private static void cleanupAutomation(ServerPlayer player) {
        cancelAllAutoHoldsWithoutRelease(player);
        restoreTakeoverWeapon(player);
        CielTakeoverTerrainHandler.reset(player);
        NEXT_AUTO_SLOT.remove(player.getUUID());
        NEXT_DRAIN_TIME.remove(player.getUUID());
        CURRENT_TARGETS.remove(player.getUUID());
        NEXT_TARGET_SCAN_TIME.remove(player.getUUID());
        ACTIVE_PLAYERS.remove(player.getUUID());
    }

    /**
     * Uses the passed instance or looks Ciel up, does nothing without one, and always resets
     * target, move and sprint.
     */
    private static void syncTakeoverState(ServerPlayer player, ManasSkillInstance ciel, boolean active) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance target = ciel != null
                ? ciel
                : storage.getSkill(GalroRoSkills.CIEL.get()).orElse(null);
        if (target == null) {
            return;
        }

        CompoundTag tag = target.getOrCreateTag();
        tag.putBoolean(TAKEOVER_SYNC_TAG, active);
        tag.putInt(TAKEOVER_TARGET_TAG, NO_TARGET);
        tag.putBoolean(TAKEOVER_MOVE_TAG, false);
        tag.putBoolean(TAKEOVER_SPRINT_TAG, false);
        removeLegacyEscapeState(tag);
        syncSkillState(player, storage, target);
    }

    private static void removeLegacyEscapeState(CompoundTag tag) {
        tag.remove(LEGACY_TAKEOVER_ESCAPE_JUMP_TAG);
        tag.remove(LEGACY_TAKEOVER_ESCAPE_SNEAK_TAG);
        tag.remove(LEGACY_TAKEOVER_ESCAPE_DIRECTION_TAG);
    }

    /**
     * Marks the skill and storage dirty, then pushes the player's storage to the client.
     */
    private static void syncSkillState(ServerPlayer player, SkillStorage storage, ManasSkillInstance skill) {
        skill.markDirty();
        storage.markDirty();
        ((StorageHolder) player).manasCore$sync(player);
    }

    /**
     * Restores the previous value rather than false, so nested automated calls keep the flag on;
     * finally restores it even on an exception.
     */
    private static void runAutomated(Runnable action) {
        boolean previous = AUTOMATED_ACTION.get();
        AUTOMATED_ACTION.set(true);
        try {
            action.run();
        } finally {
            AUTOMATED_ACTION.set(previous);
        }
    }

    /**
     * Same save-and-restore as runAutomated, returning the supplier's value.
     */
    static <T> T runAutomatedAction(Supplier<T> action) {
        boolean previous = AUTOMATED_ACTION.get();
        AUTOMATED_ACTION.set(true);
        try {
            return action.get();
        } finally {
            AUTOMATED_ACTION.set(previous);
        }
    }

    /**
     * Primitive boolean variant, used when starting held skills.
     */
    static boolean runAutomatedBoolean(BooleanSupplier action) {
        boolean previous = AUTOMATED_ACTION.get();
        AUTOMATED_ACTION.set(true);
        try {
            return action.getAsBoolean();
        } finally {
            AUTOMATED_ACTION.set(previous);
        }
    }

    /**
     * Turns the player toward the target's eyes and returns the rotation from before the turn.
     * Coinciding eye positions leave the rotation unchanged. Example: a target straight south
     * gives delta (0, 0, 1), atan2 of 90 degrees, so yaw 0.
     */
    private static RotationSnapshot aimForSkillActivation(
            ServerPlayer player, LivingEntity target) {
        RotationSnapshot original = RotationSnapshot.capture(player);
        Vec3 delta = target.getEyePosition().subtract(player.getEyePosition());
        double horizontalDistance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        if (horizontalDistance < 1.0E-8D && Math.abs(delta.y) < 1.0E-8D) {
            return original;
        }

        // Minecraft zero yaw faces south, while atan2 zero faces east.
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0D);
        // A higher target gives a negative pitch, which looks up; pitch is clamped to ±90.
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontalDistance));
        pitch = Mth.clamp(pitch, -90.0F, 90.0F);

        player.setYRot(yaw);
        player.setXRot(pitch);
        player.setYHeadRot(yaw);
        return original;
    }

    /**
     * Yaw, pitch and head yaw captured before aiming so restore can put all three back.
     */
    private record RotationSnapshot(float yaw, float pitch, float headYaw) {
        private static RotationSnapshot capture(ServerPlayer player) {
            return new RotationSnapshot(
                    player.getYRot(),
                    player.getXRot(),
                    player.getYHeadRot());
        }

        private void restore(ServerPlayer player) {
            player.setYRot(yaw);
            player.setXRot(pitch);
            player.setYHeadRot(headYaw);
        }
    }

    /**
     * A held skill started by automation: key number is the preset slot index, and melee comes
     * from the skill tag at start time.
     */
    private record AutoHold(
            ResourceLocation skillId,
            int keyNumber,
            int mode,
            long releaseTime,
            boolean melee
    ) {
    }
}
