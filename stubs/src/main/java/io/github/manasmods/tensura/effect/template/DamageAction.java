// Stand-in for Tensura (effects that act on their bearer's attacks): written from galroro's call sites.
package io.github.manasmods.tensura.effect.template;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * An effect told about its bearer's attacks. {@code io.github.manasmods.tensura.TensuraHost} calls
 * {@link #onPlayerAttack} for every active effect of a player that attacks; false cancels the attack.
 */
public interface DamageAction {
    default boolean onPlayerAttack(Player player, Entity target) { return true; }
}
