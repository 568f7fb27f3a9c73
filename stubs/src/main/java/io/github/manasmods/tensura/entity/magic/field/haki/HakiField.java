// Stand-in for Tensura (haki fields): written from galroro's call sites.
package io.github.manasmods.tensura.entity.magic.field.haki;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.template.TensuraProjectile;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A presence released around its owner. Every 10 ticks it frightens (fear effect) each non-ally in
 * the radius whose maximum EP times the EP multiplier is below the field's EP; a sacred field also
 * heals allies by its damage value. It lasts while {@link #getHaki} keeps refreshing it, and ends
 * {@value #REFRESH_TICKS} ticks after the last refresh.
 */
public class HakiField extends TensuraProjectile {
    public enum HakiVariant { NORMAL, SACRED }

    public static final int REFRESH_TICKS = 10;
    private HakiVariant variant = HakiVariant.NORMAL;
    private double radius = 8, epMultiplier = 1, ep;
    private int fearDuration = 100;

    public HakiField(EntityType<? extends HakiField> type, Level level) {
        super(type, level);
        setLife(REFRESH_TICKS);
    }

    /**
     * The owner's field of this type at {@code position}, created when it has none, refreshed and
     * updated with these values. Null on the client.
     */
    public static HakiField getHaki(EntityType<? extends HakiField> type, HakiVariant variant, double radius, double epMultiplier,
                                    double fearDuration, Vec3 position, LivingEntity owner, ManasSkillInstance instance,
                                    TensuraSkill skill, int mode) {
        if (!(owner.level() instanceof ServerLevel level)) return null;
        HakiField field = level.getEntitiesOfClass(HakiField.class, new AABB(position.x, position.y, position.z,
                        position.x, position.y, position.z).inflate(radius + 16),
                f -> f.isAlive() && f.getType() == type && f.getOwner() == owner).stream().findFirst().orElse(null);
        boolean created = field == null;
        if (created && (field = type.create(level)) == null) return null;
        field.setSkill(owner, instance, skill, mode);
        field.variant = variant;
        field.radius = radius;
        field.epMultiplier = epMultiplier;
        field.fearDuration = (int) fearDuration;
        field.setPos(position);
        field.setAge(0);
        if (created) level.addFreshEntity(field);
        return field;
    }

    public void setEp(double ep) { this.ep = ep; }
    public double getEp() { return ep; }
    public void setDamage(double damage) { setDamage((float) damage); }
    public double getRadius() { return radius; }
    public HakiVariant getVariant() { return variant; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isRemoved()) return;
        if (tickAge() || !(getOwner() instanceof LivingEntity owner) || !owner.isAlive()) { discard(); return; }
        if (tickCount % 10 != 0) return;
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius),
                e -> e != owner && e.isAlive() && e.distanceToSqr(position()) <= radius * radius)) {
            if (SubordinateHelper.isAlly(owner, target)) {
                if (variant == HakiVariant.SACRED && getDamage() > 0) target.heal(getDamage());
            } else if (EnergyHelper.getMaxEP(target) * epMultiplier < ep) {
                TensuraMobEffect.addEffect(target, new MobEffectInstance(TensuraMobEffects.FEAR, fearDuration, 0), owner,
                        getSkill() == null ? null : getSkill().getSkill(), getMode());
            }
        }
    }
}
