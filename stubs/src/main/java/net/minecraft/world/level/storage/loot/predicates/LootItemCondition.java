// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootContext;

/**
 * A test a loot roll must pass. Conditions are written by id: {@link #DIRECT_CODEC} reads an id
 * registered with {@link #register} (the stand-in registers none of its own).
 */
public interface LootItemCondition extends Predicate<LootContext> {
    Map<ResourceLocation, LootItemCondition> BY_ID = new LinkedHashMap<>();

    Codec<LootItemCondition> DIRECT_CODEC = ResourceLocation.CODEC.flatXmap(
            id -> BY_ID.containsKey(id) ? DataResult.success(BY_ID.get(id)) : DataResult.error(() -> "Unknown loot condition: " + id),
            c -> BY_ID.entrySet().stream().filter(e -> e.getValue() == c).findFirst().map(e -> DataResult.success(e.getKey()))
                    .orElseGet(() -> DataResult.error(() -> "Unregistered loot condition: " + c)));

    static LootItemCondition register(ResourceLocation id, LootItemCondition condition) {
        BY_ID.put(id, condition);
        return condition;
    }
}
