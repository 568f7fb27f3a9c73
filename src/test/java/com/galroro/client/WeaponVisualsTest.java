/*
 * Checks how charged weapons render: Azathoth's Void charge drawing lightning ribbons round the
 * bare arm and then a coil round a charged sword, AzathothWeaponGeometry's blade axis,
 * VelgryndGlintRenderState swapping vanilla glint types for flame or Azathoth glints, and
 * Veldora's slash arm pose. renderItem calls the charged-weapon mixin handler by reflection with
 * an Operation that draws into whatever buffer source the handler passes on, which shows how the
 * handler redirects the item's own drawing. Every count is a vertex difference taken after
 * endBatch.
 */
package com.galroro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.azathoth.AzathothChargeData;
import com.galroro.ability.skill.azathoth.AzathothSkill;
import com.galroro.ability.skill.velgrynd.VelgryndChargeData;
import com.galroro.client.render.FoxAblazeRenderTypes;
import com.galroro.mixin.client.MixinItemRendererChargedWeapon;
import com.galroro.registry.GalroRoDataComponents;
import com.galroro.registry.GalroRoSkills;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Charged-weapon visuals: Azathoth's coil, Velgrynd's and Azathoth's glint, Veldora's slash pose. */
class WeaponVisualsTest {
    /**
     * The black-lightning texture type under which the arm ribbons are counted.
     */
    private static final RenderType LIGHTNING = RenderType.entityTranslucentEmissive(
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/entity/misc/black_lightning.png"));
    /** An item model with no quads: the coil then runs along the default axis. */
    private static final BakedModel FLAT = new BakedModel() {
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return List.of(); }

        public boolean isGui3d() { return false; }
    };

    private static int drawn(RenderType type) {
        // Flushes pending buffers first, so vertices that are still batched count toward the
        // total.
        Minecraft.getInstance().bufferSource().endBatch();
        return Minecraft.getInstance().bufferSource().drawnVertices(type);
    }

    private static PlayerModel<AbstractClientPlayer> model(LocalPlayer player) {
        // The local player's renderer is cast to PlayerRenderer to reach the model whose arm parts
        // the tests pass in and read.
        return ((PlayerRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player)).getModel();
    }

    /**
     * ItemRenderer#render as MixinItemRendererChargedWeapon wraps it (the stand-in applies no mixins); {@code item}
     * draws the item into the buffer source the render call gets.
     */
    private static void renderItem(ItemStack stack, ItemDisplayContext context, Consumer<MultiBufferSource> item) throws ReflectiveOperationException {
        // The handler is looked up by name and exact parameter list, so any change to its
        // signature makes getDeclaredMethod throw NoSuchMethodException.
        Method handler = MixinItemRendererChargedWeapon.class.getDeclaredMethod("galroro$renderChargedWeapon", ItemStack.class, ItemDisplayContext.class,
                boolean.class, PoseStack.class, MultiBufferSource.class, int.class, int.class, BakedModel.class, Operation.class);
        handler.setAccessible(true);
        // Index 4 is the MultiBufferSource slot in the handler's argument list. The item callback
        // gets whatever source the handler hands to the wrapped call, which may be a wrapping
        // source.
        Operation<Void> original = args -> {
            item.accept((MultiBufferSource) args[4]);
            return null;
        };
        // An empty anonymous subclass supplies the instance to invoke on. The handler gets the
        // shared buffer source, the FLAT model, and the original operation as its last argument.
        handler.invoke(new MixinItemRendererChargedWeapon() {}, stack, context, false, new PoseStack(), Minecraft.getInstance().bufferSource(), 0xF000F0, 0, FLAT, original);
    }

    /** The mixins are not applied: this calls what PlayerRenderer#renderHand's (arm), ItemInHandRenderer#renderItem's (owner) and ItemRenderer#render's (coil) call. */
    @Test
    void azathothVoidChargeCoilsRoundTheBareArmThenTheChargedSword() throws ReflectiveOperationException {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance azathoth = TestHost.grant(player, GalroRoSkills.AZATHOTH.get(), false);
        LocalPlayer local = Minecraft.getInstance().player;
        // Pressing VOID with nothing in hand starts the charge, so the arm draws ribbons.
        SkillAPI.getSkillsFrom(player).handleSkillPress(azathoth, 0, AzathothSkill.VOID);
        int before = drawn(LIGHTNING);
        AzathothChargeVisuals.renderArm(local, model(local).rightArm, new PoseStack(), Minecraft.getInstance().bufferSource(), 0.5F);
        // Expected 2 ribbons × 32 quads × 4 vertices = 256 vertices.
        assertEquals(2 * 32 * 4, drawn(LIGHTNING) - before, "two ribbons of 32 quads round the arm while charging");

        SkillAPI.getSkillsFrom(player).handleSkillRelease(azathoth, 0, AzathothSkill.VOID, false);
        // Clears the cooldown left by the first charge so the second press takes effect at once.
        azathoth.setCoolDown(0, AzathothSkill.VOID);
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        // A second charge with the sword in the main hand. After 5 ticks and a release, the charge
        // is written to the sword as AZATHOTH_CHARGE.
        SkillAPI.getSkillsFrom(player).handleSkillPress(azathoth, 0, AzathothSkill.VOID);
        TestHost.tick(5);
        SkillAPI.getSkillsFrom(player).handleSkillRelease(azathoth, 0, AzathothSkill.VOID, false);
        assertTrue(sword.has(GalroRoDataComponents.AZATHOTH_CHARGE.get()), "the charge is stored on the sword");
        local.setItemInHand(InteractionHand.MAIN_HAND, sword.copy()); // as the inventory sync does
        before = drawn(LIGHTNING);
        AzathothChargeVisuals.renderArm(local, model(local).rightArm, new PoseStack(), Minecraft.getInstance().bufferSource(), 0.5F);
        // Once a weapon is held, renderArm adds no lightning vertices.
        assertEquals(0, drawn(LIGHTNING) - before, "the arm shows nothing once a weapon is held");
        // Makes the local player the owner of the items rendered next and keeps the previous
        // owner, which is restored after both hand renders.
        var previous = AzathothChargeVisuals.pushItemOwner(local);
        before = drawn(FoxAblazeRenderTypes.AZATHOTH_COIL);
        renderItem(local.getMainHandItem(), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, buffers -> {});
        renderItem(local.getMainHandItem(), ItemDisplayContext.FIRST_PERSON_LEFT_HAND, buffers -> {});
        AzathothChargeVisuals.restoreItemOwner(previous);
        // Expected 2 tubes × 40 segments × 4 faces × 4 vertices = 1280 vertices. The left-hand
        // render adds none, because the charged sword is only in the main hand.
        assertEquals(2 * 40 * 4 * 4, drawn(FoxAblazeRenderTypes.AZATHOTH_COIL) - before, "two square tubes of 40 segments, in the main hand only");
    }

    @Test
    void swordBladeAxisRunsFromThirtyEightPercentToTheTip() {
        TestHost.reset();
        List<Vec3> pixels = new ArrayList<>();
        // Nine pixels run along the diagonal from (0.1, 0.1) to (0.9, 0.9) at z 0.5. Two
        // off-diagonal pixels sit near the far end and two near the low end.
        for (int i = 0; i <= 8; i++) pixels.add(new Vec3(0.1 + 0.1 * i, 0.1 + 0.1 * i, 0.5));
        pixels.add(new Vec3(0.8, 0.6, 0.5));
        pixels.add(new Vec3(0.6, 0.8, 0.5));
        pixels.add(new Vec3(0.4, 0.0, 0.5));
        pixels.add(new Vec3(0.0, 0.4, 0.5));
        AzathothWeaponGeometry.Axis axis = AzathothWeaponGeometry.swordBlade(pixels);
        // The blade spans 0.8 along each axis from 0.1, so 38 percent of the way is 0.1 + 0.38 ×
        // 0.8 = 0.404.
        assertEquals(0.404, axis.start().x, 1e-9);
        assertEquals(0.404, axis.start().y, 1e-9);
        // The end is the last diagonal pixel, (0.9, 0.9, 0.5).
        assertEquals(new Vec3(0.9, 0.9, 0.5).distanceTo(axis.end()), 0.0, 1e-9);
        // (0.8, 0.6) lies 0.2 / √2 ≈ 0.141 off the axis, and 0.04 is added to that. (0.4, 0) and
        // (0, 0.4) are 0.283 off the axis, but they project to (0.2, 0.2), which is before the
        // start, so they do not widen the radius.
        assertEquals(0.2 / Math.sqrt(2) + 0.04, axis.radius(), 1e-9, "wide enough for the pixels beyond the start, not those before it");
    }

    /** Velgrynd's Acceleration charges the sword; the ItemStack#hasFoil, ItemRenderer#render and BufferSource#endBatch mixins ask isCharged, wrap and replacement. */
    @Test
    void velgryndChargedSwordGetsTheFlameGlint() throws ReflectiveOperationException {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance velgrynd = TestHost.grant(player, GalroRoSkills.VELGRYND.get(), false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        // Mode 3 is Acceleration. After 101 ticks the held sword carries the charge.
        SkillAPI.getSkillsFrom(player).handleSkillPress(velgrynd, 0, 3);
        TestHost.tick(101);
        ItemStack sword = player.getMainHandItem();
        assertTrue(VelgryndGlintRenderState.isCharged(sword), "the sword shows a glint");
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().bufferSource();
        // Baselines for both the vanilla glint and the flame glint, so each delta below is
        // measured separately.
        int vanilla = drawn(RenderType.glint()), flame = drawn(FoxAblazeRenderTypes.VELGRYND_GLINT);
        // The item's glint quad, drawn into the buffer source its render call is handed.
        renderItem(sword, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, source -> {
            // Writes four vertices to the vanilla glint buffer. Because the handler wraps the
            // source, they land in the flame glint buffer.
            for (int i = 0; i < 4; i++) source.getBuffer(RenderType.glint()).addVertex(i, 0, 0).setUv(0, 0);
        });
        // Flushes the vanilla glint batch and then its replacement, as the endBatch hook does. No
        // vertices are counted under vanilla and all four are counted under the flame glint.
        buffers.endBatch(RenderType.glint());
        buffers.endBatch(VelgryndGlintRenderState.replacement(RenderType.glint()));
        assertEquals(0, buffers.drawnVertices(RenderType.glint()) - vanilla);
        assertEquals(4, buffers.drawnVertices(FoxAblazeRenderTypes.VELGRYND_GLINT) - flame, "flushed with the vanilla glint batch");
    }

    @Test
    void glintChoiceFollowsTheChargeAndOnlySwapsGlints() {
        TestHost.reset();
        MultiBufferSource buffers = Minecraft.getInstance().bufferSource();
        // A plain sword, a copy with a Velgrynd charge, and a further copy that carries both
        // charges.
        ItemStack plain = new ItemStack(Items.DIAMOND_SWORD), velgrynd = plain.copy();
        velgrynd.set(GalroRoDataComponents.VELGRYND_CHARGE.get(), new VelgryndChargeData(UUID.randomUUID()));
        ItemStack both = velgrynd.copy();
        both.set(GalroRoDataComponents.AZATHOTH_CHARGE.get(), new AzathothChargeData(UUID.randomUUID(), UUID.randomUUID(), 5));
        assertFalse(VelgryndGlintRenderState.isCharged(plain));
        // An uncharged stack gets back the very same buffer source.
        assertSame(buffers, VelgryndGlintRenderState.wrap(plain, buffers), "uncharged stacks render unwrapped");
        List<RenderType> vanilla = List.of(RenderType.glint(), RenderType.glintTranslucent(), RenderType.entityGlint(), RenderType.entityGlintDirect());
        List<RenderType> flame = List.of(FoxAblazeRenderTypes.VELGRYND_GLINT, FoxAblazeRenderTypes.VELGRYND_GLINT_TRANSLUCENT,
                FoxAblazeRenderTypes.VELGRYND_ENTITY_GLINT, FoxAblazeRenderTypes.VELGRYND_ENTITY_GLINT_DIRECT);
        List<RenderType> voidGlint = List.of(FoxAblazeRenderTypes.AZATHOTH_GLINT, FoxAblazeRenderTypes.AZATHOTH_GLINT_TRANSLUCENT,
                FoxAblazeRenderTypes.AZATHOTH_ENTITY_GLINT, FoxAblazeRenderTypes.AZATHOTH_ENTITY_GLINT_DIRECT);
        // The three lists are index-aligned: each vanilla glint type maps to the flame or Azathoth
        // type at the same index.
        for (int i = 0; i < 4; i++) {
            assertSame(flame.get(i), VelgryndGlintRenderState.replacement(vanilla.get(i)));
            assertSame(voidGlint.get(i), VelgryndGlintRenderState.azathothReplacement(vanilla.get(i)));
            assertSame(buffers.getBuffer(flame.get(i)), VelgryndGlintRenderState.wrap(velgrynd, buffers).getBuffer(vanilla.get(i)));
            // When both charges are present, the Azathoth glint is chosen over the flame glint.
            assertSame(buffers.getBuffer(voidGlint.get(i)), VelgryndGlintRenderState.wrap(both, buffers).getBuffer(vanilla.get(i)), "Azathoth's wins");
            // Each flame type is a distinct RenderType but shares the POSITION_TEX vertex format,
            // so vertices written for the vanilla glint fit it.
            assertTrue(flame.get(i) != vanilla.get(i) && flame.get(i).format() == DefaultVertexFormat.POSITION_TEX, "its own type, written as the vanilla one");
        }
        RenderType cutout = RenderType.entityCutoutNoCull(ResourceLocation.withDefaultNamespace("textures/item/diamond_sword.png"));
        // Non-glint types come back unchanged even through a charged wrap.
        assertSame(buffers.getBuffer(cutout), VelgryndGlintRenderState.wrap(velgrynd, buffers).getBuffer(cutout), "other types pass through");
        // A custom glint has no replacement, so flushing a replacement batch does not chain to a
        // further one.
        assertNull(VelgryndGlintRenderState.replacement(FoxAblazeRenderTypes.VELGRYND_GLINT), "so the flush after a custom batch stops there");
        // Flushes what this test buffered so later tests start from drawn totals only.
        Minecraft.getInstance().bufferSource().endBatch();
    }

    /** The PlayerModel#setupAnim (TAIL) and ItemInHandLayer#renderArmWithItem mixins are not applied: this calls what they call. */
    @Test
    void veldoraSlashRaisesBothArmsThenStrikes() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(500_000);
        ManasSkillInstance veldora = TestHost.grant(player, GalroRoSkills.VELDORA.get(), false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        LocalPlayer local = Minecraft.getInstance().player;
        PlayerModel<AbstractClientPlayer> model = model(local);
        // Mode 3 starts the slash. After 5 ticks the animation is active and the arms are partway
        // up.
        SkillAPI.getSkillsFrom(player).handleSkillPress(veldora, 0, 3);
        TestHost.tick(5);
        assertTrue(VeldoraSlashAnimation.isActive(local), "the off-hand item is hidden");
        // setupAnim sets the normal pose first, and apply then overrides it. Both run at partial
        // tick 0.5.
        model.setupAnim(local, 0, 0, local.tickCount + 0.5F, 0, 0);
        VeldoraSlashAnimation.apply(model, VeldoraSlashAnimation.getTiming(local, 0.5F));
        float raised = model.rightArm.xRot;
        assertTrue(raised < -1.0F && raised > -3.25F, "on the way up: " + raised);
        // Fifteen more ticks, 20 in all, reach the strike pose, whose arm angles are fixed values.
        TestHost.tick(15);
        model.setupAnim(local, 0, 0, local.tickCount + 0.5F, 0, 0);
        VeldoraSlashAnimation.apply(model, VeldoraSlashAnimation.getTiming(local, 0.5F));
        assertEquals(-0.85F, model.rightArm.xRot, 1e-6F);
        assertEquals(-0.22F, model.rightArm.zRot, 1e-6F);
        assertEquals(0.22F, model.leftArm.zRot, 1e-6F);
        assertEquals(model.rightArm.xRot, model.rightSleeve.xRot, "the sleeves follow");
        SkillAPI.getSkillsFrom(player).handleSkillRelease(veldora, 0, 3, false);
        // Releasing the skill clears the timing, so getTiming returns null.
        assertNull(VeldoraSlashAnimation.getTiming(local, 0.5F));

        // With the arm reset to 0, the expected -1.625 is half of -3.25, the overhead angle
        // bounded above. The later -2.05 is the midpoint of -3.25 and the strike's -0.85.
        model.rightArm.setRotation(0, 0, 0);
        VeldoraSlashAnimation.apply(model, new VeldoraSlashAnimation.Timing(6, 12, 6));
        assertEquals(-1.625F, model.rightArm.xRot, 1e-6F, "halfway up blends from the held pose");
        VeldoraSlashAnimation.apply(model, new VeldoraSlashAnimation.Timing(15, 12, 6));
        assertEquals(-2.05F, model.rightArm.xRot, 1e-5F, "halfway down from overhead");
    }
}
