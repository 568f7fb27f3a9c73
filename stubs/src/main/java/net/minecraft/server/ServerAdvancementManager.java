// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** The advancements the server knows. Starts with the vanilla ones the mod looks up; more can be added. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        add(new AdvancementHolder(ResourceLocation.withDefaultNamespace("end/kill_dragon")));
    }

    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }

    @Nullable public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return Collections.unmodifiableCollection(advancements.values()); }
}
