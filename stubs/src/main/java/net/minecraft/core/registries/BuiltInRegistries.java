// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.core.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * The game's registries. The stand-in has no data packs, so the data-driven damage types are kept
 * here with the built-in ones (filled by the code that declares them).
 */
public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB);
    public static final Registry<GameEvent> GAME_EVENT = create(Registries.GAME_EVENT);
    public static final Registry<DamageType> DAMAGE_TYPE = create(Registries.DAMAGE_TYPE);

    private BuiltInRegistries() {}

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = new MappedRegistry<>(key);
        ALL.put(key, registry);
        return registry;
    }

    /** The registry under the key, if it is one of these. */
    public static Optional<Registry<?>> registry(ResourceKey<?> key) { return Optional.ofNullable(ALL.get(key)); }

    /** Every registry here, in creation order (the order the loader fires registration in). */
    public static Collection<Registry<?>> registries() { return Collections.unmodifiableCollection(ALL.values()); }
}
