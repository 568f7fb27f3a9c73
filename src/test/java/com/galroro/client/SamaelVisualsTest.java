/*
 * Covers Samael's client effects: the analysis glow mark carried by SamaelAnalysisPayload, the
 * Death World liquid drawn with the galroro:samael_liquid shader once the release payload arrives,
 * and SamaelLiquidMesh.mergeTops joining liquid top patches. The helpers place a Samael holder at
 * a chosen x, press a skill mode, and build a client-side witch with a chosen network id and UUID.
 * The glow test and the shader test both run around X, and the shader test builds its stone floor
 * relative to X.
 */
package com.galroro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.samael.SamaelDeathWorldGeometry;
import com.galroro.ability.skill.samael.SamaelLiquidTerrain.Patch;
import com.galroro.ability.skill.samael.SamaelLiquidTerrain.Quad;
import com.galroro.network.SamaelAnalysisPayload;
import com.galroro.network.SamaelDeathWorldPayload;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInHost;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.junit.jupiter.api.Test;

/** Samael's client visuals: the analysis outline and the Death World liquid. */
class SamaelVisualsTest {
    /**
     * Base x coordinate for the holders. The Death World floor spans X + 80 to X + 120 around a
     * holder at X + 100.
     */
    private static final int X = 30_000;

    /** A Samael holder, the client's player, at (x, 0, 0) looking along +Z with the skill in its first slot. */
    private static ServerPlayer holder(int x) {
        ServerPlayer player = TestHost.player(20_000);
        TestHost.grant(player, GalroRoSkills.SAMAEL.get(), false);
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, 0, GalroRoSkills.SAMAEL.get(), 0);
        // The + 0.5 puts the player at the centre of the block column at (x, 0).
        player.teleportTo(x + 0.5, 0, 0.5);
        return player;
    }

    private static void press(ServerPlayer player, int mode) {
        // Looks up the player's own Samael instance. orElseThrow fails the test if the grant did
        // not take.
        SkillAPI.getSkillsFrom(player).handleSkillPress(SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.SAMAEL.get()).orElseThrow(), 0, mode);
    }

    /** The client's own copy of a server entity, as the client level holds it (the stand-in client level shows server objects). */
    private static Witch clientCopy(Witch witch, UUID uuid) {
        Witch copy = EntityType.WITCH.create(Minecraft.getInstance().level);
        // The copy takes the server witch's network id but the UUID passed in, so a test can build
        // an entity that shares the id yet is a different entity.
        copy.setId(witch.getId());
        copy.setUUID(uuid);
        return copy;
    }

    /** The outline mixins are not applied here; both (Entity#getTeamColor, Minecraft#shouldEntityAppearGlowing) ask shouldGlow. */
    @Test
    void analysedMobGlowsPurpleForTheAnalyser() {
        TestHost.reset();
        ServerPlayer player = holder(X);
        // The witch stands at z 3.5, three blocks in front of the holder at z 0.5, along the +Z
        // direction the holder faces.
        Witch witch = TestHost.spawn(EntityType.WITCH, X + 0.5, 0, 3.5);
        Witch seen = clientCopy(witch, witch.getUUID());
        // Mode 0 starts the analysis. The mark reaches the client on the 60th tick: after 59 ticks
        // there is no glow, and after one more tick there is.
        press(player, 0);
        TestHost.tick(59);
        assertFalse(SamaelAnalysisVisuals.shouldGlow(seen));
        TestHost.tick(1);
        assertTrue(SamaelAnalysisVisuals.shouldGlow(seen), "the analysis payload reached the client");
        // shouldGlow matches the UUID as well as the id. A copy with the witch's id but a random
        // UUID does not glow.
        assertFalse(SamaelAnalysisVisuals.shouldGlow(clientCopy(witch, UUID.randomUUID())), "an id reused by another entity does not glow");
        TestHost.tick(600);
        assertFalse(SamaelAnalysisVisuals.shouldGlow(seen), "the mark lapses after its 600 ticks");
        // A payload sent directly sets the mark for the duration it carries, 100 here. The next
        // payload, with duration 0, clears the mark at once.
        NetworkManager.sendToPlayer(player, new SamaelAnalysisPayload(witch.getId(), witch.getUUID(), 100));
        assertTrue(SamaelAnalysisVisuals.shouldGlow(seen));
        NetworkManager.sendToPlayer(player, new SamaelAnalysisPayload(witch.getId(), witch.getUUID(), 0));
        assertFalse(SamaelAnalysisVisuals.shouldGlow(seen), "a zero duration takes the mark off");
    }

    @Test
    void releasedDeathWorldIsMeshedAndDrawnWithTheLiquidShader() {
        TestHost.reset();
        // Lays a 41 × 41 stone floor at y = -1, from X + 80 to X + 120 and from z -20 to 20,
        // centred under the holder placed at X + 100.
        for (int x = 80; x <= 120; x++) for (int z = -20; z <= 20; z++) StandInHost.level().setBlock(new BlockPos(X + x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        // A shader reload, as a resource reload does: the callback hands the new shader to the visuals.
        ShaderInstance shader = StandInHost.modBus().post(new RegisterShadersEvent()).getShaders().getFirst();
        // The first registered shader must be the liquid one. This instance is kept so the test
        // can read its apply count and uniforms after rendering.
        assertEquals("galroro:samael_liquid", shader.getName());
        ServerPlayer player = holder(X + 100);
        // Mode 1 starts Death World. After 100 ticks the last RELEASED payload among those sent is
        // kept (the reduce keeps the later element), and orElseThrow fails if none was sent.
        press(player, 1);
        TestHost.tick(100);
        SamaelDeathWorldPayload released = NetworkManager.SENT.stream().filter(p -> p instanceof SamaelDeathWorldPayload w
                && w.phase() == SamaelDeathWorldPayload.RELEASED).map(p -> (SamaelDeathWorldPayload) p).reduce((a, b) -> b).orElseThrow();
        // Twenty ticks with a frame after each give the meshing time to cover the start radius
        // before the shader checks.
        for (int frame = 0; frame < 20; frame++) {
            TestHost.tick(1);
            Minecraft.getInstance().renderFrame(0.5F, 1.0F);
        }
        assertTrue(shader.applies() > 0, "drawn once the meshed tiles cover the start radius");
        // LiquidRadius must equal the released payload's radius as a float, and LiquidPhase must
        // be 1 after the release.
        assertEquals((float) released.radius(), shader.getUniform("LiquidRadius").values()[0]);
        assertEquals(1.0F, shader.getUniform("LiquidPhase").values()[0]);
    }

    /** mergeTops joins whole cells of exactly equal height into rectangles and keeps partial patches as they are. */
    @Test
    void liquidTopsMergeIntoRectangles() {
        TestHost.reset();
        List<Patch> tops = new ArrayList<>();
        // Six full cells at height 5, covering x from -16 to -13 and z from 16 to 18. The next two
        // patches are a height-6 cell at x -13 and a half cell from x -12 to -11.5 at height 5.
        for (int x = -16; x < -13; x++) for (int z = 16; z < 18; z++) tops.add(new Patch(x, z, x + 1, z + 1, 5.0));
        tops.add(new Patch(-13, 16, -12, 17, 6.0));
        tops.add(new Patch(-12, 16, -11.5, 17, 5.0));
        // The tile origin passed in is (-16, 16), the corner of the six equal cells.
        List<Quad> faces = SamaelLiquidMesh.mergeTops(-16, 16, tops);
        // Merged tops sit at the patch height plus SURFACE_OFFSET, so the expected corners use
        // that y.
        double y = 5.0 + SamaelDeathWorldGeometry.SURFACE_OFFSET;
        // Expects three faces: the merged 3 × 2 rectangle, the height-6 cell and the half cell.
        // The rectangle's corners run (-16, 16), (-13, 16), (-13, 18), (-16, 18).
        assertEquals(3, faces.size());
        assertTrue(faces.contains(new Quad(new Vec3(-16, y, 16), new Vec3(-13, y, 16), new Vec3(-13, y, 18), new Vec3(-16, y, 18))),
                "the six cells at 5 become one 3x2 quad: " + faces);
        assertTrue(faces.contains(new Patch(-13, 16, -12, 17, 6.0).top()), "a different height stays apart");
        assertTrue(faces.contains(new Patch(-12, 16, -11.5, 17, 5.0).top()), "a half cell keeps its own top");
        // An empty input must still return a list that accepts add, which the test checks by
        // adding a face to it.
        List<Quad> none = SamaelLiquidMesh.mergeTops(0, 0, List.of());
        none.add(faces.getFirst());
        assertEquals(1, none.size(), "an empty tile gives a list the caller can add side walls to");
    }
}
