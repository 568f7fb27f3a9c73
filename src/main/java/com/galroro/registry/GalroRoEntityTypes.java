/*
 * Declares the mod's six entity types under the galroro namespace and hands them to the game
 * through one deferred register. Each builder lambda runs only when the entity-type registry event
 * fires, so a holder has nothing to return before then. That is why register must be called on the
 * mod bus at startup. All six are MISC entities that differ only in hitbox size, tracking range,
 * saving and update cadence.
 */
package com.galroro.registry;

import com.galroro.entity.AsmodeusBlessingVisualEntity;
import com.galroro.entity.HellSniperBeamEntity;
import com.galroro.entity.HellSniperCircleEntity;
import com.galroro.entity.VeldoraBlackMistProjectile;
import com.galroro.entity.VeldoraDomainLightningBolt;
import com.galroro.entity.YogTimeStopWaveEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GalroRoEntityTypes {
    /**
     * Every entry uses the galroro namespace, and each build call repeats the same namespace and
     * path as a string. Renaming an id means editing both places.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "galroro");

    /**
     * noSave drops this entity when its chunk unloads instead of writing it to disk.
     * updateInterval 1 sends position updates every tick, and the tracking range of 64 is counted
     * in chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AsmodeusBlessingVisualEntity>> ASMODEUS_BLESSING_VISUAL =
            ENTITY_TYPES.register("asmodeus_blessing_visual", () -> EntityType.Builder.of(AsmodeusBlessingVisualEntity::new, MobCategory.MISC)
                    .sized(0.10F, 0.10F)
                    .noSave()
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("galroro", "asmodeus_blessing_visual").toString()));

    /**
     * Unlike the others, this 15-by-15-block hitbox sets neither noSave nor updateInterval. It is
     * kept in saved chunks and uses the builder's default update cadence.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VeldoraBlackMistProjectile>> VELDORA_BLACK_MIST =
            ENTITY_TYPES.register("veldora_black_mist", () -> EntityType.Builder.of(VeldoraBlackMistProjectile::new, MobCategory.MISC)
                    .sized(15F, 15F)
                    .clientTrackingRange(64)
                    .build(ResourceLocation.fromNamespaceAndPath("galroro", "veldora_black_mist").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<VeldoraDomainLightningBolt>> VELDORA_DOMAIN_LIGHTNING =
            ENTITY_TYPES.register("veldora_domain_lightning", () -> EntityType.Builder.of(VeldoraDomainLightningBolt::new, MobCategory.MISC)
                    .sized(0.10F, 0.10F)
                    .noSave()
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("galroro", "veldora_domain_lightning").toString()));

    /**
     * The circle, beam and wave types track at 128 chunks, twice the others, and omit noSave, so
     * they are saved with their chunk.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HellSniperCircleEntity>> HELL_SNIPER_CIRCLE =
            ENTITY_TYPES.register("hell_sniper_circle", () -> EntityType.Builder.of(HellSniperCircleEntity::new, MobCategory.MISC)
                    .sized(0.10F, 0.10F)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("galroro", "hell_sniper_circle").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<HellSniperBeamEntity>> HELL_SNIPER_BEAM =
            ENTITY_TYPES.register("hell_sniper_beam", () -> EntityType.Builder.of(HellSniperBeamEntity::new, MobCategory.MISC)
                    .sized(0.08F, 0.08F)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("galroro", "hell_sniper_beam").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<YogTimeStopWaveEntity>> YOG_TIME_STOP_WAVE =
            ENTITY_TYPES.register("yog_time_stop_wave", () -> EntityType.Builder.of(YogTimeStopWaveEntity::new, MobCategory.MISC)
                    .sized(0.10F, 0.10F)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("galroro", "yog_time_stop_wave").toString()));

    private GalroRoEntityTypes() {
    }

    /**
     * Run this once on the mod event bus during construction. Only after the registry event that
     * follows do the holders above resolve.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
    }
}
