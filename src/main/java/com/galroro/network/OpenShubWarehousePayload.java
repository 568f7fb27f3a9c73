/*
 * Sends a mode, an ability slot, two lists of skill ids and a list of three-id recipes, and on the
 * client passes the decoded record to GalroRoClientAccess.handleOpenShubWarehouse. Encoding caps
 * each list at its maximum, and decoding rejects any count outside 0..maximum, so a payload built
 * by encode always passes the decode check. The buffer constructor reads in the order encode
 * writes: two varints, then skills, gift-only skills and recipes.
 */
package com.galroro.network;

import com.galroro.client.GalroRoClientAccess;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenShubWarehousePayload(
        int mode,
        int abilitySlot,
        List<ResourceLocation> skills,
        List<ResourceLocation> giftOnlySkills,
        List<RecipeEntry> recipes
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<OpenShubWarehousePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("galroro", "open_shub_warehouse"));

    public static final StreamCodec<FriendlyByteBuf, OpenShubWarehousePayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.encode(buf),
            OpenShubWarehousePayload::new
    );

    /**
     * Shared cap for the skills and gift-only skills lists, with each list checked against it
     * separately.
     */
    private static final int MAX_SKILLS = 1024;

    private static final int MAX_RECIPES = 1024;

    public OpenShubWarehousePayload(FriendlyByteBuf buf) {
        this(
                buf.readVarInt(),
                buf.readVarInt(),
                readSkills(buf, "skills"),
                readSkills(buf, "gift-only skills"),
                readRecipes(buf));
    }

    /**
     * The name argument only feeds the error message, so a bad count reports which list it came
     * from.
     */
    private static List<ResourceLocation> readSkills(FriendlyByteBuf buf, String name) {
        int size = readBoundedSize(buf, MAX_SKILLS, name);
        List<ResourceLocation> skills = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            skills.add(buf.readResourceLocation());
        }
        return skills;
    }

    private static List<RecipeEntry> readRecipes(FriendlyByteBuf buf) {
        int size = readBoundedSize(buf, MAX_RECIPES, "recipes");
        List<RecipeEntry> recipes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            recipes.add(new RecipeEntry(
                    buf.readResourceLocation(),
                    buf.readResourceLocation(),
                    buf.readResourceLocation()));
        }
        return recipes;
    }

    /**
     * Validating before new ArrayList<>(size) stops a corrupt count from sizing the backing array.
     * For example, a skills count of 2000 against 1024 throws "Shub warehouse skills size out of
     * bounds: 2000" before anything is allocated.
     */
    private static int readBoundedSize(FriendlyByteBuf buf, int maximum, String name) {
        int size = buf.readVarInt();
        if (size < 0 || size > maximum) {
            throw new IllegalArgumentException("Shub warehouse " + name + " size out of bounds: " + size);
        }
        return size;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(this.mode);
        buf.writeVarInt(this.abilitySlot);
        // A list longer than the cap is truncated to its first MAX_SKILLS entries. For example,
        // 1500 skills send only indexes 0..1023, so the receiver never sees a count that
        // readBoundedSize would reject.
        int skillCount = Math.min(MAX_SKILLS, this.skills.size());
        buf.writeVarInt(skillCount);
        for (int i = 0; i < skillCount; i++) {
            buf.writeResourceLocation(this.skills.get(i));
        }
        int giftCount = Math.min(MAX_SKILLS, this.giftOnlySkills.size());
        buf.writeVarInt(giftCount);
        for (int i = 0; i < giftCount; i++) {
            buf.writeResourceLocation(this.giftOnlySkills.get(i));
        }
        int recipeCount = Math.min(MAX_RECIPES, this.recipes.size());
        buf.writeVarInt(recipeCount);
        for (int i = 0; i < recipeCount; i++) {
            // Each recipe goes out as three ids in first, second, result order, matching the read
            // order in readRecipes.
            RecipeEntry recipe = this.recipes.get(i);
            buf.writeResourceLocation(recipe.first());
            buf.writeResourceLocation(recipe.second());
            buf.writeResourceLocation(recipe.result());
        }
    }

    public void handle(NetworkManager.PacketContext context) {
        // Client-side handling is queued onto the main thread, and receipt on the server does
        // nothing.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> GalroRoClientAccess.handleOpenShubWarehouse(this));
        }
    }

    @Override
    public CustomPacketPayload.Type<OpenShubWarehousePayload> type() {
        return TYPE;
    }

    public record RecipeEntry(ResourceLocation first, ResourceLocation second, ResourceLocation result) {
    }
}
