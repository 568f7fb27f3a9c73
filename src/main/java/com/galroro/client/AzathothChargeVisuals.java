/*
 * Tracks, on the client, which living entities show a charge effect, and draws that effect as a
 * coil or helix around the held weapon, the arm or a held item. Network payloads enter through
 * update, which stores them by entity id with a 60-tick expiry in a map that is emptied whenever
 * the client level object changes. active checks the stored payload against the entity's UUID and,
 * for weapon charges, against the charge data on its main-hand item. Item rendering brackets each
 * draw with pushItemOwner and restoreItemOwner so that renderWeapon knows whose stack it is
 * drawing. renderWeapon then fits an axis to the baked model, cached per model, and wraps a
 * two-strand coil around it, while renderArm and renderGrip draw a textured helix when the main
 * hand holds no weapon.
 */
package com.galroro.client;

import com.galroro.ability.skill.azathoth.AzathothChargeData;
import com.galroro.ability.skill.azathoth.AzathothCombat;
import com.galroro.client.render.FoxAblazeRenderTypes;
import com.galroro.network.AzathothChargeVisualPayload;
import com.galroro.registry.GalroRoDataComponents;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;

import software.bernie.geckolib.cache.texture.AnimatableTexture;

public final class AzathothChargeVisuals {
    /**
     * Animated texture for the arm and grip helix; render updates it through AnimatableTexture
     * before each draw.
     */
    private static final ResourceLocation LIGHTNING = ResourceLocation.fromNamespaceAndPath(
        "tensura", "textures/entity/misc/black_lightning.png");
    /**
     * Payload paired with the game time after which it counts as stale.
     */
    private record State(AzathothChargeVisualPayload payload, long expires) {}
    /**
     * Segment in model space that the coil winds around, and the coil's distance from it.
     */
    private record Axis(Vec3 start, Vec3 end, double radius) {}
    /**
     * Keyed by entity network id; ensureLevel clears it on a level change, so ids from an old
     * level are never matched against entities of a new one.
     */
    private static final Map<Integer, State> ACTIVE = new HashMap<>();
    /**
     * Fitted axes keyed by baked model; weak keys let an entry go once its model is no longer
     * referenced elsewhere. There are two caches because the same model can be fitted either way,
     * depending on the stack drawn with it.
     */
    private static final Map<BakedModel, Axis> WEAPON_AXES = new WeakHashMap<>(),
        SWORD_AXES = new WeakHashMap<>();
    /**
     * Entity whose item is being rendered on this thread, or unset outside a bracketed item
     * render.
     */
    private static final ThreadLocal<LivingEntity> ITEM_OWNER = new ThreadLocal<>();
    /**
     * Level that the ACTIVE entries belong to, compared by reference.
     */
    private static ClientLevel currentLevel;

    private AzathothChargeVisuals() {}

    /**
     * A reference change, including a switch to null when no world is loaded, drops every stored
     * state.
     */
    private static void ensureLevel() {
        if (currentLevel != Minecraft.getInstance().level) {
            ACTIVE.clear();
            currentLevel = Minecraft.getInstance().level;
        }
    }

    /**
     * Purges stale entries, then stores or removes this entity's state. For example, an active
     * payload at game time 1000 expires at 1060; the strict < check keeps it through tick 1060 and
     * drops it from tick 1061.
     */
    public static void update(AzathothChargeVisualPayload payload) {
        ensureLevel();
        // With no world loaded, the payload is dropped.
        if (currentLevel == null)
            return;

        ACTIVE.entrySet().removeIf(entry -> entry.getValue().expires < currentLevel.getGameTime());
        if (payload.active()) {
            ACTIVE.put(payload.entityId(), new State(payload,
                currentLevel.getGameTime() + 60L));
        } else
            ACTIVE.remove(payload.entityId());
    }

    /**
     * Returns true only for a live, visible entity with a fresh state whose owner id matches its
     * UUID. A charging payload passes regardless of the held item. A payload with no weapon token
     * passes only while the main hand holds no weapon. Any other payload passes only when the
     * main-hand item carries charge data with the same owner and token.
     */
    public static boolean active(LivingEntity entity) {
        ensureLevel();
        if (entity == null || !entity.isAlive() || entity.isInvisible())
            return false;

        var state = ACTIVE.get(entity.getId());
        if (state == null)
            return false;
        // Stale entries are also removed here, lazily, using the entity's own level time.
        if (state.expires < entity.level().getGameTime()) {
            ACTIVE.remove(entity.getId());
            return false;
        }

        var payload = state.payload;
        // Guards against an id whose payload was meant for a different entity.
        if (!entity.getUUID().equals(payload.ownerId()))
            return false;
        if (payload.charging())
            return true;
        if (payload.weaponToken() == null)
            return !AzathothCombat.isWeapon(entity.getMainHandItem());

        AzathothChargeData data = entity.getMainHandItem().get(GalroRoDataComponents.AZATHOTH_CHARGE
            .get());
        return data != null && entity.getUUID().equals(data.owner())
            && payload.weaponToken().equals(data.token());
    }

    /**
     * Returns the previous owner so that nested item renders can be unwound; each call should be
     * paired with restoreItemOwner, passed that returned value.
     */
    public static LivingEntity pushItemOwner(LivingEntity owner) {
        var previous = ITEM_OWNER.get();
        ITEM_OWNER.set(owner);
        return previous;
    }

    /**
     * A null previous owner clears the thread-local instead of storing null.
     */
    public static void restoreItemOwner(LivingEntity previous) {
        if (previous == null)
            ITEM_OWNER.remove();
        else
            ITEM_OWNER.set(previous);
    }

    /**
     * Matches first- and third-person contexts only for the owner's main arm, so for a left-handed
     * owner only the LEFT contexts pass; a null owner never matches.
     */
    public static boolean mainHandContext(LivingEntity owner, ItemDisplayContext context) {
        return owner != null && (owner.getMainArm() == HumanoidArm.RIGHT ? context
            == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
            || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : context
            == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
            || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND);
    }

    /**
     * Tick count plus the partial tick, so that animations move smoothly between ticks.
     */
    private static float time(LivingEntity owner) {
        return owner.tickCount + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(
            false);
    }

    /**
     * Draws the coil only when the owner is active and the stack is a weapon rendered in the
     * main-hand context.
     */
    public static void renderWeapon(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                                    MultiBufferSource buffers, BakedModel model) {
        var owner = ITEM_OWNER.get();
        if (!mainHandContext(owner, context)
            || !AzathothCombat.isWeapon(stack) || !active(owner))
            return;
        // active checked the main-hand item, so the token is checked again against the stack
        // actually drawn; while charging, any weapon stack is accepted.
        var state = ACTIVE.get(owner.getId());
        AzathothChargeData data = stack.get(GalroRoDataComponents.AZATHOTH_CHARGE.get());
        if (state == null || !state.payload.charging() && (data == null
            || !owner.getUUID().equals(data.owner()) || !data.token()
            .equals(state.payload.weaponToken())))
            return;
        // Flat generated sword models get the texture-based fit; any other model falls back to
        // fitting its vertex cloud.
        boolean generatedSword = !model.isGui3d()
            && (stack.getItem() instanceof SwordItem || stack.is(ItemTags.SWORDS)
                || stack.canPerformAction(ItemAbilities.SWORD_SWEEP));
        Axis axis = generatedSword
            ? SWORD_AXES.computeIfAbsent(model, AzathothChargeVisuals::swordAxis)
            : WEAPON_AXES.computeIfAbsent(model, AzathothChargeVisuals::weaponAxis);
        renderWeaponCoil(pose, buffers, time(owner), axis);
    }

    // Finds the largest north/south facing quad and maps its opaque texels back into model space.
    private static Axis swordAxis(BakedModel model) {
        // minDepth and maxDepth span the z of every quad, giving the blade thickness that is
        // passed to swordBlade.
        BakedQuad quad = null;
        double largest = 0.0, minDepth = Double.POSITIVE_INFINITY,
            maxDepth = Double.NEGATIVE_INFINITY;
        // A fixed seed, reset before each face, makes getQuads return the same quads every time,
        // so the cached axis does not depend on random model variants.
        var random = RandomSource.create(42L);
        // Face -1 asks for the quads that have no cull face, then each of the six directions
        // follows.
        for (int face = -1; face < 6; ++face) {
            random.setSeed(42L);
            for (var candidate : model.getQuads(null,
                face < 0 ? null : Direction.values()[face], random)) {
                for (int vertex = 0; vertex < 4; ++vertex) {
                    double value = vertexPosition(candidate, vertex).z;
                    minDepth = Math.min(minDepth, value);
                    maxDepth = Math.max(maxDepth, value);
                }
                // Only quads facing along z count as the flat sides of the blade.
                if (candidate.getDirection() != Direction.SOUTH
                    && candidate.getDirection() != Direction.NORTH)
                    continue;
                var a = vertexPosition(candidate, 0);
                // The cross product of edges 0→1 and 0→3 has a squared length equal to the squared
                // parallelogram area, which is enough to compare sizes.
                var cross = vertexPosition(candidate, 1).subtract(a).cross(
                    vertexPosition(candidate, 3).subtract(a));
                double area = cross.lengthSqr();
                if (area > largest) {
                    largest = area;
                    quad = candidate;
                }
            }
        }
        // With no north or south quad, the vertex-cloud fit is used instead.
        if (quad == null)
            return weaponAxis(model);

        var sprite = quad.getSprite();
        var contents = sprite.contents();
        // Uses the first unique animation frame, or frame 0 if there is none.
        int frame = contents.getUniqueFrames().findFirst().orElse(0);
        int[] vertices = quad.getVertices();
        // Stride is the number of ints per vertex; indices 4 and 5 are read as U and V, after
        // three position floats and one packed colour.
        int stride = vertices.length / 4;
        double u0 = Float.intBitsToFloat(vertices[4]);
        double v0 = Float.intBitsToFloat(vertices[4 + 1]);
        double du1 = Float.intBitsToFloat(vertices[stride + 4]) - u0;
        double dv1 = Float.intBitsToFloat(vertices[stride + 4 + 1]) - v0;
        double du3 = Float.intBitsToFloat(vertices[3 * stride + 4]) - u0;
        double dv3 = Float.intBitsToFloat(vertices[3 * stride + 4 + 1]) - v0;
        // Determinant of the 2×2 matrix formed by the UV edges; a value near zero means the UVs
        // are degenerate and cannot be inverted.
        double determinant = du1 * dv3 - du3 * dv1;
        if (Math.abs(determinant) < 1.0e-15)
            return weaponAxis(model);

        var origin = vertexPosition(quad, 0);
        var edge1 = vertexPosition(quad, 1).subtract(origin);
        var edge3 = vertexPosition(quad, 3).subtract(origin);
        var pixels = new ArrayList<Vec3>();
        // Samples at most about 64 texels per axis: a 256-wide sprite gives a step of 4, while
        // 16/64 rounds to 0 and is raised to a step of 1.
        int step = Math.max(1, Math.max(contents.width(), contents.height()) / 64);
        for (int y = 0; y < contents.height(); y += step)
            for (int x = 0; x < contents.width(); x += step) {
                // Only visible texels count toward the blade shape.
                if (contents.isTransparent(frame, x, y))
                    continue;
                // Solve the UV offset for the quad's edge coordinates.
                double u = sprite.getU((x + 0.5f) / contents.width()) - u0;
                double v = sprite.getV((y + 0.5f) / contents.height()) - v0;
                // Cramer's rule solves u = first·du1 + second·du3 and v = first·dv1 + second·dv3
                // for the texel's coordinates along edge1 and edge3.
                double first = (u * dv3 - du3 * v) / determinant;
                double second = (du1 * v - u * dv1) / determinant;
                pixels.add(origin.add(edge1.scale(first)).add(edge3.scale(second)));
            }

        // Converts the geometry class's Axis into this class's private Axis.
        var axis = AzathothWeaponGeometry.swordBlade(pixels, minDepth, maxDepth);
        return new Axis(axis.start(), axis.end(), axis.radius());
    }

    /**
     * Reads the first three floats of the given vertex as its position.
     */
    private static Vec3 vertexPosition(BakedQuad quad, int vertex) {
        int[] values = quad.getVertices();
        int stride = values.length / 4;
        int offset = vertex * stride;
        return new Vec3(Float.intBitsToFloat(values[offset]),
            Float.intBitsToFloat(values[offset + 1]),
            Float.intBitsToFloat(values[offset + 2]));
    }

    /**
     * Fits the principal direction of all vertex positions. The endpoints are the extreme
     * projections onto that direction, and the radius is the largest perpendicular distance, at
     * least 0.09, plus 0.03.
     */
    private static Axis weaponAxis(BakedModel model) {
        var points = new ArrayList<Vec3>();
        var random = RandomSource.create(42L);
        for (int face = -1; face < 6; ++face) {
            random.setSeed(42L);
            for (var quad : model.getQuads(null,
                face < 0 ? null : Direction.values()[face], random)) {
                int[] vertices = quad.getVertices();
                int stride = vertices.length / 4;
                for (int vertex = 0; vertex < 4; ++vertex)
                    points.add(new Vec3(Float.intBitsToFloat(vertices[vertex * stride]),
                        Float.intBitsToFloat(vertices[vertex * stride + 1]),
                        Float.intBitsToFloat(vertices[vertex * stride + 2])));
            }
        }
        // A model with no quads gets a fixed vertical axis inside the unit cube.
        if (points.isEmpty())
            return new Axis(new Vec3(.5, .1, .5), new Vec3(.5, 1.0, .5), .16);

        var center = Vec3.ZERO;
        for (var point : points)
            center = center.add(point);
        center = center.scale(1.0 / points.size());
        // Power iteration towards the principal direction of the vertex cloud.
        var axis = new Vec3(.5, 1.0, .25).normalize();
        // Each pass multiplies the axis by the covariance of the points, summing r·(r·axis).
        // Sixteen passes from a non-axis-aligned start settle on the dominant direction; if the
        // result vanishes, the last axis is kept.
        for (int iteration = 0; iteration < 16; ++iteration) {
            var direction = Vec3.ZERO;
            for (var point : points) {
                var relative = point.subtract(center);
                direction = direction.add(relative.scale(relative.dot(axis)));
            }
            if (direction.lengthSqr() < 1.0e-9)
                break;
            axis = direction.normalize();
        }

        double minimum = Double.POSITIVE_INFINITY, maximum = Double.NEGATIVE_INFINITY;
        for (var point : points) {
            double value = point.subtract(center).dot(axis);
            minimum = Math.min(minimum, value);
            maximum = Math.max(maximum, value);
        }
        // Radius floor; the loop below only widens it.
        double radius = .09;
        for (var point : points) {
            var relative = point.subtract(center);
            radius = Math.max(radius,
                relative.subtract(axis.scale(relative.dot(axis))).length());
        }
        return new Axis(center.add(axis.scale(minimum)), center.add(axis.scale(maximum)),
            radius + .03);
    }

    /**
     * Draws two strands half a turn apart, each made of SEGMENTS tube pieces with SIDES faces, and
     * emits each face as four vertices. Thickness is 9% of the radius, clamped: radius 0.16 gives
     * 0.0144, radius 0.5 gives 0.02, and radius 0.1 gives 0.01.
     */
    private static void renderWeaponCoil(PoseStack pose, MultiBufferSource buffers, float time,
                                         Axis axis) {
        var buffer = buffers.getBuffer(FoxAblazeRenderTypes.AZATHOTH_COIL);
        double thickness = Math.clamp(axis.radius * .09, .01, .02);
        for (int strand = 0; strand < 2; ++strand) {
            // The phase advances 0.16 radians per tick; the π offset puts the second strand
            // opposite the first.
            double phase = time * 0.16 + strand * Math.PI;
            var previous = AzathothCoilGeometry.section(axis.start, axis.end, axis.radius, 0.0,
                phase);
            for (int index = 1; index <= AzathothCoilGeometry.SEGMENTS; ++index) {
                var current = AzathothCoilGeometry.section(axis.start, axis.end, axis.radius,
                    index / (double) AzathothCoilGeometry.SEGMENTS, phase);
                for (int side = 0; side < AzathothCoilGeometry.SIDES; ++side) {
                    // Alternates light and dark faces, and the strand offset inverts the pattern
                    // on the second strand.
                    int color = (side + strand) % 2 == 0 ? 245 : 12;
                    coilVertex(buffer, pose, previous.vertex(side, thickness), color);
                    coilVertex(buffer, pose, current.vertex(side, thickness), color);
                    coilVertex(buffer, pose, current.vertex(side + 1, thickness), color);
                    coilVertex(buffer, pose, previous.vertex(side + 1, thickness), color);
                }
                // The end section becomes the next start, so adjacent segments share their edge
                // vertices.
                previous = current;
            }
        }
    }

    /**
     * Writes only the position, transformed by the current pose, and an opaque grey colour.
     */
    private static void coilVertex(VertexConsumer buffer,
                                   PoseStack pose, Vec3 position, int color) {
        buffer.addVertex(pose.last().pose(), (float) position.x, (float) position.y,
            (float) position.z).setColor(color, color, color, 255);
    }

    /**
     * Draws only for an active owner whose main hand holds no weapon. The push/pop keeps the arm
     * transform local, and the x offset is mirrored for a left main arm.
     */
    public static void renderArm(LivingEntity owner, ModelPart arm, PoseStack pose,
                                 MultiBufferSource buffers, float partialTick) {
        if (!active(owner) || AzathothCombat.isWeapon(owner.getMainHandItem()))
            return;
        pose.pushPose();
        arm.translateAndRotate(pose);
        float x = owner.getMainArm() == HumanoidArm.RIGHT ? -.04f : .04f;
        render(pose, buffers, owner.tickCount + partialTick, new Vec3(x, .05, 0.0),
            new Vec3(x, .64, 0.0), .17f, .045f);
        pose.popPose();
    }

    /**
     * Draws only in the first-person main-hand context, for a non-empty stack that is not a
     * weapon.
     */
    public static void renderGrip(LivingEntity owner, ItemStack stack, ItemDisplayContext context,
                                  PoseStack pose, MultiBufferSource buffers) {
        if (!context.firstPerson() || !mainHandContext(owner, context)
            || stack.isEmpty() || AzathothCombat.isWeapon(stack)
            || !active(owner))
            return;
        render(pose, buffers, time(owner), new Vec3(0.0, -.18, .15), new Vec3(0.0, .22, .15),
            .16f, .045f);
    }

    /**
     * Builds an orthonormal frame around start→end and emits 32 flat ribbon quads per strand. The
     * ribbon is widened along the axis by thickness; u runs across the ribbon and v along its
     * length.
     */
    private static void render(PoseStack pose, MultiBufferSource buffers, float time, Vec3 start,
                               Vec3 end, float radius, float thickness) {
        AnimatableTexture.setAndUpdate(LIGHTNING);
        var buffer = buffers.getBuffer(RenderType.entityTranslucentEmissive(LIGHTNING));
        var axis = end.subtract(start).normalize();
        // The helper vector switches to x when the axis is nearly vertical, so the cross product
        // never collapses.
        var side = axis.cross(Math.abs(axis.y) < .9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0,
            0.0)).normalize();
        var forward = axis.cross(side).normalize();
        for (int strand = 0; strand < 2; ++strand) for (int index = 0; index < 32; ++index) {
            float first = index / 32f, last = (index + 1) / 32f;
            double phase = time * 0.16 + strand * Math.PI;
            var a = point(start, end, side, forward, first, phase, radius);
            var b = point(start, end, side, forward, last, phase, radius);
            var edge = axis.scale(thickness);
            vertex(buffer, pose, a.subtract(edge), 0, first);
            vertex(buffer, pose, b.subtract(edge), 0, last);
            vertex(buffer, pose, b.add(edge), 1, last);
            vertex(buffer, pose, a.add(edge), 1, first);
        }
    }

    /**
     * t from 0 to 1 sweeps 4π, which is two full turns; for example, t = 0.25 sits at angle π +
     * phase.
     */
    private static Vec3 point(Vec3 start, Vec3 end, Vec3 side, Vec3 forward, float t, double phase,
                              float radius) {
        double angle = t * Math.PI * 4.0 + phase;
        return start.lerp(end, t).add(side.scale(Math.cos(angle) * radius)).add(forward.scale(
            Math.sin(angle) * radius));
    }

    /**
     * Full-bright light (0xF000F0), alpha 230, no overlay, and a fixed up normal.
     */
    private static void vertex(VertexConsumer buffer, PoseStack pose,
                               Vec3 point, float u, float v) {
        buffer.addVertex(pose.last().pose(), (float) point.x, (float) point.y, (float) point.z)
            .setColor(255, 255, 255, 230).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(0xF000F0).setNormal(pose.last(), 0, 1, 0);
    }
}
