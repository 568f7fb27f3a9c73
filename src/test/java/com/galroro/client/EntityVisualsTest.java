/*
 * Checks that every entity type in the galroro namespace gets a renderer, and that the Hell Sniper
 * circle and beam and the Yog-Sothoth time-stop wave put the expected geometry into the client's
 * buffer source. Each test resets the host, then drives a server player by pressing and releasing
 * skills, advancing ticks and rendering frames. Vertex counts accumulate across frames, so every
 * check takes a count before a frame and compares the difference after it. The circle test also
 * reads the scale and rotation that the renderer writes into GeckoLib bones.
 */
package com.galroro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.yogsothoth.YogSothothSkill;
import com.galroro.client.render.FoxAblazeRenderTypes;
import com.galroro.entity.HellSniperBeamEntity;
import com.galroro.entity.HellSniperCircleEntity;
import com.galroro.registry.GalroRoSkills;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/** The client setup's renderers and what they draw: the Hell Sniper circle (GeckoLib) and beam, and the time-stop wave. */
class EntityVisualsTest {
    /**
     * The total returned is a running count for the type, so callers subtract a count taken
     * earlier to see what one frame added.
     */
    private static int drawn(RenderType type) {
        return Minecraft.getInstance().bufferSource().drawnVertices(type);
    }

    @Test
    void everyModEntityTypeHasARenderer() {
        TestHost.reset();
        TestHost.player();
        int types = 0;
        // Ids outside the galroro namespace are skipped. getRenderer takes an entity rather than a
        // type, so each type is instantiated in the level, and the id is the failure message.
        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            if (!id.getNamespace().equals("galroro")) continue;
            types++;
            assertNotNull(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(BuiltInRegistries.ENTITY_TYPE.get(id).create(StandInHost.level())), id.toString());
        }
        // Pins the number of mod entity types at six, so adding or removing one means changing
        // this number.
        assertEquals(6, types);
    }

    @Test
    void hellSniperCircleAndBeamAreDrawn() {
        TestHost.reset();
        // GeckoLib's loaded geo file: the stand-in reads none, so the four bones of hell_sniper.geo.json go in here.
        GeoBone star = new GeoBone(null, "xing"), middle = new GeoBone(null, "zhong jian fa zheng"), ring = new GeoBone(null, "fu fa zheng");
        // The model is keyed by its geo path. The bones are kept by reference so the test can read
        // the scale and rotation the circle renderer sets on them.
        GeckoLibCache.getBakedModels().put(ResourceLocation.fromNamespaceAndPath("galroro", "geo/hell_sniper.geo.json"),
                new BakedGeoModel(List.of(star, middle, ring, new GeoBone(null, "fu_fa_zheng2"))));
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance instance = TestHost.grant(player, GalroRoSkills.HELL_SNIPER.get(), false);
        TestHost.spawn(EntityType.WITCH, 0, 0, 20);
        // Press, hold for 41 ticks, then release: this charge must create the circle. The lookup
        // then searches 30 blocks around the origin, and getFirst throws if no circle was spawned.
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, 0);
        TestHost.tick(41);
        SkillAPI.getSkillsFrom(player).handleSkillRelease(instance, 0, 0, false);
        AABB around = new AABB(-30, -30, -30, 30, 30, 30);
        HellSniperCircleEntity circle = StandInHost.level().getEntitiesOfClass(HellSniperCircleEntity.class, around).getFirst();
        // This frame is rendered before the circle has grown, so the star bone's X scale is still
        // 0.
        Minecraft.getInstance().renderFrame(0.0F, 1.0F);
        assertEquals(0.0F, star.getScaleX(), "hidden before the circle appears");

        // Baseline of lightning vertices taken before waiting for the beam.
        int beamVertices = drawn(RenderType.lightning());
        // Advances one tick at a time, for at most 120 ticks, stopping as soon as a beam entity
        // exists. If none appears, the vertex check below fails.
        for (int i = 0; i < 120 && StandInHost.level().getEntitiesOfClass(HellSniperBeamEntity.class, around).isEmpty(); i++) TestHost.tick(1);
        Minecraft.getInstance().renderFrame(0.5F, 1.0F);
        // Expected 8 prisms × 6 quads × 4 vertices × 2 sides = 384 vertices.
        assertEquals(384, drawn(RenderType.lightning()) - beamVertices, "eight double-sided prisms of six quads: core, tip, glow and the trail");

        List<RenderType> asked = new ArrayList<>();
        // Wraps the shared buffer source and logs each render type in the order it is requested,
        // so the check covers both which types are used and their order.
        MultiBufferSource recording = type -> {
            asked.add(type);
            return Minecraft.getInstance().bufferSource().getBuffer(type);
        };
        // Renders the circle alone through the dispatcher at partial tick 0.5, so only the
        // circle's buffer requests are recorded.
        Minecraft.getInstance().getEntityRenderDispatcher().render(circle, 0, 0, 0, 0, 0.5F, new PoseStack(), recording, 0xF000F0);
        assertEquals(List.of(RenderType.entityTranslucentEmissive(ResourceLocation.fromNamespaceAndPath("galroro", "textures/entity/hell_sniper_magic_circle.png")),
                FoxAblazeRenderTypes.additiveEmissive(ResourceLocation.fromNamespaceAndPath("galroro", "textures/entity/hell_sniper_magic_circle_glowmask.png"))), asked,
                "the model, then the glow layer on the glowmask");
        assertEquals(1.0F, star.getScaleX(), "grown");
        assertTrue(ring.getScaleX() > 0.0F && middle.getRotZ() != 0.0F, "firing: the outer ring grows and the middle turns");
    }

    /** The wave ticks only through the TickRateManager mixin during the stop, so the fade is checked after it ends. */
    @Test
    void timeStopWavesAreSpheresThatFadeOverTenTicks() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000_000);
        ManasSkillInstance yog = TestHost.grant(player, GalroRoSkills.yogSothoth().orElseThrow(), false);
        int before = drawn(RenderType.debugQuads());
        // The first press starts the stop. One wave is 16 × 24 quads of 4 vertices, which is 1536
        // vertices per frame.
        SkillAPI.getSkillsFrom(player).handleSkillPress(yog, 0, YogSothothSkill.MODE_TIME_STOP);
        Minecraft.getInstance().renderFrame(0.5F, 1.0F);
        assertEquals(16 * 24 * 4, drawn(RenderType.debugQuads()) - before, "16 x 24 quads");
        // A second press in the same mode ends the stop. The next frame draws the expanding and
        // the contracting wave together, 2 × 1536 = 3072 vertices.
        SkillAPI.getSkillsFrom(player).handleSkillPress(yog, 0, YogSothothSkill.MODE_TIME_STOP);
        before = drawn(RenderType.debugQuads());
        Minecraft.getInstance().renderFrame(0.5F, 1.0F);
        assertEquals(2 * 16 * 24 * 4, drawn(RenderType.debugQuads()) - before, "and the contracting one when the stop ends");
        // Ten ticks after the stop ends, both waves have faded, so a frame adds no debug quads.
        TestHost.tick(10);
        before = drawn(RenderType.debugQuads());
        Minecraft.getInstance().renderFrame(0.5F, 1.0F);
        assertEquals(0, drawn(RenderType.debugQuads()) - before, "faded out");
    }
}
