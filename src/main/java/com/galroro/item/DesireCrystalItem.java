package com.galroro.item;

import com.galroro.config.AsmodeusConfig;
import com.galroro.config.GalroRoConfig;
import com.galroro.event.WisdomCrystalSyncHandler;
import com.galroro.registry.GalroRoSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Desire Crystal: Asmodeus's crystal. It counts toward Asmodeus lock permission, which is reached
 * at AsmodeusConfig's crystalsForLockPermission instead of the parent's fixed ten. The parent
 * therefore gets no target skill and only makes the crystal edible; the counting happens here. It
 * never grants Asmodeus.
 */
public final class DesireCrystalItem extends WisdomCrystalItem {
    public DesireCrystalItem(Properties properties) {
        super(properties, () -> null);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity living) {
        ItemStack result = super.finishUsingItem(stack, level, living);
        if (level.isClientSide || !(living instanceof ServerPlayer player)) {
            return result;
        }

        ResourceLocation asmodeusId = GalroRoSkills.ASMODEUS.getId();
        if (GalroRoConfig.disableCrystalSkillLocking(asmodeusId)) {
            return result;
        }
        int eaten = CrystalLockState.incrementEaten(player, asmodeusId);
        // As with the other crystals, counting goes on past the threshold and the client is synced
        // only when the lock is newly added.
        if (eaten >= AsmodeusConfig.settings().crystalsForLockPermission
                && CrystalLockState.addCrystalLock(player, asmodeusId)) {
            WisdomCrystalSyncHandler.syncTo(player);
        }
        return result;
    }
}
