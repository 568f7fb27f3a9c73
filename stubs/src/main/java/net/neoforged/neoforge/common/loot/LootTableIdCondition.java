// Stand-in for NeoForge 1.21.1 (loot condition "neoforge:loot_table_id"): written from galroro's loot modifier data.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Passes when the loot table being rolled is the named one. */
public record LootTableIdCondition(ResourceLocation targetLootTableId) implements LootItemCondition {
    public static final ResourceLocation TYPE = ResourceLocation.fromNamespaceAndPath("neoforge", "loot_table_id");
    public static final MapCodec<LootTableIdCondition> CODEC = LootItemCondition.register(TYPE, RecordCodecBuilder.mapCodec(i -> i.group(
            ResourceLocation.CODEC.fieldOf("loot_table_id").forGetter(LootTableIdCondition::targetLootTableId)).apply(i, LootTableIdCondition::new)));

    @Override public ResourceLocation type() { return TYPE; }
    @Override public boolean test(LootContext context) { return targetLootTableId.equals(context.getQueriedLootTableId()); }
}
