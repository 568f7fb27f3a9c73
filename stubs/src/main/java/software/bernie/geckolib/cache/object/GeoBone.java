// Stand-in for GeckoLib 4 (animation and rendering API): written from galroro's call sites.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

/** A named bone's pose: rotation (radians) and scale, with child bones. */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private float rotX, rotY, rotZ, scaleX = 1, scaleY = 1, scaleZ = 1;

    public GeoBone(GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
        if (parent != null) parent.children.add(this);
    }

    public String getName() { return name; }

    public GeoBone getParent() { return parent; }

    public List<GeoBone> getChildBones() { return children; }

    /**
     * Unlike GeckoLib, whose rotation setters also mark the bone's rotation as changed, the stub
     * only stores the value.
     */
    public void setRotX(float rotX) { this.rotX = rotX; }

    public void setRotY(float rotY) { this.rotY = rotY; }

    public void setRotZ(float rotZ) { this.rotZ = rotZ; }

    public float getRotX() { return rotX; }

    public float getRotY() { return rotY; }

    public float getRotZ() { return rotZ; }

    public void updateScale(float scaleX, float scaleY, float scaleZ) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    public float getScaleX() { return scaleX; }

    public float getScaleY() { return scaleY; }

    public float getScaleZ() { return scaleZ; }
}
