/*
 * Replaces vanilla enchantment-glint render types with custom ones for item stacks that carry a
 * Velgrynd or Azathoth charge component. wrap returns the original buffer source untouched for
 * empty or uncharged stacks. For a charged stack it returns a source that maps each requested
 * render type through the matching table, with Azathoth taking precedence when both components are
 * present, and keeps the requested type when the table has no entry.
 */
package com.galroro.client;

import com.galroro.client.render.FoxAblazeRenderTypes;
import com.galroro.registry.GalroRoDataComponents;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemStack;

public final class VelgryndGlintRenderState {
    private VelgryndGlintRenderState() {
    }

    public static boolean isCharged(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.has(GalroRoDataComponents.VELGRYND_CHARGE.get())
                || stack.has(GalroRoDataComponents.AZATHOTH_CHARGE.get()));
    }

    public static MultiBufferSource wrap(ItemStack stack, MultiBufferSource original) {
        if (!isCharged(stack)) {
            return original;
        }

        // The component check runs on every getBuffer call, so the choice of table follows the
        // stack's state at draw time.
        return type -> {
            RenderType replacement = stack.has(GalroRoDataComponents.AZATHOTH_CHARGE.get())
                    ? azathothReplacement(type)
                    : replacement(type);
            return original.getBuffer(replacement == null ? type : replacement);
        };
    }

    /**
     * Matches by identity against the four vanilla glint types and returns null for every other
     * type, which wrap reads as keeping the type it was asked for.
     */
    public static RenderType replacement(RenderType type) {
        if (type == RenderType.glint()) {
            return FoxAblazeRenderTypes.VELGRYND_GLINT;
        }
        if (type == RenderType.glintTranslucent()) {
            return FoxAblazeRenderTypes.VELGRYND_GLINT_TRANSLUCENT;
        }
        if (type == RenderType.entityGlint()) {
            return FoxAblazeRenderTypes.VELGRYND_ENTITY_GLINT;
        }
        if (type == RenderType.entityGlintDirect()) {
            return FoxAblazeRenderTypes.VELGRYND_ENTITY_GLINT_DIRECT;
        }

        return null;
    }

    /**
     * Uses the same four cases and the same null fallback as replacement, but maps to the Azathoth
     * variants.
     */
    public static RenderType azathothReplacement(RenderType type) {
        if (type == RenderType.glint()) {
            return FoxAblazeRenderTypes.AZATHOTH_GLINT;
        }
        if (type == RenderType.glintTranslucent()) {
            return FoxAblazeRenderTypes.AZATHOTH_GLINT_TRANSLUCENT;
        }
        if (type == RenderType.entityGlint()) {
            return FoxAblazeRenderTypes.AZATHOTH_ENTITY_GLINT;
        }
        if (type == RenderType.entityGlintDirect()) {
            return FoxAblazeRenderTypes.AZATHOTH_ENTITY_GLINT_DIRECT;
        }

        return null;
    }
}
