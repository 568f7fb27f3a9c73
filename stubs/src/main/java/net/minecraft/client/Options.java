// Stand-in for Minecraft 1.21.1 (client options): written from galroro's call sites.
package net.minecraft.client;

/** Key bindings (GLFW key codes; mouse buttons 0-2) and the few settings the stand-in client reads. */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement"),
        keyLeft = new KeyMapping("key.left", 65, "key.categories.movement"),
        keyDown = new KeyMapping("key.back", 83, "key.categories.movement"),
        keyRight = new KeyMapping("key.right", 68, "key.categories.movement"),
        keyJump = new KeyMapping("key.jump", 32, "key.categories.movement"),
        keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement"),
        keyAttack = new KeyMapping("key.attack", 0, "key.categories.gameplay"),
        keyUse = new KeyMapping("key.use", 1, "key.categories.gameplay"),
        keyPickItem = new KeyMapping("key.pickItem", 2, "key.categories.gameplay");
    public double sensitivity = 0.5;
    public boolean smoothCamera;
    public int fov = 70, renderDistance = 12;
}
