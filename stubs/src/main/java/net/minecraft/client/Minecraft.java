// Stand-in for Minecraft 1.21.1 (client): written from galroro's call sites.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.UUID;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

/**
 * The stand-in client, in the same process as the server. startClient(ServerPlayer) joins it as that player: the
 * LocalPlayer shares the server player's id, UUID, profile and position, and the ClientLevel shows the server level.
 * tick() is one client tick: the server keeps the player's position, the client its look, sneak and sprint
 * (each side takes what the other changed). renderFrame draws nothing but runs every render path and event.
 */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    /** The mouse position in GUI coordinates, used when a frame renders the screen. */
    public double mouseX, mouseY;
    private final Window window = new Window(854, 480, 2);
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(itemInHandRenderer, font);
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786432));
    private final Camera camera = new Camera();
    private MinecraftServer server;
    private ServerPlayer twin;
    private float pushedYRot, pushedXRot;
    private boolean pause;

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }

    public DeltaTracker.Timer getTimer() { return timer; }

    public SoundManager getSoundManager() { return soundManager; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    public Camera getCamera() { return camera; }

    /** True while a pause screen is open; the client player does not tick then. */
    public boolean isPaused() { return pause; }

    // ---- connection

    /** Joins as the server player; it need not be in its level yet. */
    public void startClient(ServerPlayer serverPlayer) {
        if (player != null) disconnect();
        server = serverPlayer.getServer();
        join(serverPlayer);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    private void join(ServerPlayer serverPlayer) {
        twin = serverPlayer;
        level = new ClientLevel((ServerLevel) serverPlayer.level());
        player = new LocalPlayer(this, level, serverPlayer.getGameProfile());
        player.setId(serverPlayer.getId());
        player.setUUID(serverPlayer.getUUID());
        player.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        player.setYHeadRot(serverPlayer.getYHeadRot());
        pushedYRot = serverPlayer.getYRot();
        pushedXRot = serverPlayer.getXRot();
        level.setLocalPlayer(player);
    }

    public void disconnect() {
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        setScreen(null);
        player = null;
        level = null;
        twin = null;
        server = null;
    }

    /** A respawn or dimension change gives the server player a new object or level: the client follows with a new LocalPlayer. */
    private void follow() {
        UUID id = player.getUUID();
        ServerPlayer current = server == null ? null : server.getPlayerList().getPlayer(id);
        if (current == null) {
            if (twin != null && twin.isRemoved()) disconnect();
            return;
        }
        if (current == twin && current.level() == level.source()) return;
        LocalPlayer old = player;
        join(current);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, player));
    }

    // ---- ticking and input

    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null) follow();
        pause = screen != null && screen.isPauseScreen();
        timer.setPaused(pause);
        if (screen != null) screen.tick();
        if (player != null && !pause) tickPlayer();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void tickPlayer() {
        double ox = player.getX(), oy = player.getY(), oz = player.getZ();
        if (twin != null) {
            player.setPos(twin.getX(), twin.getY(), twin.getZ());
            player.setDeltaMovement(twin.getDeltaMovement());
            player.setOnGround(twin.onGround());
            if (twin.getYRot() != pushedYRot || twin.getXRot() != pushedXRot) {
                player.setYRot(twin.getYRot());
                player.setXRot(twin.getXRot());
                player.setYHeadRot(twin.getYHeadRot());
            }
        }
        boolean shift = player.isShiftKeyDown(), sprint = player.isSprinting();
        player.tick();
        player.xo = ox;
        player.yo = oy;
        player.zo = oz;
        if (twin == null) return;
        twin.setYRot(player.getYRot());
        twin.setXRot(player.getXRot());
        twin.setYHeadRot(player.getYHeadRot());
        pushedYRot = twin.getYRot();
        pushedXRot = twin.getXRot();
        if (player.isShiftKeyDown() != shift) twin.setShiftKeyDown(player.isShiftKeyDown());
        if (player.isSprinting() != sprint) twin.setSprinting(player.isSprinting());
    }

    /**
     * An attack (button 0), use (1) or pick-block (2) press: posts InteractionKeyMappingTriggered and returns whether
     * the action goes ahead (the stand-in performs no action itself).
     */
    public boolean startInteraction(int button) {
        if (player == null || screen != null) return false;
        KeyMapping key = button == 0 ? options.keyAttack : button == 1 ? options.keyUse : options.keyPickItem;
        return !NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, key, InteractionHand.MAIN_HAND)).isCanceled();
    }

    /** Turns the player by a mouse movement (pixels): the turn scales with (sensitivity * 0.6 + 0.2) cubed. */
    public void turnPlayer(double mouseDeltaX, double mouseDeltaY) {
        if (player == null) return;
        CalculatePlayerTurnEvent event = NeoForge.EVENT_BUS.post(new CalculatePlayerTurnEvent(options.sensitivity, options.smoothCamera));
        double s = event.getMouseSensitivity() * 0.6 + 0.2, factor = s * s * s * 8.0 * 0.15;
        player.setYRot((float) (player.getYRot() + mouseDeltaX * factor));
        player.setXRot((float) Math.max(-90.0, Math.min(90.0, player.getXRot() + mouseDeltaY * factor)));
        player.setYHeadRot(player.getYRot());
    }

    // ---- screens

    public void setScreen(Screen newScreen) {
        if (screen != null && screen != newScreen) screen.removed();
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** A mouse press at (mouseX, mouseY) on the open screen, as the mouse handler passes it; a cancelled ScreenEvent.MouseButtonPressed.Pre takes it. */
    public boolean pressMouse(int button) {
        if (screen == null) return false;
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button)).isCanceled()) return true;
        return screen.mouseClicked(mouseX, mouseY, button);
    }

    /** Resizes the window; the open screen is laid out again. */
    public void resizeDisplay(int width, int height) {
        window.setSize(width, height);
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    // ---- rendering

    /** Renders one frame at the partial tick and returns the GUI drawing, so a caller can see what it showed. */
    public GuiGraphics renderFrame(float partialTick, float realtimeDeltaTicks) {
        timer.set(partialTick, realtimeDeltaTicks);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(timer));
        if (level != null && player != null) renderLevel(timer.getGameTimeDeltaPartialTick(false));
        GuiGraphics graphics = new GuiGraphics(this);
        if (player != null) gui.render(graphics, timer);
        if (screen != null) {
            screen.render(graphics, (int) mouseX, (int) mouseY, partialTick);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, (int) mouseX, (int) mouseY, partialTick));
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer));
        return graphics;
    }

    private void renderLevel(float partialTick) {
        camera.setup(player, partialTick);
        double far = options.renderDistance * 16.0;
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(options.fov),
            (float) window.getWidth() / window.getHeight(), 0.05F, (float) far * 4);
        Vec3 cam = camera.getPosition();
        Frustum frustum = new Frustum(camera.viewMatrix(), projection);
        frustum.prepare(cam.x, cam.y, cam.z);
        PoseStack poseStack = new PoseStack();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                AABB area = new AABB(cam.x - far, cam.y - far, cam.z - far, cam.x + far, cam.y + far, cam.z + far);
                for (Entity entity : level.getEntities(player, area, e -> true)) renderEntity(entity, cam, partialTick, frustum, poseStack);
                bufferSource.endBatch();
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, projection, timer, camera, frustum));
        }
    }

    private <E extends Entity> void renderEntity(E entity, Vec3 cam, float partialTick, Frustum frustum, PoseStack poseStack) {
        EntityRenderer<? super E> renderer = entityRenderDispatcher.getRenderer(entity);
        if (renderer == null || !renderer.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) return;
        Vec3 pos = entity.getPosition(partialTick);
        entityRenderDispatcher.render(entity, pos.x - cam.x, pos.y - cam.y, pos.z - cam.z, entity.getYRot(), partialTick, poseStack,
            bufferSource, renderer.getPackedLightCoords(entity, partialTick));
    }
}
