package com.galroro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.ability.skill.ciel.CielState;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.network.RequestCielTerrainActionPayload;
import com.galroro.registry.GalroRoSkills;
import com.github.exopandora.shouldersurfing.api.client.IShoulderSurfing;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** CIEL-6: the client side of Authority Management's takeover: steering, pathfinding and terrain escape. */
class CielTakeoverClientTest {
    /** The floor is the top of y = -1. */
    private static final int X = -20_000;

    /** A Ciel holder (the client's player) at (X, 0, 0) looking along +Z, switched to the takeover (mode 6). */
    static ServerPlayer takenOver() {
        ServerPlayer player = TestHost.player(100_000);
        CielState.setAwakened(player, true);
        UltimateSkillProtector.withCielAcquisition(player, () -> TestHost.grant(player, GalroRoSkills.CIEL.get(), true) != null);
        player.teleportTo(X + 0.5, 0, 0.5);
        player.setOnGround(true);
        SkillAPI.getSkillsFrom(player).handleSkillPress(SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.CIEL.get()).orElseThrow(), 0, 6);
        assertTrue(CielState.isEmergencyTakeover(player));
        return player;
    }

    static void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            StandInHost.level().setBlock(new BlockPos(X + x, y, z), state, 3);
    }

    /**
     * One tick; the stand-in moves no player by its input, so this walks the server player as the game's
     * movement would: the client's strafe/forward impulses turned back into a world direction by the yaw,
     * 0.2 blocks a tick, each axis stopped by block collision.
     */
    static void step(ServerPlayer player) {
        TestHost.tick(1);
        LocalPlayer local = Minecraft.getInstance().player;
        Input input = local.input;
        double yaw = Math.toRadians(local.getYRot()), sin = Math.sin(yaw), cos = Math.cos(yaw);
        double dx = (input.leftImpulse * cos - input.forwardImpulse * sin) * 0.2, dz = (input.leftImpulse * sin + input.forwardImpulse * cos) * 0.2;
        for (Vec3 move : new Vec3[] {new Vec3(dx, 0, 0), new Vec3(0, 0, dz)}) {
            AABB moved = player.getBoundingBox().move(move);
            if (StandInHost.level().noBlockCollision(player, moved)) player.setPos(player.position().add(move));
        }
        LockSupport.parkNanos(1_000_000L); // lets the pathfinder thread publish its plan between ticks
    }

    @Test
    void takeoverSteersTheClientPlayerAndTakesItsInputAway() {
        TestHost.reset();
        fill(-10, -1, -10, 10, -1, 20, Blocks.STONE.defaultBlockState());
        ServerPlayer player = takenOver();
        Witch witch = TestHost.spawn(EntityType.WITCH, X + 4.5, 0, 10.5);
        try {
            Minecraft mc = Minecraft.getInstance();
            mc.options.keyDown.setDown(true);
            ((IShoulderSurfing.Instance) IShoulderSurfing.getInstance()).setShoulderSurfing(true);
            IShoulderSurfing.getInstance().getCamera().setYRot(0);
            step(player);
            step(player); // the first client tick after the teleport still interpolates from the old place
            assertTrue(mc.player.input.forwardImpulse > 0, "the back key is replaced by Ciel's advance");
            float yaw = mc.player.getYRot();
            mc.turnPlayer(300, 0);
            assertEquals(yaw, mc.player.getYRot(), 1.0E-4F, "the mouse no longer turns the player");
            assertFalse(mc.startInteraction(0), "attack input is blocked");
            mc.renderFrame(0.0F, 1.0F);
            assertEquals(-12.0F, IShoulderSurfing.getInstance().getCamera().getYRot(), 1.0E-3F, "the shoulder camera turns 12 degrees a tick towards the target");
            for (int i = 0; i < 150 && !player.canInteractWithEntity(witch, 0); i++) step(player);
            assertTrue(player.canInteractWithEntity(witch, 0), "walked up to melee reach: " + player.position());
        } finally {
            Minecraft.getInstance().options.keyDown.setDown(false);
            ((IShoulderSurfing.Instance) IShoulderSurfing.getInstance()).setShoulderSurfing(false);
        }
    }

    /** A wall three blocks high (too high to jump) between the player and the witch: the route goes round its end. */
    @Test
    void routeLeadsAroundAWall() {
        TestHost.reset();
        fill(-10, -1, -10, 10, -1, 20, Blocks.STONE.defaultBlockState());
        fill(-4, 0, 4, 3, 2, 4, Blocks.STONE.defaultBlockState());
        ServerPlayer player = takenOver();
        Witch witch = TestHost.spawn(EntityType.WITCH, X + 0.5, 0, 8.5);
        double widest = 0;
        for (int i = 0; i < 400 && !player.canInteractWithEntity(witch, 0); i++) {
            step(player);
            widest = Math.max(widest, Math.abs(player.getX() - X - 0.5));
        }
        assertTrue(player.canInteractWithEntity(witch, 0) && player.getZ() > 5, "reached the far side: " + player.position());
        assertTrue(widest >= 3.5, "by the wall's end");
    }

    /** Boxed into a pit two blocks deep with no target and no pillar blocks: Ciel has the server break a side block. */
    @Test
    void boxedInPlayerBreaksOut() {
        TestHost.reset();
        fill(-3, -1, -3, 3, -1, 3, Blocks.STONE.defaultBlockState());
        fill(-1, 0, -1, 1, 1, 1, Blocks.DIRT.defaultBlockState());
        fill(0, 0, 0, 0, 1, 0, Blocks.AIR.defaultBlockState());
        ServerPlayer player = takenOver();
        BlockPos ahead = new BlockPos(X, 0, 1);
        for (int i = 0; i < 200 && !StandInHost.level().getBlockState(ahead).isAir(); i++) step(player);
        assertTrue(StandInHost.level().getBlockState(ahead).isAir(), "the block on the look side, at the feet, is broken");
        assertTrue(StandInHost.level().getBlockState(new BlockPos(X, 0, -1)).is(Blocks.DIRT), "only that one");
    }

    /** Terrain requests as the navigator sends them: a pillar only under a player in the air, first tier first; no diagonal breaks. */
    @Test
    void terrainRequestsKeepToTheirRules() {
        TestHost.reset();
        fill(-6, -1, -6, 6, -1, 6, Blocks.STONE.defaultBlockState());
        ServerPlayer player = takenOver();
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(Items.COBBLESTONE, 4));
        player.getInventory().setItem(7, new ItemStack(Items.DIRT, 4));
        BlockPos diagonal = new BlockPos(X + 1, 0, 1), under = new BlockPos(X, 0, 0);
        StandInHost.level().setBlock(diagonal, Blocks.DIRT.defaultBlockState(), 3);
        NetworkManager.sendToServer(new RequestCielTerrainActionPayload(RequestCielTerrainActionPayload.Action.START_BREAK, diagonal));
        NetworkManager.sendToServer(new RequestCielTerrainActionPayload(RequestCielTerrainActionPayload.Action.PLACE_PILLAR, under));
        TestHost.tick(40);
        assertTrue(StandInHost.level().getBlockState(diagonal).is(Blocks.DIRT), "a diagonal block is not broken");
        assertTrue(StandInHost.level().getBlockState(under).isAir(), "no pillar under a standing player");
        player.setPos(X + 0.5, 1.1, 0.5);
        NetworkManager.sendToServer(new RequestCielTerrainActionPayload(RequestCielTerrainActionPayload.Action.PLACE_PILLAR, under));
        assertTrue(StandInHost.level().getBlockState(under).is(Blocks.DIRT), "the dirt tier goes before the stone in hand");
        assertEquals(3, player.getInventory().getItem(7).getCount());
        assertEquals(4, player.getMainHandItem().getCount());

        // A break whose rescan finds no usable tool, here after a switch to adventure mode, is given up.
        BlockPos side = new BlockPos(X, 1, 1);
        StandInHost.level().setBlock(side, Blocks.DIRT.defaultBlockState(), 3);
        NetworkManager.sendToServer(new RequestCielTerrainActionPayload(RequestCielTerrainActionPayload.Action.START_BREAK, side));
        TestHost.tick(1);
        player.setGameMode(GameType.ADVENTURE);
        TestHost.tick(20);
        assertTrue(StandInHost.level().getBlockState(side).is(Blocks.DIRT));
    }
}
