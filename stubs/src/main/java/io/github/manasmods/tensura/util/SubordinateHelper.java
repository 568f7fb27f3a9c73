// Stand-in for Tensura (owner/subordinate relations): written from galroro's call sites.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

public final class SubordinateHelper {
    private SubordinateHelper() {}

    /**
     * True when {@code target} serves {@code owner}: tamed by it (Tensura subordinate or vanilla
     * pet), or summoned, owned or temporarily controlled by it according to its existence storage.
     */
    public static boolean isSubordinate(LivingEntity owner, LivingEntity target) {
        if (owner == null || target == null || owner == target) return false;
        UUID id = owner.getUUID();
        if (id.equals(tamedOwner(target))) return true;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        return existence != null && (id.equals(existence.getSummoner()) || id.equals(existence.getPermanentOwner())
                || id.equals(existence.getTemporaryOwner()));
    }

    /** Same entity, allied teams, one serving the other, or both serving the same owner. */
    public static boolean isAlly(LivingEntity a, LivingEntity b) {
        if (a == null || b == null) return false;
        if (a == b || a.isAlliedTo(b) || b.isAlliedTo(a) || isSubordinate(a, b) || isSubordinate(b, a)) return true;
        UUID ownerA = tamedOwner(a);
        return ownerA != null && ownerA.equals(tamedOwner(b));
    }

    /** The mob stops attacking whatever it targets. */
    public static void removeTarget(Mob mob) {
        mob.setTarget(null);
    }

    private static UUID tamedOwner(LivingEntity entity) {
        if (entity instanceof ISubordinate subordinate && subordinate.isTame()) return subordinate.getOwnerUUID();
        if (entity instanceof TamableAnimal animal && animal.isTame()) return animal.getOwnerUUID();
        return null;
    }
}
