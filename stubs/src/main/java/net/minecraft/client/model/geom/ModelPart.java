// Stand-in for Minecraft 1.21.1 (models): written from galroro's call sites.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import org.joml.Quaternionf;

/**
 * A model part's pose: offset (in pixels, 1/16 block), rotation (radians, applied Z then Y then X) and scale, with
 * named children. Parts carry no cubes; a child asked for by name is made on first use.
 */
public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot, xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) { this.children = new HashMap<>(children); }

    public ModelPart() { this(Map.of()); }

    public ModelPart getChild(String name) { return children.computeIfAbsent(name, n -> new ModelPart()); }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public void copyFrom(ModelPart other) {
        x = other.x;
        y = other.y;
        z = other.z;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) pose.scale(xScale, yScale, zScale);
    }
}
