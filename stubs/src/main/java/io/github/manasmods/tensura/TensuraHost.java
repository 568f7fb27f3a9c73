// Stand-in for Tensura (its start-up in the stand-in host): written from galroro's call sites.
package io.github.manasmods.tensura;

import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.effect.template.DamageAction;
import java.util.ArrayList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Called once by the stand-in loader: registers Tensura's attributes, effects, sounds, items, blocks,
 * entity and damage types, tags the monster entity types as hostile monsters, and hands players'
 * attacks to their {@link DamageAction} effects.
 */
public final class TensuraHost {
    private static final String[] REGISTRIES = {
            "io.github.manasmods.tensura.registry.attribute.TensuraAttributes",
            "io.github.manasmods.tensura.registry.effect.TensuraMobEffects",
            "io.github.manasmods.tensura.registry.sound.TensuraSoundEvents",
            "io.github.manasmods.tensura.registry.particle.TensuraParticleTypes",
            "io.github.manasmods.tensura.registry.item.TensuraMobDropItems",
            "io.github.manasmods.tensura.registry.block.TensuraBlocks",
            "io.github.manasmods.tensura.registry.entity.HumanEntityTypes",
            "io.github.manasmods.tensura.registry.entity.MiscEntityTypes",
            "io.github.manasmods.tensura.damage.TensuraDamageTypes"};
    private static boolean started;

    private TensuraHost() {}

    public static synchronized void init() {
        if (started) return;
        started = true;
        for (String name : REGISTRIES) {
            try {
                Class.forName(name, true, TensuraHost.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        BuiltInRegistries.ENTITY_TYPE.holders().filter(h -> h.value().getCategory() == MobCategory.MONSTER)
                .forEach(h -> h.addTag(TensuraEntityTags.HOSTILE_MONSTER));
        NeoForge.EVENT_BUS.addListener(AttackEntityEvent.class, TensuraHost::onAttack);
    }

    private static void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        for (MobEffectInstance effect : new ArrayList<>(player.getActiveEffects()))
            if (effect.getEffect().value() instanceof DamageAction action && !action.onPlayerAttack(player, event.getTarget()))
                event.setCanceled(true);
    }
}
