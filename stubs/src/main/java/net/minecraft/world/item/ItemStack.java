// Stand-in for Minecraft 1.21.1 (items): written from galroro's call sites.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.level.ItemLike;

import net.neoforged.neoforge.common.ItemAbility;

import org.jetbrains.annotations.Nullable;

/**
 * A count of one item plus its data components (starting as the item's defaults). A stack with no item, air,
 * or a count of 0 or less is empty.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** Writes {"id", "count", "components": {component id: value}}; components without a codec are left out. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty ItemStack not allowed");
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.item))));
            map.put("count", ops.createInt(stack.count));
            Map<String, T> components = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet()) {
                @SuppressWarnings("unchecked") Codec<Object> codec = (Codec<Object>) e.getKey().codec();
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
                // Components equal to the item's default are skipped, and a default the stack has
                // removed is not written at all, so it returns on load; the game saves such a
                // removal as a key with a "!" prefix.
                if (codec == null || id == null || Objects.equals(stack.item.getDefaultComponents().get(e.getKey()), e.getValue())) continue;
                DataResult<T> value = codec.encodeStart(ops, e.getValue());
                if (value.isError()) return value.mapError(m -> id + ": " + m);
                components.put(id.toString(), value.getOrThrow());
            }
            if (!components.isEmpty()) map.put("components", ops.createMap(components));
            return DataResult.success(ops.createMap(map));
        }

        @Override public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(map -> {
                T idValue = map.get("id");
                DataResult<ResourceLocation> id = idValue == null ? DataResult.error(() -> "No key id") : ResourceLocation.CODEC.parse(ops, idValue);
                return id.flatMap(itemId -> {
                    Item item = BuiltInRegistries.ITEM.get(itemId);
                    if (item == null) return DataResult.error(() -> "Unknown item: " + itemId);
                    // The count is not checked against the game's allowed range of 1 to 99.
                    int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).map(Number::intValue).result().orElse(1) : 1;
                    ItemStack stack = new ItemStack(item, count);
                    T comps = map.get("components");
                    if (comps == null) return DataResult.success(stack);
                    return ops.getMapValues(comps).flatMap(cm -> {
                        for (Map.Entry<String, T> e : cm.entrySet()) {
                            ResourceLocation typeId = ResourceLocation.tryParse(e.getKey());
                            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
                            if (type == null || type.codec() == null) return DataResult.error(() -> "Unknown data component: " + e.getKey());
                            DataResult<?> value = type.codec().parse(ops, e.getValue());
                            if (value.isError()) return value.map(v -> null);
                            stack.components.put(type, value.getOrThrow());
                        }
                        return DataResult.success(stack);
                    });
                });
            });
        }
    };

    /** Over the network as binary NBT; an empty compound stands for the empty stack. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG.<RegistryFriendlyByteBuf>cast()
            .map(tag -> parseOptional(null, tag), stack -> stack.isEmpty() ? new CompoundTag() : (CompoundTag) stack.save(null));
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC.map(s -> {
        if (s.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
        return s;
    }, s -> s);

    private final @Nullable Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack(Void empty) { this.item = null; this.components = new HashMap<>(); }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new HashMap<>() : new HashMap<>(this.item.getDefaultComponents());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new HashMap<>(components);
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    /**
     * This is read from the item, while the game reads the stack's own max stack size component;
     * getRarity below likewise ignores the stack's rarity component.
     */
    public int getMaxStackSize() { return getItem().getMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1; }
    public Rarity getRarity() { return getItem().getRarity(); }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }
    public ItemStack copyWithCount(int n) { ItemStack s = copy(); if (!s.isEmpty()) s.setCount(n); return s; }

    /** Takes up to {@code n} items off this stack into a new one. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    /** Returns the previous value; a null value removes the component. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    public Map<DataComponentType<?>, Object> getComponents() { return Collections.unmodifiableMap(components); }

    /**
     * These are the item's defaults only, so a modifiers component set on this stack is not read,
     * unlike the game.
     */
    public ItemAttributeModifiers getAttributeModifiers() { return getItem().getDefaultAttributeModifiers(); }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) { getAttributeModifiers().forEach(slot, action); }

    public boolean canPerformAction(ItemAbility ability) { return !isEmpty() && getItem().canPerformAction(this, ability); }
    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }
    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    /** Only stacks carrying a can-break rule may break blocks in adventure mode; the stand-in has no such rules. */
    public boolean canBreakBlockInAdventureMode(BlockInWorld block) { return false; }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public ItemStack finishUsingItem(Level level, LivingEntity user) { return getItem().finishUsingItem(this, level, user); }
    public int getUseDuration(LivingEntity user) { return getItem().getUseDuration(this, user); }
    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }
    public void releaseUsing(Level level, LivingEntity user, int timeLeft) { getItem().releaseUsing(this, level, user, timeLeft); }
    public boolean hasFoil() { return getItem().isFoil(this); }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }
    public Component getHoverName() { return getItem().getName(this); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }
    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** NBT of a non-empty stack (see {@link #CODEC}). */
    public Tag save(@Nullable HolderLookup.Provider registries) { return CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow(); }

    public Tag saveOptional(@Nullable HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }

    /** The stack in {@code tag}, or EMPTY when the tag is empty or unreadable. */
    public static ItemStack parseOptional(@Nullable HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
