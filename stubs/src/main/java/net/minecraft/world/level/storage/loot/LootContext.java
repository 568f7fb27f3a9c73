// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import org.jetbrains.annotations.Nullable;

/** One loot roll: its parameters and its random source. */
public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    @Nullable private ResourceLocation queriedLootTableId;

    public LootContext(LootParams params, RandomSource random) { this.params = params; this.random = random; }

    /** NeoForge: the id of the loot table being rolled, set by the table before its modifiers run. */
    public void setQueriedLootTableId(ResourceLocation id) { queriedLootTableId = id; }
    @Nullable public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; }

    public ServerLevel getLevel() { return params.getLevel(); }
    public RandomSource getRandom() { return random; }
    public boolean hasParam(LootContextParam<?> param) { return params.hasParam(param); }
    @Nullable public <T> T getParamOrNull(LootContextParam<T> param) { return params.getParamOrNull(param); }

    public <T> T getParam(LootContextParam<T> param) {
        T value = params.getParamOrNull(param);
        if (value == null) throw new java.util.NoSuchElementException(param.toString());
        return value;
    }

    public static class Builder {
        private final LootParams params;
        @Nullable private RandomSource random;

        public Builder(LootParams params) { this.params = params; }

        public Builder withOptionalRandomSeed(long seed) { if (seed != 0L) random = RandomSource.create(seed); return this; }

        /** The sequence id is accepted; without a seed the roll uses the level's random source. */
        public LootContext create(Optional<ResourceLocation> sequence) {
            return new LootContext(params, random != null ? random : params.getLevel().getRandom());
        }
    }
}
