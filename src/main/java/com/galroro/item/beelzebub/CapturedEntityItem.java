package com.galroro.item.beelzebub;

import com.galroro.registry.GalroRoItems;

import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A creature swallowed whole by Beelzebub's predation, kept as its saved data (its kind's id under
 * "id" plus its fields) in the stack's entity data. Using the item lets the creature out again
 * where the holder looks. Each stack holds one creature, so it never stacks.
 */
public class CapturedEntityItem extends Item {
    private static final double RELEASE_RANGE = 5.0D;

    public CapturedEntityItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }

    /**
     * A stack holding the entity's data. The entity itself is left as it is.
     */
    public static ItemStack capture(Entity entity) {
        CompoundTag data = entity.saveWithoutId(new CompoundTag());
        data.putString("id", EntityType.getKey(entity.getType()).toString());
        ItemStack stack = new ItemStack(GalroRoItems.CAPTURED_ENTITY.get());
        stack.set(DataComponents.ENTITY_DATA, CustomData.of(data));
        return stack;
    }

    /**
     * The kind of the captured creature, or null when the stack holds none or an unknown kind.
     */
    public static EntityType<?> getCapturedType(ItemStack stack) {
        CustomData data = stack.get(DataComponents.ENTITY_DATA);
        ResourceLocation id = data == null ? null : ResourceLocation.tryParse(data.copyTag().getString("id"));
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.get(id) : null;
    }

    /**
     * Places the creature on the face of the block looked at, or at the end of the reach in the
     * air. It comes back with a new UUID, so a copied stack can never clash with a living entity.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        EntityType<?> type = getCapturedType(stack);
        if (type == null) return InteractionResultHolder.fail(stack);
        if (level.isClientSide()) return InteractionResultHolder.success(stack);
        Entity entity = type.create(level);
        if (entity == null) return InteractionResultHolder.fail(stack);
        CompoundTag data = stack.get(DataComponents.ENTITY_DATA).copyTag();
        data.remove("UUID");
        entity.load(data);
        BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE, RELEASE_RANGE);
        Vec3 at = hit.getType() == HitResult.Type.BLOCK
                ? Vec3.atBottomCenterOf(hit.getBlockPos().relative(hit.getDirection()))
                : hit.getLocation();
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        if (!level.addFreshEntity(entity)) return InteractionResultHolder.fail(stack);
        // Even in creative the stack goes: the creature cannot be in the world and the item at once.
        stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        EntityType<?> type = getCapturedType(stack);
        if (type != null) tooltip.add(type.getDescription().copy().withStyle(ChatFormatting.GRAY));
    }
}
