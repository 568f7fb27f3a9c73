// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.server;

import java.util.List;

/**
 * Fills the built-in registries once: loads (initialises) every vanilla constant class by name, so
 * each registers its entries and tags in its static initialiser. A class not on the class path is skipped.
 */
public final class Bootstrap {
    private static final List<String> CONSTANT_CLASSES = List.of(
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.item.CreativeModeTabs",
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.damagesource.DamageTypes",
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.level.gameevent.GameEvent",
            "net.neoforged.neoforge.common.loot.LootTableIdCondition");

    private static volatile boolean isBootstrapped;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (isBootstrapped) return;
        isBootstrapped = true;
        for (String name : CONSTANT_CLASSES) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // not part of this host
            }
        }
    }

    public static boolean isBootstrapped() { return isBootstrapped; }
}
