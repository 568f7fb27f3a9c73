// Stand-in for Tensura (entities that can serve an owner): written from galroro's call sites.
package io.github.manasmods.tensura.entity.template.subclass;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public interface ISubordinate {
    /** The owner's UUID, or null. */
    UUID getOwnerUUID();

    boolean isTame();

    /** Makes {@code player} the owner. */
    void tame(Player player);
}
