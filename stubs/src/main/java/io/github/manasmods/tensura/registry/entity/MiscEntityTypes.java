// Stand-in for Tensura (spell entity types): written from galroro's call sites.
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.entity.magic.breath.BreathEntity;
import io.github.manasmods.tensura.entity.magic.field.DeathBlessingField;
import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.entity.magic.lightning.BlackLightningBolt;
import io.github.manasmods.tensura.entity.projectile.magic.FireBoltProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.IceLanceProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WindBladeProjectile;
import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Entity types of Tensura's spells, registered in {@code BuiltInRegistries.ENTITY_TYPE}. */
public final class MiscEntityTypes {
    public static final Supplier<EntityType<FireBoltProjectile>> FIRE_BOLT =
            HumanEntityTypes.register("fire_bolt", EntityType.Builder.<FireBoltProjectile>of(FireBoltProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final Supplier<EntityType<IceLanceProjectile>> ICE_LANCE =
            HumanEntityTypes.register("ice_lance", EntityType.Builder.<IceLanceProjectile>of(IceLanceProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final Supplier<EntityType<WindBladeProjectile>> WIND_BLADE =
            HumanEntityTypes.register("wind_blade", EntityType.Builder.<WindBladeProjectile>of(WindBladeProjectile::new, MobCategory.MISC).sized(1.0F, 0.25F));
    public static final Supplier<EntityType<BlackLightningBolt>> BLACK_LIGHTNING_BOLT =
            HumanEntityTypes.register("black_lightning_bolt", EntityType.Builder.<BlackLightningBolt>of(BlackLightningBolt::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final Supplier<EntityType<BreathEntity>> THUNDER_BREATH = HumanEntityTypes.register("thunder_breath",
            EntityType.Builder.<BreathEntity>of((type, level) -> new BreathEntity(type, level, TensuraDamageTypes.LIGHTNING_ELEMENTAL), MobCategory.MISC).sized(1.5F, 1.5F));
    public static final Supplier<EntityType<HakiField>> SACRED_HAKI_FIELD =
            HumanEntityTypes.register("sacred_haki_field", EntityType.Builder.<HakiField>of(HakiField::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final Supplier<EntityType<DeathBlessingField>> DEATH_BLESSING_FIELD =
            HumanEntityTypes.register("death_blessing_field", EntityType.Builder.<DeathBlessingField>of(DeathBlessingField::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final Supplier<EntityType<BeamProjectile>> MAGIC_BEAM =
            HumanEntityTypes.register("magic_beam", EntityType.Builder.<BeamProjectile>of(BeamProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final Supplier<EntityType<PredatorMistProjectile>> PREDATOR_MIST =
            HumanEntityTypes.register("predator_mist", EntityType.Builder.<PredatorMistProjectile>of(PredatorMistProjectile::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final Supplier<EntityType<BarrierEntity>> BARRIER =
            HumanEntityTypes.register("barrier", EntityType.Builder.<BarrierEntity>of(BarrierEntity::new, MobCategory.MISC).sized(3.0F, 3.0F));

    private MiscEntityTypes() {}
}
