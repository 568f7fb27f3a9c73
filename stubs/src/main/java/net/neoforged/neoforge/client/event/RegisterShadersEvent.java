// Stand-in for NeoForge 1.21.1 (client events): written from galroro's call sites.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;

/** Mod-bus event for shaders; a registered shader is handed to its callback at once (no shader is compiled). */
public class RegisterShadersEvent extends Event {
    private static final ResourceProvider NO_RESOURCES = new ResourceProvider() {};
    private final List<ShaderInstance> shaders = new ArrayList<>();

    public ResourceProvider getResourceProvider() { return NO_RESOURCES; }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shader);
        onLoaded.accept(shader);
    }

    public List<ShaderInstance> getShaders() { return shaders; }
}
