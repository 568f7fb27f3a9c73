// Stand-in for Tensura (beam spells): written from galroro's call sites.
package io.github.manasmods.tensura.entity.magic.beam;

import io.github.manasmods.manascore.skill.impl.SkillHostHooks;
import io.github.manasmods.tensura.entity.template.TensuraProjectile;
import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A beam from this entity's position along its facing, {@link #getRange} blocks long or up to the
 * first block. Each tick it hits every living entity on the beam and records where it ends (the
 * collide position). Lives 20 ticks by default.
 */
public class BeamProjectile extends TensuraProjectile {
    /** Colour layers drawn for the beam, with their widths. */
    public final Map<Color, Float> beamColorAndSize = new LinkedHashMap<>();
    public double endPosX, endPosY, endPosZ;
    public double prevCollidePosX, prevCollidePosY, prevCollidePosZ;
    private double collideX, collideY, collideZ;
    private float range = 32.0F;

    public BeamProjectile(EntityType<? extends BeamProjectile> type, Level level) {
        super(type, level);
        setLife(20);
    }

    public void setRange(float range) { this.range = range; }
    public float getRange() { return range; }

    public void setCollidePos(float x, float y, float z) { collideX = x; collideY = y; collideZ = z; }
    public double getCollideX() { return collideX; }
    public double getCollideY() { return collideY; }
    public double getCollideZ() { return collideZ; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isRemoved()) return;
        if (tickAge()) { discard(); return; }
        Vec3 from = position();
        Vec3 to = clipBlocks(from, from.add(getLookAngle().scale(range)));
        prevCollidePosX = collideX; prevCollidePosY = collideY; prevCollidePosZ = collideZ;
        setCollidePos((float) to.x, (float) to.y, (float) to.z);
        endPosX = to.x; endPosY = to.y; endPosZ = to.z;
        for (LivingEntity target : targetsAlong(from, to, getSize() / 2)) hitEntity(target, SkillHostHooks.onProjectileHit(this, new EntityHitResult(target)));
    }
}
