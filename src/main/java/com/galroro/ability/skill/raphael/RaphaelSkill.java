package com.galroro.ability.skill.raphael;

import com.galroro.ability.skill.ciel.CielAwakening;
import com.galroro.ability.skill.ciel.CielState;
import com.galroro.event.UltimateSkillProtector;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The wisdom ultimate fused from Great Sage and Degenerate, and the base of Ciel. Modes 0..5 keep
 * their numbers in Ciel, which reuses this press logic on its own instance, so every mode works
 * from the instance it is given. While toggled, magic casts instantly (MixinMagic) and attack
 * prediction raises both auto-dodge chances.
 */
public class RaphaelSkill extends Skill implements ISpatialStorage {
    private static final int MODE_SPATIAL_STORAGE = 0;
    private static final int MODE_REFINE = 1;
    private static final int MODE_CHARYBDIS_INTEGRATION = 2;
    /**
     * Modes 3..5 exist so Ciel's numbering holds; nothing in the mod gives them an action.
     */
    private static final int MODE_COUNT = 6;

    /**
     * Ciel strips these two ids before applying its own minimum, so they must stay exactly as
     * CielPassiveHandler names them.
     */
    private static final ResourceLocation MELEE_DODGE = id("melee_dodge");
    private static final ResourceLocation PROJECTILE_DODGE = id("projectile_dodge");
    private static final double ATTACK_PREDICTION_CHANCE = 70.0D;

    /**
     * Data packs choose which items count as Charybdis Cores.
     */
    private static final TagKey<Item> CHARYBDIS_CORES = ItemTags.create(
            ResourceLocation.fromNamespaceAndPath("galroro", "charybdis_cores"));

    /**
     * One page of 27 slots; the container still grows to hold any saved slot beyond it.
     */
    private static final int STORAGE_SLOTS = 27;
    private static final int STORAGE_MAX_STACK_SIZE = 64;

    public RaphaelSkill() {
        super(SkillType.ULTIMATE);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("galroro", "raphael/" + path);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("galroro", "textures/skill/raphael.png");
    }

    @Override
    public MutableComponent getColoredName() {
        // getName is left alone so Ciel's name still comes from its own registry id.
        MutableComponent name = super.getName();
        return name == null ? null : name.withStyle(ChatFormatting.AQUA);
    }

    /**
     * Only the fusion grants Raphael, never the normal magicule path.
     */
    public double getDefaultAcquiringMagiculeCost() { return Double.POSITIVE_INFINITY; }
    public boolean checkAcquiringRequirement(Player entity, double newEP) { return false; }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) { return instance.getMastery() >= 0.0D; }
    public int getModes(ManasSkillInstance instance) { return MODE_COUNT; }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int safe = sanitizeMode(mode);
        if (reverse) return safe == 0 ? MODE_COUNT - 1 : safe - 1;
        return safe == MODE_COUNT - 1 ? 0 : safe + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (sanitizeMode(mode)) {
            case MODE_SPATIAL_STORAGE -> "raphael.spatial_storage";
            case MODE_REFINE -> "raphael.refine";
            case MODE_CHARYBDIS_INTEGRATION -> "raphael.charybdis_integration";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // While the Manas naming moment holds, a press answers it: the prompt opens instead of the
        // mode, and the name sent back retries the awakening into Ciel.
        if (entity instanceof ServerPlayer player && shouldPromptForCustomName(instance, player)) {
            CielAwakening.sendNamingPrompt(player);
            return;
        }
        switch (sanitizeMode(mode)) {
            case MODE_SPATIAL_STORAGE -> openSpatialStorage(entity, instance);
            case MODE_REFINE -> refine(instance, entity);
            case MODE_CHARYBDIS_INTEGRATION -> integrateCharybdisCores(instance, entity);
            default -> {
            }
        }
    }

    /**
     * True only for a permanent instance whose player may select Ciel right now, with health and
     * combat at the awakening trigger. Ciel returns false, being named already.
     */
    protected boolean shouldPromptForCustomName(ManasSkillInstance instance, LivingEntity entity) {
        return entity instanceof ServerPlayer player
                && !instance.isTemporarySkill()
                && !instance.isSubInstance()
                && CielAwakening.canSelect(player)
                && CielAwakening.getRequirementReport(player).allRequirementsMet();
    }

    /**
     * Turns the whole main-hand stack of raw metal into ingots, one for one. The produced count
     * feeds Ciel's refined-item requirement.
     */
    private void refine(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        ItemStack held = player.getMainHandItem();
        Item refined = refinedForm(held);
        if (refined == null) {
            player.displayClientMessage(Component.translatable("galroro.skill.raphael.refine.invalid")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        int count = held.getCount();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(refined, count));
        int total = CielState.recordRefinedItems(player, count);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        player.displayClientMessage(Component.translatable("galroro.skill.raphael.refine.success", count, total)
                .withStyle(ChatFormatting.AQUA), true);
    }

    private static Item refinedForm(ItemStack stack) {
        if (stack.isEmpty()) return null;
        if (stack.is(Items.RAW_IRON)) return Items.IRON_INGOT;
        if (stack.is(Items.RAW_GOLD)) return Items.GOLD_INGOT;
        if (stack.is(Items.RAW_COPPER)) return Items.COPPER_INGOT;
        return null;
    }

    /**
     * Consumes every Charybdis Core in the main hand. The consumed count feeds Ciel's core
     * requirement.
     */
    private void integrateCharybdisCores(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty() || !held.is(CHARYBDIS_CORES)) {
            player.displayClientMessage(Component.translatable("galroro.skill.raphael.charybdis.invalid")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        int count = held.getCount();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        int total = CielState.recordIntegratedCharybdisCores(player, count);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        player.displayClientMessage(Component.translatable("galroro.skill.raphael.charybdis.success", count, total)
                .withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Ciel runs this first and then drops the two dodge modifiers in refreshAttributes.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
        applyAttackPrediction(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
        removeAttackPrediction(entity);
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer player, boolean conqueredEnd) {
        super.onRespawn(instance, player, conqueredEnd);
        if (instance.isToggled()) applyAttackPrediction(player);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Claims Raphael and Ciel together; the protector skips temporary and sub instances.
        UltimateSkillProtector.claimUniqueOwnership(instance, entity);
    }

    /**
     * Leaves the storage alone: awakening moves it to Ciel before Raphael is forgotten. The
     * release is a no-op for Raphael and Ciel, whose ownership outlives the evolution.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        removeAttackPrediction(entity);
        UltimateSkillProtector.releaseUniqueOwnership(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        ListTag saved = instance.getOrCreateTag().getList("SpatialStorage", Tag.TAG_COMPOUND);
        int size = STORAGE_SLOTS;
        // Rounds up to whole pages so a slot saved beyond the page is kept. Slot 30 gives 54.
        for (int i = 0; i < saved.size(); i++) {
            int slot = saved.getCompound(i).getInt("Slot");
            if (slot >= size) size = (slot / STORAGE_SLOTS + 1) * STORAGE_SLOTS;
        }
        SpatialStorageContainer container = new SpatialStorageContainer(size, STORAGE_MAX_STACK_SIZE);
        container.fromTag(saved, provider);
        return container;
    }

    private static void applyAttackPrediction(LivingEntity entity) {
        addModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, MELEE_DODGE);
        addModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PROJECTILE_DODGE);
    }

    private static void removeAttackPrediction(LivingEntity entity) {
        AttributeInstance melee = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (melee != null) melee.removeModifier(MELEE_DODGE);
        AttributeInstance projectile = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        if (projectile != null) projectile.removeModifier(PROJECTILE_DODGE);
    }

    private static void addModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // Replacing by id keeps repeated toggles from stacking.
        if (instance != null) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, ATTACK_PREDICTION_CHANCE,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static int sanitizeMode(int mode) {
        // floorMod keeps any int in 0..5, so -1 becomes 5.
        return Math.floorMod(mode, MODE_COUNT);
    }
}
