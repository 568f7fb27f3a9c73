/*
 * Adds one Desire Crystal to the drops of a witch, or of the entity type named in the config, with
 * a configured chance. This applies only when the killer is a server player or the victim was
 * recently hit. Running at lowest priority puts this listener after other drop handlers.
 */
package com.galroro.event;

import com.galroro.config.AsmodeusConfig;
import com.galroro.registry.GalroRoItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

@EventBusSubscriber(modid = "galroro")
public final class DesireCrystalDropHandler {
    private DesireCrystalDropHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity victim = event.getEntity();
        // Drops are added only on the server, and only when a player caused the death or the
        // victim was recently hit.
        if (!(victim.level() instanceof ServerLevel level) || (!(event.getSource().getEntity() instanceof ServerPlayer) && !event.isRecentlyHit())) {
            return;
        }

        AsmodeusConfig.AsmodeusSettings config = AsmodeusConfig.settings();
        // A null or unparsable id leaves luminous null, so only witches can qualify; because this
        // id is tested first, its chance wins if it names the witch type.
        ResourceLocation luminous = config.luminousEntityId == null ? null : ResourceLocation.tryParse(config.luminousEntityId);
        double chance;
        if (luminous != null && luminous.equals(BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()))) {
            chance = config.luminousCrystalDropChance;
        } else if (victim.getType() == EntityType.WITCH) {
            chance = config.witchCrystalDropChance;
        } else {
            return;
        }
        // Chances above 1 are capped at 1, and non-finite or non-positive chances never drop; at
        // 0.25 the crystal drops when nextDouble is below 0.25.
        if (!Double.isFinite(chance) || chance <= 0.0 || victim.getRandom().nextDouble() >= Math.min(1.0, chance)) {
            return;
        }

        event.getDrops().add(new ItemEntity(level, victim.getX(), victim.getY(), victim.getZ(), new ItemStack(GalroRoItems.DESIRE_CRYSTAL.get())));
    }
}
