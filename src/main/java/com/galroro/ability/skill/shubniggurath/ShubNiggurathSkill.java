/*
 * An ultimate skill that the normal acquisition path can never grant (infinite magicule cost,
 * requirement always false), with its real behaviour in ShubNiggurathWarehouse. On the server each
 * tick it claims truly-unique ownership, migrates legacy state and archives mastered skills at a
 * configured interval, which is throttled by a game-time stamp kept in the instance tag. A key
 * press cancels a pending gift when sneaking, runs the gift in gift mode, or else opens the
 * warehouse. Death and forgetting both cancel any pending gift, and forgetting also releases
 * ownership.
 */
package com.galroro.ability.skill.shubniggurath;

import com.galroro.config.ShubNiggurathConfig;
import com.galroro.world.FoxAblazeGameRules;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class ShubNiggurathSkill extends Skill {
    /**
     * Instance-tag key for the game time of the last archive scan; a missing key reads as 0, which
     * the tick treats as never scanned.
     */
    private static final String LAST_ARCHIVE_SCAN = "ShubLastArchiveScan";
    public static final int MODE_WAREHOUSE = 0;
    public static final int MODE_GIFT = 1;

    public ShubNiggurathSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/shub_niggurath.png");
    }

    public double getDefaultAcquiringMagiculeCost() {
        return Double.POSITIVE_INFINITY;
    }

    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return false;
    }

    /**
     * The gift mode only exists while a gift is pending, so the mode count moves between 1 and 2
     * as gifts are queued and resolved.
     */
    public int getModes(ManasSkillInstance instance) {
        return ShubNiggurathWarehouse.hasPendingGift(instance) ? 2 : 1;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // With no pending gift there is nothing to switch to, so -1 is returned instead of a mode
        // index; otherwise the two modes simply toggle, and reverse makes no difference with only
        // two.
        if (!ShubNiggurathWarehouse.hasPendingGift(instance)) return -1;
        return mode == MODE_WAREHOUSE ? MODE_GIFT : MODE_WAREHOUSE;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == MODE_GIFT ? "shub_niggurath.gift" : "shub_niggurath.warehouse";
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return !entity.level().isClientSide();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            this.claimUniqueOwnership(player);
            ShubNiggurathWarehouse.migrateLegacyState(player, instance);
        }

        // Clamped to at least 1 tick so a zero or negative config value still gives a valid
        // interval. Example: lastScan 1000 and interval 200 skip at 1150 (150 < 200) and scan
        // again at 1200.
        int interval = Math.max(1, ShubNiggurathConfig.get().ShubNiggurath.archiveScanIntervalTicks);
        long now = entity.level().getGameTime();
        long lastScan = instance.getOrCreateTag().getLong(LAST_ARCHIVE_SCAN);
        // A stored 0 forces a scan, so a fresh instance archives on its first server tick.
        if (lastScan > 0L && now - lastScan < interval) return;

        ShubNiggurathWarehouse.archiveMasteredSkills(instance, entity);
        instance.getOrCreateTag().putLong(LAST_ARCHIVE_SCAN, now);
        instance.markDirty();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        ShubNiggurathWarehouse.migrateLegacyState(player, instance);

        // Sneaking is checked before the mode, so a sneaking press always cancels the gift and
        // falls back to the warehouse, even in gift mode.
        boolean pendingGift = ShubNiggurathWarehouse.hasPendingGift(instance);
        if (pendingGift && player.isShiftKeyDown()) {
            ShubNiggurathWarehouse.cancelPendingGift(player, instance, true);
            player.displayClientMessage(Component.translatable("galroro.skill.shub_niggurath.gift.cancelled").withStyle(ChatFormatting.YELLOW), true);
            ShubNiggurathWarehouse.openWarehouse(player, instance, keyNumber);
            return;
        }

        // Gift mode with no gift still pending falls through to opening the warehouse.
        if (mode == MODE_GIFT && pendingGift) {
            ShubNiggurathWarehouse.executePendingGift(player, instance, keyNumber);
            return;
        }

        ShubNiggurathWarehouse.openWarehouse(player, instance, keyNumber);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // super runs on both sides; only the ownership and archive work is kept to the server.
        if (entity.level().isClientSide()) return;
        if (entity instanceof ServerPlayer player) {
            this.claimUniqueOwnership(player);
            ShubNiggurathWarehouse.migrateLegacyState(player, instance);
        }
        // Archiving runs for any living entity, not only players.
        ShubNiggurathWarehouse.archiveMasteredSkills(instance, entity);
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        if (owner instanceof ServerPlayer player) {
            ShubNiggurathWarehouse.cancelPendingGift(player, instance, true);
        }
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            ShubNiggurathWarehouse.cancelPendingGift(player, instance, true);
            // Ownership is released before super.onForgetSkill runs.
            this.releaseUniqueOwnership(player);
        }
        super.onForgetSkill(instance, entity);
    }

    /**
     * Runs on every server tick, so it only writes when the game rule is on and nobody owns the
     * skill yet. An existing owner, even another player, is left in place.
     */
    private void claimUniqueOwnership(ServerPlayer player) {
        if (!isTrulyUniqueEnabled(player)) return;
        ResourceLocation skillId = this.getRegistryName();
        ServerLevel overworld = overworldOf(player);
        if (skillId == null || overworld == null) return;
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        UUID owner = unique.getOwner(skillId);
        if (owner == null) {
            unique.addSkill(skillId, player.getUUID());
            unique.markDirty();
        }
    }

    /**
     * Does not check the game rule, and removes the entry only when this player is the recorded
     * owner, so a non-owner forgetting the skill cannot clear someone else's claim.
     */
    private void releaseUniqueOwnership(ServerPlayer player) {
        ResourceLocation skillId = this.getRegistryName();
        ServerLevel overworld = overworldOf(player);
        if (skillId == null || overworld == null) return;
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(overworld);
        if (player.getUUID().equals(unique.getOwner(skillId))) {
            unique.removeSkill(skillId);
            unique.markDirty();
        }
    }

    private static boolean isTrulyUniqueEnabled(ServerPlayer player) {
        return player.level().getGameRules().getBoolean(FoxAblazeGameRules.SHUB_NIGGURATH_TRULY_UNIQUE);
    }

    /**
     * Ownership lives in the overworld's storage whatever dimension the player is in; this returns
     * null when the player has no server.
     */
    private static ServerLevel overworldOf(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return null;
        return server.overworld();
    }
}
