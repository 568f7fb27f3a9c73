/*
 * Registers the mod's items under galroro: one captured-entity item and ten crystals, seven of
 * which are WisdomCrystalItem instances bound to a skill. Each of those seven receives its skill
 * as a method reference to a holder's get. The skill is therefore looked up only when the item
 * calls the supplier, not while items are being constructed. The register has to be attached to
 * the mod bus through register before the item registry event, and only then do these holders
 * resolve.
 */
package com.galroro.registry;

import com.galroro.item.DesireCrystalItem;
import com.galroro.item.PoisonCrystalItem;
import com.galroro.item.TimeCrystalItem;
import com.galroro.item.WisdomCrystalItem;
import com.galroro.item.beelzebub.CapturedEntityItem;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GalroRoItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("galroro");

    public static final DeferredHolder<Item, CapturedEntityItem> CAPTURED_ENTITY = ITEMS.register("captured_entity", () -> new CapturedEntityItem(new Item.Properties()));
    /**
     * The list pairs skill ids in the tensura namespace with 0.25 each. The trailing 0.10 and
     * 12_000 go to the five-argument constructor, which no other crystal here uses.
     */
    public static final DeferredHolder<Item, WisdomCrystalItem> WISDOM_CRYSTAL = ITEMS.register("wisdom_crystal", () -> new WisdomCrystalItem(
            new Item.Properties(),
            GalroRoSkills.RAPHAEL::get,
            List.of(
                    new WisdomCrystalItem.MasteryBoost(ResourceLocation.fromNamespaceAndPath("tensura", "great_sage"), 0.25D),
                    new WisdomCrystalItem.MasteryBoost(ResourceLocation.fromNamespaceAndPath("tensura", "sage"), 0.25D)
            ),
            0.10D,
            12_000
    ));
    /**
     * This has the same shape as the wisdom crystal without the last two arguments, so whatever
     * the three-argument constructor does for them applies here.
     */
    public static final DeferredHolder<Item, WisdomCrystalItem> GLUTTONY_CRYSTAL = ITEMS.register("gluttony_crystal", () -> new WisdomCrystalItem(
            new Item.Properties(),
            GalroRoSkills.BEELZEBUB::get,
            List.of(
                    new WisdomCrystalItem.MasteryBoost(ResourceLocation.fromNamespaceAndPath("tensura", "gluttony"), 0.25D),
                    new WisdomCrystalItem.MasteryBoost(ResourceLocation.fromNamespaceAndPath("tensura", "predator"), 0.25D)
            )
    ));
    /**
     * Single-entry lists, here and for wrath, come from List.of, which produces an unmodifiable
     * list.
     */
    public static final DeferredHolder<Item, WisdomCrystalItem> COVENANT_CRYSTAL = ITEMS.register("covenant_crystal", () -> new WisdomCrystalItem(
            new Item.Properties(),
            GalroRoSkills.URIEL::get,
            List.of(
                    new WisdomCrystalItem.MasteryBoost(ResourceLocation.fromNamespaceAndPath("tensura", "infinity_prison"), 0.25D)
            )
    ));
    public static final DeferredHolder<Item, WisdomCrystalItem> WRATH_CRYSTAL = ITEMS.register("wrath_crystal", () -> new WisdomCrystalItem(
            new Item.Properties(),
            GalroRoSkills.SATANAEL::get,
            List.of(
                    new WisdomCrystalItem.MasteryBoost(ResourceLocation.fromNamespaceAndPath("tensura", "wrath"), 0.25D)
            )
    ));
    /**
     * Harvest, flame and void crystals pass only properties and a skill supplier, with no boost
     * list at all.
     */
    public static final DeferredHolder<Item, WisdomCrystalItem> HARVEST_CRYSTAL = ITEMS.register("harvest_crystal", () -> new WisdomCrystalItem(
            new Item.Properties(),
            GalroRoSkills.SHUB_NIGGURATH::get
    ));
    /**
     * Time, poison and desire crystals are separate item classes built from properties alone; no
     * skill supplier is given to them here.
     */
    public static final DeferredHolder<Item, TimeCrystalItem> TIME_CRYSTAL = ITEMS.register("time_crystal", () -> new TimeCrystalItem(
            new Item.Properties()
    ));
    public static final DeferredHolder<Item, WisdomCrystalItem> FLAME_CRYSTAL = ITEMS.register("flame_crystal", () -> new WisdomCrystalItem(
            new Item.Properties(),
            GalroRoSkills.VELGRYND::get
    ));
    public static final DeferredHolder<Item, WisdomCrystalItem> VOID_CRYSTAL = ITEMS.register("void_crystal", () -> new WisdomCrystalItem(
            new Item.Properties(),
            GalroRoSkills.AZATHOTH::get
    ));
    public static final DeferredHolder<Item, PoisonCrystalItem> POISON_CRYSTAL = ITEMS.register("poison_crystal", () -> new PoisonCrystalItem(
            new Item.Properties()
    ));
    public static final DeferredHolder<Item, DesireCrystalItem> DESIRE_CRYSTAL = ITEMS.register("desire_crystal", () -> new DesireCrystalItem(
            new Item.Properties()
    ));

    private GalroRoItems() {
    }

    /**
     * Call this once during mod construction. Holders in this class stay unbound until the item
     * registry event that follows.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
