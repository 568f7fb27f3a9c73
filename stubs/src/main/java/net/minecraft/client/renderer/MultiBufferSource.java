// Stand-in for Minecraft 1.21.1 (rendering): written from galroro's call sites.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Hands out a vertex consumer per render type. */
@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder memory) { return new BufferSource(memory); }

    /** Batches vertices per type until endBatch; a flush is recorded (type and vertex count) instead of drawn. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder memory;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawnVertices = new HashMap<>();
        private final List<RenderType> flushes = new ArrayList<>();

        public BufferSource(ByteBufferBuilder memory) { this.memory = memory; }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return startedBuilders.computeIfAbsent(type, t -> new BufferBuilder(memory, t.mode(), t.format()));
        }

        public void endBatch() { new ArrayList<>(startedBuilders.keySet()).forEach(this::endBatch); }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder == null) return;
            MeshData mesh = builder.build();
            if (mesh == null) return;
            type.setupRenderState();
            flushes.add(type);
            drawnVertices.merge(type, mesh.vertexCount(), Integer::sum);
            type.clearRenderState();
        }

        /** Vertices flushed so far for the type. */
        public int drawnVertices(RenderType type) { return drawnVertices.getOrDefault(type, 0); }

        /** Types in the order they were flushed. */
        public List<RenderType> flushes() { return flushes; }
    }
}
