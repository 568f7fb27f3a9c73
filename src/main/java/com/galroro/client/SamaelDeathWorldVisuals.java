/*
 * Builds and draws a client-side translucent liquid surface over the terrain around each active
 * effect the server reports. update() stores payloads per token. Each AFTER_PARTICLES pass expires
 * old effects, then for each remaining one it spirals outward sampling terrain columns into
 * patches, rebuilds dirty 16×16 tiles into static vertex buffers nearest-first, and draws the
 * visible tiles with a shader whose uniforms animate an expanding front. Sampling and uploading
 * run under per-frame time deadlines, so the work spreads over many frames, and a coverage tracker
 * holds the drawn front back to ground already meshed. All effects are dropped when the client
 * level changes.
 */
package com.galroro.client;

import com.galroro.ability.skill.samael.SamaelDeathWorldGeometry;
import com.galroro.ability.skill.samael.SamaelLiquidTerrain;
import com.galroro.network.SamaelDeathWorldPayload;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "galroro", value = Dist.CLIENT)
public final class SamaelDeathWorldVisuals {
    private static ShaderInstance liquidShader;
    /**
     * Translucent, unculled and colour-only, so the liquid blends over the world without writing
     * depth. The shader is read through a lambda at bind time, so this can be built before
     * registerShader has run.
     */
    private static final RenderType LIQUID = RenderType.create("galroro:samael_liquid",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.TRIANGLES, 1 << 18, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> liquidShader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.PARTICLES_TARGET).createCompositeState(false));
    /**
     * Keyed by effect token and kept in insertion order; render removes expired entries through
     * its iterator.
     */
    private static final Map<UUID, State> STATES = new LinkedHashMap<>();
    private static final int[][] NEIGHBORS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    /**
     * Side length in blocks of one mesh tile; tile keys are the tile's minimum x/z corner.
     */
    private static final int TILE = 16;
    /**
     * Level the cached effects belong to; ensureLevel frees everything when the client level
     * differs from it.
     */
    private static ClientLevel level;

    private SamaelDeathWorldVisuals() {}

    /**
     * Loads the shader with POSITION_TEX_COLOR, the same vertex format the LIQUID type and the
     * uploaded buffers use, and keeps it once it is ready.
     */
    public static void registerShader(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("galroro", "samael_liquid"),
                DefaultVertexFormat.POSITION_TEX_COLOR), shader -> liquidShader = shader);
    }

    /**
     * Per-effect data: the latest payload, the game time it arrived, accumulated reference heights
     * and the terrain mesh built from them.
     */
    private static final class State {
        SamaelDeathWorldPayload payload;
        long receivedAt;
        final float[] heights = new float[SamaelDeathWorldGeometry.SAMPLE_COUNT];
        final TerrainMesh terrain = new TerrainMesh();

        State(SamaelDeathWorldPayload payload, long now) {
            // Indices the server never sent stay NaN, so later height lookups can tell sampled
            // from unsampled points.
            Arrays.fill(heights, Float.NaN);
            update(payload, now);
        }

        /**
         * Only the indices carried by this payload are overwritten, so heights build up over
         * successive payloads.
         */
        void update(SamaelDeathWorldPayload incoming, long now) {
            payload = incoming;
            receivedAt = now;
            for (SamaelDeathWorldGeometry.Sample sample : incoming.samples()) {
                heights[sample.index()] = sample.height();
            }
        }

        /**
         * Payload age plus ticks since arrival plus the partial tick. Example: age 20, received at
         * 1000, now 1005, partial 0.5 gives 25.5.
         */
        double age(double partial) {
            return payload.age() + level.getGameTime() - receivedAt + partial;
        }
    }

    /**
     * One 16×16 block area of the mesh. buffer and bounds stay null until a non-empty upload.
     */
    private static final class Tile {
        final int x;
        final int z;
        VertexBuffer buffer;
        AABB bounds;
        /**
         * Columns with patches whose coverage is only marked complete once this tile's mesh has
         * been uploaded.
         */
        final Set<Long> pendingColumns = new HashSet<>();

        Tile(int x, int z) {
            this.x = x;
            this.z = z;
        }

        void close() {
            if (buffer != null) {
                buffer.close();
                buffer = null;
            }
        }
    }

    /**
     * Packs x into the high 32 bits and z into the low 32 bits, so key(1, -1) is
     * 0x00000001FFFFFFFF. prepare unpacks it with >> 32 and an int cast, and it matches
     * SamaelLiquidCoverage.key so the same keys reach the coverage tracker.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    private static final class TerrainMesh {
        private record Missing(long position, double distance) {
        }

        /**
         * Sampled columns by key. An empty list means the column was handled but has nothing to
         * draw.
         */
        final Map<Long, List<SamaelLiquidTerrain.Patch>> columns = new HashMap<>();
        final Map<Long, Tile> tiles = new LinkedHashMap<>();
        /**
         * Columns that could not be sampled yet, retried nearest to the origin first.
         */
        final PriorityQueue<Missing> missing = new PriorityQueue<>(Comparator.comparingDouble(Missing::distance));
        /**
         * Tile keys whose mesh needs rebuilding.
         */
        final Set<Long> dirty = new LinkedHashSet<>();
        SamaelLiquidCoverage coverage;
        /**
         * x, z, dx, dz and visited form the spiral cursor, kept between frames so the walk resumes
         * where the last deadline stopped it.
         */
        int x;
        int z;
        int dx = 0;
        int dz = -1;
        int visited;
        int centerX = Integer.MIN_VALUE;
        int centerZ;
        /**
         * Origin at the last reset; vertices are stored relative to it to keep float coordinates
         * small.
         */
        Vec3 anchor;
        double frontAge;
        double lastFrameAge;
        boolean sampledCharging;

        /**
         * Frees GPU buffers and clears cached data; the spiral cursor and coverage are reset
         * separately by prepare.
         */
        void close() {
            for (Tile tile : tiles.values()) {
                tile.close();
            }
            tiles.clear();
            columns.clear();
            missing.clear();
            dirty.clear();
        }

        void prepare(State state, Vec3 origin, boolean charging, double age, long deadline) {
            int cx = (int) Math.floor(origin.x);
            int cz = (int) Math.floor(origin.z);
            // A new center block, a change of phase, or a vertical move over 0.15 while charging,
            // starts everything over. While charging, the reference height is origin.y, so patches
            // from an older height or another phase would be wrong.
            if (anchor == null || centerX != cx || centerZ != cz || sampledCharging != charging
                    || (charging && Math.abs(anchor.y - origin.y) > 0.15)) {
                sampledCharging = charging;
                close();
                visited = 0;
                x = 0;
                z = 0;
                dx = 0;
                dz = -1;
                centerX = cx;
                centerZ = cz;
                anchor = origin;
                coverage = new SamaelLiquidCoverage(origin.x, origin.z);
                frontAge = 0;
                lastFrameAge = age;
            }
            // Shared by the retries and the spiral, at most 384 column attempts per call.
            int budget = 384;
            if (!missing.isEmpty()) {
                List<Missing> waiting = new ArrayList<>();
                int retries = 128;
                // Columns that fail again are collected and re-queued only after the loop, so one
                // pass never pops the same column twice.
                while (!missing.isEmpty() && retries-- > 0 && System.nanoTime() < deadline) {
                    Missing next = missing.remove();
                    long position = next.position();
                    if (!sample(state, origin, charging, (int) (position >> 32), (int) position)) {
                        waiting.add(next);
                    }
                    budget--;
                }
                missing.addAll(waiting);
            }
            // The spiral must cover the square that holds the sampling circle. Example: radius 10
            // gives limit 11 and 23 × 23 = 529 columns.
            int limit = (int) Math.ceil(charging ? 7 : state.payload.radius()) + 1;
            long total = (2L * limit + 1) * (2L * limit + 1);
            // Scanning stops at the ring the front will reach about 10 ticks from now plus 2, so
            // work follows the visible expansion.
            int preparedRadius = charging ? 8
                    : (int) Math.ceil(SamaelDeathWorldVisuals.maximum(state.payload, age + 10)) + 2;
            // Walk outward from the center in a square spiral, one column per step.
            while (budget-- > 0 && visited < total && System.nanoTime() < deadline
                    && Math.max(Math.abs(x), Math.abs(z)) <= preparedRadius) {
                int ring = Math.max(Math.abs(x), Math.abs(z));
                if (!sample(state, origin, charging, cx + x, cz + z)) {
                    double px = cx + x + 0.5 - origin.x;
                    double pz = cz + z + 0.5 - origin.z;
                    missing.add(new Missing(key(cx + x, cz + z), px * px + pz * pz));
                }
                // Turns at the spiral corners. From (0,0) heading (0,-1) it turns to (1,0), then
                // at (1,0) to (0,1), at (1,1) to (-1,0), at (-1,1) to (0,-1), and at (-1,-1) back
                // to (1,0).
                if (x == z || x < 0 && x == -z || x > 0 && x == 1 - z) {
                    int old = dx;
                    dx = -dz;
                    dz = old;
                }
                x += dx;
                z += dz;
                visited++;
                // Stepping into a larger ring means every column of the previous ring has been
                // sampled or queued as missing.
                if (Math.max(Math.abs(x), Math.abs(z)) > ring) {
                    coverage.completedRing(ring);
                }
            }
        }

        // Returns false when the column can't be sampled yet and should be retried later.
        private boolean sample(State state, Vec3 origin, boolean charging, int x, int z) {
            double radius = charging ? 7 : state.payload.radius();
            double px = x + 0.5 - origin.x;
            double pz = z + 0.5 - origin.z;
            // Columns beyond radius + 1 are outside the effect and count as done without being
            // recorded.
            if (px * px + pz * pz > (radius + 1) * (radius + 1)) {
                return true;
            }
            long position = key(x, z);
            if (columns.containsKey(position)) {
                return true;
            }
            // Registered as pending before any early false return, so unfinished columns keep
            // holding back readyRadius.
            coverage.queue(x, z);
            // Outside the charging phase the height depends on server samples; until those needed
            // here have arrived the column is retried.
            if (!charging && !SamaelDeathWorldGeometry.referenceComplete(origin, state.payload.radius(),
                    state.payload.sampled(), x + 0.5, z + 0.5)) {
                return false;
            }
            double reference = charging ? origin.y
                    : SamaelDeathWorldGeometry.referenceHeight(origin, state.payload.radius(), state.heights, x + 0.5,
                            z + 0.5);
            if (!Double.isFinite(reference)) {
                // An unusable reference height leaves the column permanently empty rather than
                // retrying it.
                columns.put(position, List.of());
                coverage.complete(position);
                return true;
            }
            // x >> 4 and z >> 4 are the chunk coordinates; unloaded chunks are retried later.
            if (!level.hasChunk(x >> 4, z >> 4)) return false;
            List<SamaelLiquidTerrain.Patch> patches = SamaelLiquidTerrain.sample(level, x, z, reference);
            columns.put(position, patches);
            // Neighbouring tiles are dirtied too, since their side faces depend on this column's
            // heights.
            mark(x, z);
            mark(x - 1, z);
            mark(x + 1, z);
            mark(x, z - 1);
            mark(x, z + 1);
            if (patches.isEmpty()) {
                coverage.complete(position);
            } else {
                // The tile always exists here because mark(x, z) just created it.
                tiles.get(key(Math.floorDiv(x, TILE) * TILE, Math.floorDiv(z, TILE) * TILE)).pendingColumns
                        .add(position);
            }
            return true;
        }

        private void mark(int x, int z) {
            // floorDiv rounds negatives down, so x = -1 lands in the tile starting at -16.
            int tx = Math.floorDiv(x, TILE) * TILE;
            int tz = Math.floorDiv(z, TILE) * TILE;
            long position = key(tx, tz);
            tiles.computeIfAbsent(position, ignored -> new Tile(tx, tz));
            dirty.add(position);
        }

        /**
         * Rebuilds at most two dirty tiles per call, nearest to the anchor first.
         */
        void upload(long deadline) {
            int budget = 2;
            while (!dirty.isEmpty() && budget-- > 0 && System.nanoTime() < deadline) {
                long nearest = dirty.iterator().next();
                double distance = Double.POSITIVE_INFINITY;
                for (long candidate : dirty) {
                    Tile tile = tiles.get(candidate);
                    // Distance from the anchor to the closest point of the tile's square; ties
                    // keep the earliest dirty tile.
                    double px = Math.clamp(anchor.x, tile.x, tile.x + TILE) - anchor.x;
                    double pz = Math.clamp(anchor.z, tile.z, tile.z + TILE) - anchor.z;
                    if (px * px + pz * pz < distance) {
                        nearest = candidate;
                        distance = px * px + pz * pz;
                    }
                }
                Tile tile = tiles.get(nearest);
                dirty.remove(nearest);
                List<SamaelLiquidTerrain.Patch> tops = new ArrayList<>();
                List<SamaelLiquidTerrain.Quad> sides = new ArrayList<>();
                for (int z = tile.z; z < tile.z + TILE; z++) {
                    for (int x = tile.x; x < tile.x + TILE; x++) {
                        List<SamaelLiquidTerrain.Patch> own = columns.get(key(x, z));
                        if (own == null || own.isEmpty()) continue;
                        tops.addAll(own);
                        List<SamaelLiquidTerrain.Patch> neighbors = new ArrayList<>();
                        for (int[] step : NEIGHBORS) {
                            neighbors.addAll(columns.getOrDefault(key(x + step[0], z + step[1]), List.of()));
                        }
                        double height = own.getFirst().height();
                        // A single patch whose neighbours all share its height needs no side
                        // faces; a neighbour with no patches does not break flatness.
                        boolean flat = own.size() == 1;
                        if (flat) {
                            for (SamaelLiquidTerrain.Patch p : neighbors) if (p.height() != height) flat = false;
                        }
                        if (!flat) {
                            for (SamaelLiquidTerrain.Quad face : SamaelLiquidTerrain.faces(own, neighbors)) {
                                // Keeps only faces whose a and c corners differ in height, i.e.
                                // the non-horizontal ones; tops come from mergeTops instead.
                                if (face.a().y != face.c().y) {
                                    sides.add(face);
                                }
                            }
                        }
                    }
                }
                List<SamaelLiquidTerrain.Quad> faces = SamaelLiquidMesh.mergeTops(tile.x, tile.z, tops);
                faces.addAll(sides);
                if (faces.isEmpty()) {
                    // A tile with nothing to draw loses its buffer but stays in the map, and
                    // render skips it.
                    tile.close();
                    continue;
                }
                double low = Double.POSITIVE_INFINITY;
                double high = Double.NEGATIVE_INFINITY;
                // Six vertices per quad at 24 bytes each (12 position, 8 UV, 4 colour), with a
                // 1024-byte floor.
                try (ByteBufferBuilder memory = new ByteBufferBuilder(Math.max(1024, faces.size() * 6 * 24))) {
                    BufferBuilder out = new BufferBuilder(memory, VertexFormat.Mode.TRIANGLES,
                            DefaultVertexFormat.POSITION_TEX_COLOR);
                    for (SamaelLiquidTerrain.Quad face : faces) {
                        low = Math.min(low, Math.min(face.a().y, face.c().y));
                        high = Math.max(high, Math.max(face.a().y, face.c().y));
                        // Each quad becomes triangles a-b-c and a-c-d.
                        vertex(out, anchor, face.a());
                        vertex(out, anchor, face.b());
                        vertex(out, anchor, face.c());
                        vertex(out, anchor, face.a());
                        vertex(out, anchor, face.c());
                        vertex(out, anchor, face.d());
                    }
                    if (tile.buffer == null) {
                        tile.buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    }
                    tile.buffer.bind();
                    tile.buffer.upload(out.buildOrThrow());
                    VertexBuffer.unbind();
                }
                // World-space bounds padded by 0.1 vertically, used by render for frustum culling.
                tile.bounds = new AABB(tile.x, low - 0.1, tile.z, tile.x + TILE, high + 0.1, tile.z + TILE);
                // Only now is the ground under these columns drawable, so coverage advances after
                // the upload.
                for (long column : tile.pendingColumns) {
                    coverage.complete(column);
                }
                tile.pendingColumns.clear();
            }
        }

        /**
         * Front age shown to the shader: it never passes the real age or the age at which the
         * front would reach unmeshed ground, and after a stall it catches up at 1.35 times real
         * speed. Example: frontAge 10, age 14 to 15, nothing blocking gives min(15, 11.35) =
         * 11.35.
         */
        double visibleAge(SamaelDeathWorldPayload payload, double age) {
            double delta = Math.max(0, age - lastFrameAge);
            lastFrameAge = age;
            double ready = SamaelLiquidCoverage.readyAge(payload.radius(), payload.duration(), coverage.readyRadius());
            frontAge = Math.min(Math.min(age, ready), frontAge + delta * 1.35);
            return frontAge;
        }
    }

    /**
     * Front radius at an age, easing out from min(radius, 1.4) to the full radius. Example: radius
     * 10, duration 100, age 33 gives p ≈ 0.499 and about 7.84; the full radius is reached at age
     * 78 / 1.18 ≈ 66.1.
     */
    private static double maximum(SamaelDeathWorldPayload payload, double age) {
        double p = Math.clamp(age / Math.max(1, payload.duration() * 0.78) * 1.18, 0, 1);
        double start = Math.min(payload.radius(), 1.4);
        return start + (payload.radius() - start) * p * (2 - p);
    }

    /**
     * Any change of client level, including to null, frees every effect's GPU buffers before the
     * new level is adopted.
     */
    private static void ensureLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != level) {
            for (State state : STATES.values()) {
                state.terrain.close();
            }
            STATES.clear();
            level = current;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Checked each tick so effects are freed on a level change even when nothing is being
        // rendered.
        if (level != Minecraft.getInstance().level) ensureLevel();
    }

    public static void update(SamaelDeathWorldPayload payload) {
        ensureLevel();
        if (level == null) return;
        // A cancel removes the effect at once and frees its buffers.
        if (payload.phase() == SamaelDeathWorldPayload.CANCEL) {
            State old = STATES.remove(payload.token());
            if (old != null) old.terrain.close();
            return;
        }
        State state = STATES.get(payload.token());
        if (state == null) STATES.put(payload.token(), new State(payload, level.getGameTime()));
        else state.update(payload, level.getGameTime());
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        ensureLevel();
        if (level == null || STATES.isEmpty() || liquidShader == null) return;
        // Both deadlines count from one start time, so all effects share 1 ms of sampling and 2 ms
        // (from the same start) of uploading per frame.
        double partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        long start = System.nanoTime();
        long sampleDeadline = start + 1_000_000L;
        long uploadDeadline = start + 2_000_000L;
        var states = STATES.values().iterator();
        LIQUID.setupRenderState();
        try {
            while (states.hasNext()) {
                State state = states.next();
                boolean charging = state.payload.phase() == SamaelDeathWorldPayload.CHARGING;
                double age = state.age(partial);
                // A charging effect lives only 12 ticks past its last payload; otherwise it ends
                // after duration plus fade.
                if (charging ? level.getGameTime() - state.receivedAt > 12
                        : age > state.payload.duration() + state.payload.fade()) {
                    state.terrain.close();
                    states.remove();
                    continue;
                }
                Vec3 origin = state.payload.origin();
                if (charging) {
                    Entity owner = level.getPlayerByUUID(state.payload.owner());
                    // While charging the liquid follows the owner's interpolated position when the
                    // owner is loaded.
                    if (owner != null) origin = owner.getPosition((float) partial);
                }
                // Effects farther than radius + 128 from the camera are neither built nor drawn
                // this frame.
                if (origin.distanceToSqr(camera) > Math.pow(state.payload.radius() + 128, 2)) continue;
                state.terrain.prepare(state, origin, charging, age, sampleDeadline);
                state.terrain.upload(uploadDeadline);
                double visibleAge = charging ? age : state.terrain.visibleAge(state.payload, age);
                // Nothing is drawn until the mesh covers the front's starting radius.
                if (!charging && state.terrain.coverage.readyRadius() < Math.min(state.payload.radius(), 1.4)) continue;
                // Stays 1 until the duration ends, then falls linearly over the fade. Example:
                // duration 100, fade 20, age 110 gives 0.5.
                float fade = charging ? 1
                        : (float) Math.clamp(1
                                - Math.max(0, age - state.payload.duration()) / Math.max(1, state.payload.fade()), 0, 1);
                uniform("LiquidAge", (float) age);
                uniform("LiquidRadius", (float) state.payload.radius());
                uniform("LiquidFrontAge", (float) visibleAge);
                uniform("LiquidDuration", state.payload.duration());
                uniform("LiquidPhase", charging ? 0 : 1);
                uniform("LiquidFade", fade);
                // floorMod keeps the seed in 0..65520, which a float holds exactly.
                uniform("LiquidSeed", Math.floorMod(state.payload.token().getLeastSignificantBits(), 65521));
                Uniform offset = liquidShader.getUniform("LiquidOffset");
                if (offset != null) {
                    // While charging the origin can move inside the anchor's block without a
                    // reset; this offset lets the shader follow it.
                    offset.set((float) (origin.x - state.terrain.anchor.x),
                            (float) (origin.z - state.terrain.anchor.z));
                }
                // Vertices are anchor-relative, so the view is shifted by anchor minus camera.
                Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().last().pose())
                        .translate((float) (state.terrain.anchor.x - camera.x), (float) (state.terrain.anchor.y - camera.y),
                                (float) (state.terrain.anchor.z - camera.z));
                double max = charging ? 7 : maximum(state.payload, visibleAge);
                liquidShader.setDefaultUniforms(VertexFormat.Mode.TRIANGLES, view, event.getProjectionMatrix(),
                        Minecraft.getInstance().getWindow());
                liquidShader.apply();
                for (Tile tile : state.terrain.tiles.values()) {
                    if (tile.buffer == null || tile.bounds == null || !event.getFrustum().isVisible(tile.bounds)) {
                        continue;
                    }
                    double px = Math.clamp(origin.x, tile.x, tile.x + TILE) - origin.x;
                    double pz = Math.clamp(origin.z, tile.z, tile.z + TILE) - origin.z;
                    // Tiles whose closest point lies beyond the current front radius plus one are
                    // skipped.
                    if (px * px + pz * pz > (max + 1) * (max + 1)) {
                        continue;
                    }
                    tile.buffer.bind();
                    tile.buffer.draw();
                }
                liquidShader.clear();
            }
        } finally {
            // Runs even if drawing throws, so the render state is always restored.
            VertexBuffer.unbind();
            LIQUID.clearRenderState();
        }
    }

    /**
     * Uniforms the shader does not declare are silently skipped.
     */
    private static void uniform(String name, float value) {
        Uniform uniform = liquidShader.getUniform(name);
        if (uniform != null) uniform.set(value);
    }

    private static void vertex(VertexConsumer out, Vec3 anchor, Vec3 p) {
        // UV repeats the anchor-relative x/z, giving the shader horizontal coordinates; colour is
        // opaque white.
        out.addVertex((float) (p.x - anchor.x), (float) (p.y - anchor.y), (float) (p.z - anchor.z))
                .setUv((float) (p.x - anchor.x), (float) (p.z - anchor.z)).setColor(255, 255, 255, 255);
    }
}
