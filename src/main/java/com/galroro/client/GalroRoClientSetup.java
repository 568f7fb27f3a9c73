package com.galroro.client;

import com.galroro.client.render.HellSniperBeamRenderer;
import com.galroro.client.render.HellSniperCircleRenderer;
import com.galroro.client.render.YogTimeStopWaveRenderer;
import com.galroro.registry.GalroRoEntityTypes;

import java.io.IOException;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Client registrations, on the mod bus where these events are posted: entity renderers, the Samael
 * liquid shader and the easter-egg GUI layer.
 */
@EventBusSubscriber(modid = "galroro", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GalroRoClientSetup {
    private static final ResourceLocation WISDOM_CRYSTAL_EASTER_EGG = ResourceLocation.fromNamespaceAndPath("galroro",
            "wisdom_crystal_easter_egg");

    private GalroRoClientSetup() {}

    /**
     * Every entity type needs a renderer, or the client fails when one comes into view. The
     * blessing visual, black mist and domain lightning extend Tensura entities and have no renderer
     * of their own here, so they get one that draws nothing; the mist's look is its particles.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GalroRoEntityTypes.HELL_SNIPER_CIRCLE.get(), HellSniperCircleRenderer::new);
        event.registerEntityRenderer(GalroRoEntityTypes.HELL_SNIPER_BEAM.get(), HellSniperBeamRenderer::new);
        event.registerEntityRenderer(GalroRoEntityTypes.YOG_TIME_STOP_WAVE.get(), YogTimeStopWaveRenderer::new);
        event.registerEntityRenderer(GalroRoEntityTypes.ASMODEUS_BLESSING_VISUAL.get(), NoopRenderer::new);
        event.registerEntityRenderer(GalroRoEntityTypes.VELDORA_BLACK_MIST.get(), NoopRenderer::new);
        event.registerEntityRenderer(GalroRoEntityTypes.VELDORA_DOMAIN_LIGHTNING.get(), NoopRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        SamaelDeathWorldVisuals.registerShader(event);
    }

    /**
     * Above every other layer, so the image is not hidden by the hotbar or chat.
     */
    @SubscribeEvent
    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(WISDOM_CRYSTAL_EASTER_EGG, WisdomCrystalEasterEggOverlay::render);
    }
}
