// Stand-in for NeoForge 1.21.1 (client events): written from galroro's call sites.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    /** Mod-bus event: renderers go to Minecraft.getInstance().getEntityRenderDispatcher(). */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            Minecraft.getInstance().getEntityRenderDispatcher().register(type, provider);
        }
    }
}
