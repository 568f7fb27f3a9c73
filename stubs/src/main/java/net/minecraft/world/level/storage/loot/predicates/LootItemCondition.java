// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootContext;

/**
 * A test a loot roll must pass. {@link #DIRECT_CODEC} reads a condition as a map whose "condition"
 * entry names its type; each type registers its map codec with {@link #register}.
 */
public interface LootItemCondition extends Predicate<LootContext> {
    Map<ResourceLocation, MapCodec<? extends LootItemCondition>> TYPES = new LinkedHashMap<>();

    Codec<LootItemCondition> DIRECT_CODEC = ResourceLocation.CODEC
            .validate(id -> TYPES.containsKey(id) ? DataResult.success(id) : DataResult.error(() -> "Unknown loot condition type: " + id))
            .dispatch("condition", LootItemCondition::type, TYPES::get);

    /** The id of this condition's type. */
    ResourceLocation type();

    static <T extends LootItemCondition> MapCodec<T> register(ResourceLocation id, MapCodec<T> codec) {
        TYPES.put(id, codec);
        return codec;
    }
}
