// Stand-in for ManasCore (skill API): written from galroro's call sites.
package io.github.manasmods.manascore.skill.api;

public final class EntityEvents {
    private EntityEvents() {}

    /** How a projectile hit on an entity proceeds: normally, without damage, or passing through. */
    public enum ProjectileHitResult { DEFAULT, HIT, HIT_NO_DAMAGE, PASS }
}
