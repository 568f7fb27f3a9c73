package com.galroro.ability.skill.beelzebub;

import com.galroro.event.UltimateSkillProtector;
import com.galroro.item.beelzebub.CapturedEntityItem;
import com.galroro.network.OpenBeelzebubStoragePayload;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.SpatialStorageMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The gluttony ultimate fused from Gluttony and Merciless. Its stomach is a spatial storage plus a
 * store of water and lava. Predation (mode 0) swallows the creature looked at whole, as a captured
 * entity item, or else the fluid source looked at; the stomach mode (1) opens the storage screen,
 * where stored fluid is drawn off into empty buckets. Items on the owner's predation filter are
 * kept out of the storage.
 */
public class BeelzebubSkill extends Skill implements ISpatialStorage {
    public static final int MODE_PREDATION = 0;
    public static final int MODE_STOMACH = 1;
    private static final int MODE_COUNT = 2;
    private static final double PREDATION_RANGE = 6.0D;

    /**
     * Fluids are kept in millibuckets under this tag, one entry per fluid id.
     */
    private static final String FLUIDS_TAG = "BeelzebubFluids";
    public static final int BUCKET_VOLUME = 1000;

    /**
     * The fluids the stomach takes, in display order: each with its source block and its bucket.
     */
    private record StomachFluid(ResourceLocation id, Block block, Item bucket) {
    }

    private static final List<StomachFluid> FLUIDS = List.of(
            new StomachFluid(ResourceLocation.withDefaultNamespace("water"), Blocks.WATER, Items.WATER_BUCKET),
            new StomachFluid(ResourceLocation.withDefaultNamespace("lava"), Blocks.LAVA, Items.LAVA_BUCKET));

    public BeelzebubSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/beelzebuth.png");
    }

    @Override
    public MutableComponent getColoredName() {
        MutableComponent name = super.getName();
        return name == null ? null : name.withStyle(ChatFormatting.DARK_PURPLE);
    }

    /**
     * Only the fusion grants Beelzebub, never the normal magicule path.
     */
    public double getDefaultAcquiringMagiculeCost() { return Double.POSITIVE_INFINITY; }
    public boolean checkAcquiringRequirement(Player entity, double newEP) { return false; }
    public int getModes(ManasSkillInstance instance) { return MODE_COUNT; }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return Math.floorMod(mode + (reverse ? -1 : 1), MODE_COUNT);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return Math.floorMod(mode, MODE_COUNT) == MODE_STOMACH ? "beelzebuth.stomach" : "beelzebuth.predation";
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (Math.floorMod(mode, MODE_COUNT) == MODE_STOMACH) {
            openSpatialStorage(entity, instance);
        } else {
            devour(instance, entity);
        }
    }

    /**
     * A creature in reach is taken before a fluid source behind it.
     */
    private void devour(ManasSkillInstance instance, LivingEntity entity) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, PREDATION_RANGE, false);
        if (target != null) {
            capture(instance, entity, target);
            return;
        }
        BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(entity.level(), entity,
                ClipContext.Fluid.SOURCE_ONLY, PREDATION_RANGE);
        if (hit.getType() == HitResult.Type.BLOCK && drink(instance, entity, hit.getBlockPos())) return;
        message(entity, "galroro.skill.beelzebuth.predation.no_target");
    }

    /**
     * Players and kinds that cannot be saved are refused. The creature leaves the world only once
     * its item is in the storage; a full stomach or a filtered captured-entity item leaves it be.
     */
    private void capture(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        if (target instanceof Player || !target.getType().canSerialize()) {
            message(entity, "galroro.skill.beelzebuth.predation.cannot_capture");
            return;
        }
        if (!addItemToSpatialStorage(instance, entity, CapturedEntityItem.capture(target)).isEmpty()) {
            message(entity, "galroro.skill.beelzebuth.predation.refused");
            return;
        }
        target.discard();
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }

    /**
     * Swallows one source block of a stomach fluid as one bucket's worth. Returns false when the
     * block is no such source.
     */
    private boolean drink(ManasSkillInstance instance, LivingEntity entity, BlockPos pos) {
        Level level = entity.level();
        BlockState state = level.getBlockState(pos);
        StomachFluid fluid = FLUIDS.stream().filter(f -> state.is(f.block())).findFirst().orElse(null);
        if (fluid == null || !state.getFluidState().isSource()) return false;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        setStoredFluid(instance, fluid.id(), getStoredFluid(instance, fluid.id()) + BUCKET_VOLUME);
        instance.addMasteryPoint(entity);
        return true;
    }

    /**
     * A stack on the owner's predation filter is handed back whole instead of stored.
     */
    @Override
    public ItemStack addItemToSpatialStorage(ManasSkillInstance instance, LivingEntity entity, ItemStack stack) {
        if (entity instanceof Player player && PredationFilter.isFiltered(player, stack)) return stack;
        return ISpatialStorage.super.addItemToSpatialStorage(instance, entity, stack);
    }

    /**
     * Opens the storage menu on the server and Beelzebub's own screen on the client, in place of
     * Tensura's storage screen. A menu still open is closed first, so it saves before this one
     * reads the storage.
     */
    @Override
    public void openSpatialStoragePage(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance, int page) {
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        SpatialStorageContainer container = getSpatialStorage(instance, player.level().registryAccess());
        int containerId = player.nextContainerCounter();
        player.containerMenu = new SpatialStorageMenu(containerId, player.getInventory(), instance, container);
        NetworkManager.sendToPlayer(player, new OpenBeelzebubStoragePayload(containerId,
                container.getContainerSize(), container.getMaxStackSize()));
        player.initMenu(player.containerMenu);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The protector skips temporary and sub instances.
        UltimateSkillProtector.claimUniqueOwnership(instance, entity);
    }

    /**
     * The stomach's items are dropped at the player rather than lost; the open menu is closed
     * first so it saves into the storage being dropped.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            player.closeContainer();
            dropAllItems(instance, player);
        }
        super.onForgetSkill(instance, entity);
        UltimateSkillProtector.releaseUniqueOwnership(instance, entity);
    }

    /**
     * Fills one empty bucket from the inventory with the named fluid. Only answers a request for
     * the Beelzebub storage menu the player has open, and only from the player's own stomach.
     */
    public static void handleFluidExtract(ServerPlayer player, int containerId, ResourceLocation fluidId) {
        if (!(player.containerMenu instanceof SpatialStorageMenu menu) || menu.containerId != containerId
                || !(menu.getSkill() instanceof BeelzebubSkill)) {
            return;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.BEELZEBUB.get()).orElse(null);
        StomachFluid fluid = FLUIDS.stream().filter(f -> f.id().equals(fluidId)).findFirst().orElse(null);
        if (instance == null || fluid == null) return;
        int stored = getStoredFluid(instance, fluid.id());
        if (stored < BUCKET_VOLUME) {
            message(player, "galroro.skill.beelzebuth.fluid.not_enough");
            return;
        }
        Inventory inventory = player.getInventory();
        int bucketSlot = -1;
        for (int slot = 0; slot < inventory.getContainerSize() && bucketSlot < 0; slot++) {
            if (inventory.getItem(slot).is(Items.BUCKET)) bucketSlot = slot;
        }
        if (bucketSlot < 0) {
            message(player, "galroro.skill.beelzebuth.fluid.no_bucket");
            return;
        }
        inventory.removeItem(bucketSlot, 1);
        setStoredFluid(instance, fluid.id(), stored - BUCKET_VOLUME);
        ItemStack filled = new ItemStack(fluid.bucket());
        if (!inventory.add(filled)) player.spawnAtLocation(filled);
    }

    /**
     * The stored amounts in millibuckets, in display order, leaving out empty fluids.
     */
    public static Map<ResourceLocation, Integer> getStoredFluids(ManasSkillInstance instance) {
        Map<ResourceLocation, Integer> stored = new LinkedHashMap<>();
        for (StomachFluid fluid : FLUIDS) {
            int amount = getStoredFluid(instance, fluid.id());
            if (amount > 0) stored.put(fluid.id(), amount);
        }
        return stored;
    }

    /**
     * The filled bucket of a stomach fluid, or air for an unknown id.
     */
    public static Item getBucket(ResourceLocation fluidId) {
        return FLUIDS.stream().filter(f -> f.id().equals(fluidId)).map(StomachFluid::bucket).findFirst().orElse(Items.AIR);
    }

    private static int getStoredFluid(ManasSkillInstance instance, ResourceLocation fluidId) {
        return Math.max(0, instance.getOrCreateTag().getCompound(FLUIDS_TAG).getInt(fluidId.toString()));
    }

    private static void setStoredFluid(ManasSkillInstance instance, ResourceLocation fluidId, int amount) {
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag fluids = tag.getCompound(FLUIDS_TAG);
        fluids.putInt(fluidId.toString(), amount);
        tag.put(FLUIDS_TAG, fluids);
        instance.markDirty();
    }

    private static void message(LivingEntity entity, String key) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }
    }
}
