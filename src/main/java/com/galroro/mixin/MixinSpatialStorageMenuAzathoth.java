/*
 * After a spatial storage menu is built, this mixin checks whether the menu belongs to an Azathoth
 * skill and, if so, swaps four of its slots for inert ones.
 */
package com.galroro.mixin;

import com.galroro.ability.skill.azathoth.AzathothSkill;

import io.github.manasmods.tensura.menu.SpatialStorageMenu;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SpatialStorageMenu.class, remap = false)
public abstract class MixinSpatialStorageMenuAzathoth {

    /**
     * TAIL runs after the constructor has filled the slot list, so positions 36 to 39 already
     * exist when they are replaced.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void galroro$independentItemStorage(CallbackInfo ci) {
        // The double cast reaches the menu's own members, since the mixin class is not a menu
        // subtype at compile time.
        SpatialStorageMenu menu = (SpatialStorageMenu) (Object) this;
        if (!(menu.getSkill() instanceof AzathothSkill)) {
            return;
        }

        // Replace menu slots 36-39 with hidden slots that accept and release nothing
        for (int index = 36; index <= 39; index++) {
            // Each replacement gets its own one-slot container and sits far off screen.
            Slot disabled = new Slot(new SimpleContainer(1), 0, -10_000, -10_000) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }

                @Override
                public boolean mayPickup(Player player) {
                    return false;
                }

                @Override
                public boolean isActive() {
                    return false;
                }
            };
            // The slot's index is matched to its list position.
            disabled.index = index;
            // set replaces in place, so the slot count stays the same.
            menu.slots.set(index, disabled);
        }
    }
}
