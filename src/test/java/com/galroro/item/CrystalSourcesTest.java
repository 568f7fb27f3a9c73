package com.galroro.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.config.AsmodeusConfig;
import com.galroro.config.SatanaelConfig;
import com.galroro.config.ShubNiggurathConfig;
import com.galroro.registry.GalroRoItems;
import com.galroro.registry.GalroRoMobEffects;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInHost;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

/** where crystals come from (mob and crop drops, loot modifiers) and the creative tab. */
class CrystalSourcesTest {
    private static long dropped(Item item) {
        long count = 0;
        for (Entity entity : StandInHost.level().getAllEntities())
            if (entity instanceof ItemEntity drop && drop.getItem().is(item)) count += drop.getItem().getCount();
        return count;
    }

    private static void kill(LivingEntity victim, ServerPlayer killer) {
        victim.hurt(killer == null ? victim.damageSources().generic() : killer.damageSources().playerAttack(killer), 10_000F);
    }

    /** Breaks a wheat crop of the given age at a fresh spot. */
    private static void harvest(ServerPlayer player, int age, int x) {
        BlockPos pos = new BlockPos(x, 64, 0);
        StandInHost.level().setBlock(pos, ((CropBlock) Blocks.WHEAT).getStateForAge(age), 3);
        player.breakBlock(pos);
    }

    @Test
    void wrathCrystalDropsWhenVictimOrKillerRampagesAtTheConfiguredChance() {
        TestHost.reset();
        SatanaelConfig.SatanaelSettings config = SatanaelConfig.get().Satanael;
        double chance = config.wrathCrystalDropChance;
        try {
            ServerPlayer player = TestHost.player();
            config.wrathCrystalDropChance = 1.0;
            kill(TestHost.spawn(EntityType.FOX, 0, 64, 0), player);
            assertEquals(0, dropped(GalroRoItems.WRATH_CRYSTAL.get()));

            player.addEffect(new MobEffectInstance(GalroRoMobEffects.SATANAEL_RAMPAGE, 200));
            kill(TestHost.spawn(EntityType.FOX, 0, 64, 0), player);
            assertEquals(1, dropped(GalroRoItems.WRATH_CRYSTAL.get()));
            LivingEntity rampaging = TestHost.spawn(EntityType.FOX, 0, 64, 0);
            rampaging.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE), 200));
            kill(rampaging, null);
            assertEquals(2, dropped(GalroRoItems.WRATH_CRYSTAL.get()));

            config.wrathCrystalDropChance = 0.0;
            kill(TestHost.spawn(EntityType.FOX, 0, 64, 0), player);
            assertEquals(2, dropped(GalroRoItems.WRATH_CRYSTAL.get()));
        } finally {
            config.wrathCrystalDropChance = chance;
        }
    }

    @Test
    void desireCrystalDropsFromPlayerKilledWitchesAndTheLuminousEntity() {
        TestHost.reset();
        AsmodeusConfig.AsmodeusSettings config = AsmodeusConfig.settings();
        double witchChance = config.witchCrystalDropChance;
        String luminous = config.luminousEntityId;
        try {
            ServerPlayer player = TestHost.player();
            config.witchCrystalDropChance = 1.0;
            kill(TestHost.spawn(EntityType.WITCH, 0, 64, 0), player);
            assertEquals(1, dropped(GalroRoItems.DESIRE_CRYSTAL.get()));
            kill(TestHost.spawn(EntityType.WITCH, 0, 64, 0), null);
            kill(TestHost.spawn(EntityType.FOX, 0, 64, 0), player);
            assertEquals(1, dropped(GalroRoItems.DESIRE_CRYSTAL.get()));

            config.witchCrystalDropChance = 0.0;
            kill(TestHost.spawn(EntityType.WITCH, 0, 64, 0), player);
            assertEquals(1, dropped(GalroRoItems.DESIRE_CRYSTAL.get()));
            config.luminousEntityId = "minecraft:fox";
            kill(TestHost.spawn(EntityType.FOX, 0, 64, 0), player);
            assertEquals(2, dropped(GalroRoItems.DESIRE_CRYSTAL.get()));
        } finally {
            config.witchCrystalDropChance = witchChance;
            config.luminousEntityId = luminous;
        }
    }

    @Test
    void harvestCrystalDropsWhenASurvivalShubHolderBreaksAMatureCrop() {
        TestHost.reset();
        ShubNiggurathConfig.ShubNiggurathSettings config = ShubNiggurathConfig.get().ShubNiggurath;
        double chance = config.harvestCrystalDropChance;
        try {
            ServerPlayer holder = TestHost.player();
            ServerPlayer other = TestHost.player();
            TestHost.grant(holder, GalroRoSkills.SHUB_NIGGURATH.get(), false);
            config.harvestCrystalDropChance = 1.0;
            harvest(holder, 7, 0);
            assertEquals(1, dropped(GalroRoItems.HARVEST_CRYSTAL.get()));
            harvest(holder, 6, 1);
            harvest(other, 7, 2);
            holder.setGameMode(GameType.CREATIVE);
            harvest(holder, 7, 3);
            assertEquals(1, dropped(GalroRoItems.HARVEST_CRYSTAL.get()));

            holder.setGameMode(GameType.SURVIVAL);
            config.harvestCrystalDropChance = 0.0;
            harvest(holder, 7, 4);
            assertEquals(1, dropped(GalroRoItems.HARVEST_CRYSTAL.get()));
        } finally {
            config.harvestCrystalDropChance = chance;
        }
    }

    /**
     * Reads a JSON data file into NBT (objects, arrays, strings, numbers, booleans), so the
     * modifier codec can decode it through NbtOps where NeoForge would read the JSON directly.
     */
    private static Tag data(String path) {
        try (InputStream in = CrystalSourcesTest.class.getResourceAsStream(path)) {
            Matcher m = Pattern.compile("\"[^\"]*\"|[{}\\[\\],:]|[^\\s{}\\[\\],:\"]+").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Deque<String> tokens = new ArrayDeque<>();
            while (m.find()) tokens.add(m.group());
            return read(tokens);
        } catch (IOException | NullPointerException e) {
            throw new AssertionError("Cannot read " + path, e);
        }
    }

    private static Tag read(Deque<String> tokens) {
        String token = tokens.pop();
        if (token.equals("{") || token.equals("[")) {
            CompoundTag map = new CompoundTag();
            ListTag list = new ListTag();
            while (!tokens.peek().equals(token.equals("{") ? "}" : "]")) {
                if (token.equals("{")) {
                    String key = tokens.pop();
                    tokens.pop();
                    map.put(key.substring(1, key.length() - 1), read(tokens));
                } else list.add(read(tokens));
                if (tokens.peek().equals(",")) tokens.pop();
            }
            tokens.pop();
            return token.equals("{") ? map : list;
        }
        if (token.startsWith("\"")) return StringTag.valueOf(token.substring(1, token.length() - 1));
        return token.equals("true") || token.equals("false") ? ByteTag.valueOf(token.equals("true")) : DoubleTag.valueOf(Double.parseDouble(token));
    }

    /** The modifier the shipped data file of this id holds, decoded with the codec registered under its "type". */
    private static IGlobalLootModifier modifier(String id) {
        ResourceLocation name = ResourceLocation.parse(id);
        CompoundTag json = (CompoundTag) data("/data/" + name.getNamespace() + "/loot_modifiers/" + name.getPath() + ".json");
        return NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(ResourceLocation.parse(json.getString("type")))
                .codec().parse(NbtOps.INSTANCE, json).getOrThrow();
    }

    /** Rolls the modifier on an empty loot list, as a loot table of this id does after its own rolls. */
    private static List<Item> roll(IGlobalLootModifier modifier, String table, LootParams.Builder params) {
        LootContext context = new LootContext.Builder(params.create()).create(Optional.empty());
        context.setQueriedLootTableId(ResourceLocation.parse(table));
        return modifier.apply(new ObjectArrayList<>(), context).stream().map(ItemStack::getItem).toList();
    }

    @Test
    void wisdomCrystalModifierAddsItsItemToTheStrongholdLibraryOnly() {
        TestHost.reset();
        ListTag entries = ((CompoundTag) data("/data/neoforge/loot_modifiers/global_loot_modifiers.json")).getList("entries", Tag.TAG_STRING);
        assertTrue(entries.contains(StringTag.valueOf("galroro:add_wisdom_crystal")));
        IGlobalLootModifier modifier = modifier("galroro:add_wisdom_crystal");
        LootParams.Builder chest = new LootParams.Builder(StandInHost.level()).withParameter(LootContextParams.ORIGIN, Vec3.ZERO);

        assertEquals(List.of(GalroRoItems.WISDOM_CRYSTAL.get()), roll(modifier, "minecraft:chests/stronghold_library", chest));
        assertEquals(List.of(), roll(modifier, "minecraft:chests/simple_dungeon", chest));
    }

    @Test
    void harvestCrystalModifierAddsToMatureCropLootOfASurvivalShubHolder() {
        TestHost.reset();
        ShubNiggurathConfig.ShubNiggurathSettings config = ShubNiggurathConfig.get().ShubNiggurath;
        double chance = config.harvestCrystalDropChance;
        try {
            IGlobalLootModifier modifier = modifier("galroro:add_harvest_crystal");
            ServerPlayer holder = TestHost.player();
            ServerPlayer other = TestHost.player();
            TestHost.grant(holder, GalroRoSkills.SHUB_NIGGURATH.get(), false);
            CropBlock wheat = (CropBlock) Blocks.WHEAT;
            config.harvestCrystalDropChance = 1.0;
            assertEquals(List.of(GalroRoItems.HARVEST_CRYSTAL.get()), roll(modifier, "minecraft:blocks/wheat", crop(holder, wheat.getStateForAge(7))));
            assertEquals(List.of(), roll(modifier, "minecraft:blocks/wheat", crop(holder, wheat.getStateForAge(6))));
            assertEquals(List.of(), roll(modifier, "minecraft:blocks/wheat", crop(other, wheat.getStateForAge(7))));
            holder.setGameMode(GameType.CREATIVE);
            assertEquals(List.of(), roll(modifier, "minecraft:blocks/wheat", crop(holder, wheat.getStateForAge(7))));
            holder.setGameMode(GameType.SURVIVAL);
            config.harvestCrystalDropChance = 0.0;
            assertEquals(List.of(), roll(modifier, "minecraft:blocks/wheat", crop(holder, wheat.getStateForAge(7))));
        } finally {
            config.harvestCrystalDropChance = chance;
        }
    }

    private static LootParams.Builder crop(ServerPlayer breaker, BlockState state) {
        return new LootParams.Builder(StandInHost.level()).withParameter(LootContextParams.ORIGIN, Vec3.ZERO)
                .withParameter(LootContextParams.BLOCK_STATE, state).withParameter(LootContextParams.THIS_ENTITY, breaker)
                .withParameter(LootContextParams.TOOL, ItemStack.EMPTY);
    }

    @Test
    void theTenCrystalsAreInTheIngredientsTabInOrderAndNowhereElse() {
        TestHost.reset();
        List<Item> crystals = List.of(GalroRoItems.WISDOM_CRYSTAL.get(), GalroRoItems.GLUTTONY_CRYSTAL.get(), GalroRoItems.COVENANT_CRYSTAL.get(),
                GalroRoItems.WRATH_CRYSTAL.get(), GalroRoItems.HARVEST_CRYSTAL.get(), GalroRoItems.TIME_CRYSTAL.get(), GalroRoItems.FLAME_CRYSTAL.get(),
                GalroRoItems.VOID_CRYSTAL.get(), GalroRoItems.POISON_CRYSTAL.get(), GalroRoItems.DESIRE_CRYSTAL.get());
        assertEquals(crystals, ours(StandInHost.creativeTabContents().get(CreativeModeTabs.INGREDIENTS)));
        StandInHost.creativeTabContents().forEach((tab, stacks) -> {
            if (!tab.equals(CreativeModeTabs.INGREDIENTS)) assertEquals(List.of(), ours(stacks), tab.location().toString());
        });
    }

    private static List<Item> ours(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::getItem).filter(item -> BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("galroro")).toList();
    }
}
