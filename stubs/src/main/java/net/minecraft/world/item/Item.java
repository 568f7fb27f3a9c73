// Stand-in for Minecraft 1.21.1 (items): written from galroro's call sites.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

import net.neoforged.neoforge.common.ItemAbility;

import org.jetbrains.annotations.Nullable;

/** An item kind. Its id is its key in BuiltInRegistries.ITEM. */
public class Item implements ItemLike {
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final @Nullable FoodProperties food;
    private final boolean fireResistant;
    private final ItemAttributeModifiers attributeModifiers;
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.food = properties.food;
        this.fireResistant = properties.fireResistant;
        this.attributeModifiers = properties.attributeModifiers;
        this.components = Map.copyOf(properties.components);
    }

    @Override public Item asItem() { return this; }

    /** The components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> getDefaultComponents() { return components; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public int getMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }
    public Rarity getRarity() { return rarity; }
    public boolean isFireResistant() { return fireResistant; }
    public ItemAttributeModifiers getDefaultAttributeModifiers() { return attributeModifiers; }
    /**
     * Ignores the stack and gives the item's own food; Minecraft reads the given stack's FOOD
     * component, so a stack can gain or lose food.
     */
    public @Nullable FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) { return food; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : id.toLanguageKey("item");
    }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    /** Food starts being eaten (the user finishes it after getUseDuration ticks); other items do nothing. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (getFoodProperties(stack, player) == null) return InteractionResultHolder.pass(stack);
        // Eating starts even for a full player; Minecraft first asks player.canEat and fails when
        // it refuses, as for a full player with food that is not always edible.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    /** Food is eaten by the user ({@link LivingEntity#eat}); other items are left as they are. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        FoodProperties food = getFoodProperties(stack, user);
        return food != null ? user.eat(level, stack, food) : stack;
    }

    public int getUseDuration(ItemStack stack, LivingEntity user) {
        FoodProperties food = getFoodProperties(stack, user);
        return food != null ? food.eatDurationTicks() : 0;
    }

    public UseAnim getUseAnimation(ItemStack stack) { return getFoodProperties(stack, null) != null ? UseAnim.EAT : UseAnim.NONE; }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {}

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    /** Enchantment glint; the stand-in has no enchanted stacks. */
    public boolean isFoil(ItemStack stack) { return false; }

    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) { return true; }

    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) { return 0.0F; }

    /**
     * Always 1 here; Minecraft takes the speed from the stack's TOOL component when it has one.
     */
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1.0F; }

    /**
     * Always false here; Minecraft asks the stack's TOOL component when it has one.
     */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }

    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return false; }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        @Nullable FoodProperties food;
        boolean fireResistant;
        ItemAttributeModifiers attributeModifiers = ItemAttributeModifiers.EMPTY;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties stacksTo(int size) { this.maxStackSize = size; return this; }
        public Properties durability(int damage) { this.maxDamage = damage; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        public Properties food(FoodProperties food) { this.food = food; return this; }
        public Properties fireResistant() { this.fireResistant = true; return this; }
        public Properties attributes(ItemAttributeModifiers modifiers) { this.attributeModifiers = modifiers; return this; }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
    }

    /** What a tooltip may look at (the stand-in needs nothing from it). */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        /**
         * The level is ignored and EMPTY is returned; Minecraft's context gives access to the
         * level's registries.
         */
        static TooltipContext of(@Nullable Level level) { return EMPTY; }
    }
}
