/*
 * Adds one stack of a configured item to the loot the global loot modifier system has generated,
 * once the inherited loot conditions pass. The codec reads a list of loot conditions and an item
 * id from the modifier's data and resolves the id through the item registry. When encoding, it
 * writes the item back as its registry key, so decoding and encoding keep the same data.
 */
package com.galroro.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.LootModifier;

public class AddWisdomCrystalLootModifier extends LootModifier {
    /**
     * Decoding turns the condition list into the array the superclass constructor takes, and
     * encoding wraps the stored array with Arrays.asList.
     */
    public static final MapCodec<AddWisdomCrystalLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            LootItemCondition.DIRECT_CODEC.listOf().fieldOf("conditions").forGetter(m -> Arrays.asList(m.conditions)),
            net.minecraft.resources.ResourceLocation.CODEC.fieldOf("item")
                    .forGetter(m -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(m.item))
    ).apply(inst, (conds, itemId) -> new AddWisdomCrystalLootModifier(conds.toArray(net.minecraft.world.level.storage.loot.predicates.LootItemCondition[]::new),
            net.minecraft.core.registries.BuiltInRegistries.ITEM.get(itemId))));

    private final net.minecraft.world.item.Item item;

    public AddWisdomCrystalLootModifier(net.minecraft.world.level.storage.loot.predicates.LootItemCondition[] conditions, net.minecraft.world.item.Item item) {
        super(conditions);
        this.item = item;
    }

    @Override
    protected it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.world.item.ItemStack> doApply(it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.world.item.ItemStack> generatedLoot, LootContext context) {
        // An id the item registry cannot resolve comes back as its default entry, air. Skipping
        // both null and air leaves the loot unchanged rather than adding an empty stack.
        if (this.item != null && this.item != net.minecraft.world.item.Items.AIR) {
            generatedLoot.add(new net.minecraft.world.item.ItemStack(this.item));
        }
        return generatedLoot;
    }

    @Override
    public com.mojang.serialization.MapCodec<? extends net.neoforged.neoforge.common.loot.IGlobalLootModifier> codec() {
        // Returns the codec held by the mod's loot modifier registry entry, not the CODEC field
        // directly, so that entry must be registered before this is called.
        return com.galroro.registry.GalroRoLootModifiers.ADD_WISDOM_CRYSTAL.get();
    }

}
