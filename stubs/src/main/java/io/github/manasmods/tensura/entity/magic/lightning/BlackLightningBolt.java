// Stand-in for Tensura (black lightning): written from galroro's call sites.
package io.github.manasmods.tensura.entity.magic.lightning;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.template.TensuraProjectile;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * A bolt that strikes on its first server tick: {@link #doAoEDamage} hits every living entity it
 * may hit within its radius with black lightning (and, as secondary damage, elemental lightning).
 * It stays {@value #VISIBLE_TICKS} ticks for the visuals. The stand-in places no fire.
 */
public class BlackLightningBolt extends TensuraProjectile {
    public static final int VISIBLE_TICKS = 10;
    private float radius = 3.0F;
    private int additionalVisual;
    private boolean shouldPlaceFire = true, struck;
    private ServerPlayer cause;

    public BlackLightningBolt(EntityType<? extends BlackLightningBolt> type, Level level) {
        super(type, level);
        setLife(VISIBLE_TICKS);
    }

    public BlackLightningBolt(Level level, LivingEntity owner) {
        this(MiscEntityTypes.BLACK_LIGHTNING_BOLT.get(), level);
        setOwner(owner);
    }

    @Override public ResourceKey<DamageType> getDamageType() { return TensuraDamageTypes.BLACK_LIGHTNING; }
    @Override public ResourceKey<DamageType> getSecondaryDamageType() { return TensuraDamageTypes.LIGHTNING_ELEMENTAL; }

    public void setTensuraDamage(float damage) { setDamage(damage); }
    public void setRadius(float radius) { this.radius = radius; }
    public float getRadius() { return radius; }
    /** Extra bolts drawn around the strike. */
    public void setAdditionalVisual(int count) { this.additionalVisual = count; }
    public int getAdditionalVisual() { return additionalVisual; }
    public void setShouldPlaceFire(boolean placeFire) { this.shouldPlaceFire = placeFire; }
    public boolean shouldPlaceFire() { return shouldPlaceFire; }
    /** The player credited with the strike, or null. */
    public void setCause(ServerPlayer cause) { this.cause = cause; }
    public ServerPlayer getCause() { return cause; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isRemoved()) return;
        if (!struck) {
            struck = true;
            doAoEDamage();
        }
        if (tickAge()) discard();
    }

    /** Damages every living entity this bolt may hit within its radius. */
    protected void doAoEDamage() {
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius),
                e -> canHitEntity(e) && e.distanceToSqr(position()) <= (double) radius * radius))
            dealDamage(target);
    }
}
