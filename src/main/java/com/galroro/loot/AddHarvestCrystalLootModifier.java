/*
 * Adds one harvest crystal to a block's loot when a fully grown crop is broken by a server player
 * in survival or adventure mode who has the Shub Niggurath skill, at a chance set in the config.
 * doApply is a chain of early returns, and each one hands back the loot list unchanged. A single
 * stack is appended only when every check passes.
 */
package com.galroro.loot;

import com.galroro.config.ShubNiggurathConfig;
import com.galroro.registry.GalroRoItems;
import com.galroro.registry.GalroRoLootModifiers;
import com.galroro.registry.GalroRoSkills;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.manasmods.tensura.ability.SkillUtils;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

public final class AddHarvestCrystalLootModifier extends LootModifier {
    /**
     * The codec reads only the inherited loot conditions through codecStart, because the modifier
     * has no fields of its own.
     */
    public static final MapCodec<AddHarvestCrystalLootModifier> CODEC = RecordCodecBuilder.mapCodec(instance ->
            codecStart(instance).apply(instance, AddHarvestCrystalLootModifier::new));

    public AddHarvestCrystalLootModifier(final LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot,
                                                 final LootContext context) {
        final BlockState state = context.getParamOrNull(LootContextParams.BLOCK_STATE);
        // Non-crop blocks, and crops that have not reached their maximum age, never yield a
        // crystal.
        if (state == null || !(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) {
            return generatedLoot;
        }

        final Object originEntity = context.getParamOrNull(LootContextParams.THIS_ENTITY);
        // The entity parameter may be missing or may not be a player. Creative and spectator
        // players are also excluded.
        if (!(originEntity instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()) {
            return generatedLoot;
        }
        if (!SkillUtils.hasSkill(player, GalroRoSkills.SHUB_NIGGURATH.get())) {
            return generatedLoot;
        }

        // The config value is clamped to the range 0 to 1. For example, 1.5 becomes 1.0 and always
        // passes, because nextDouble is below 1. A value of 0 or below never passes.
        final double chance = Math.clamp(ShubNiggurathConfig.get().ShubNiggurath.harvestCrystalDropChance, 0.0, 1.0);
        // With a chance of 0.25, a roll of 0.3 returns the loot unchanged, while a roll of 0.1
        // goes on to add the crystal.
        if (context.getRandom().nextDouble() >= chance) {
            return generatedLoot;
        }

        generatedLoot.add(new ItemStack(GalroRoItems.HARVEST_CRYSTAL.get()));
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        // Returns the registry entry for this modifier's codec, not the static CODEC field.
        return GalroRoLootModifiers.ADD_HARVEST_CRYSTAL.get();
    }
}
