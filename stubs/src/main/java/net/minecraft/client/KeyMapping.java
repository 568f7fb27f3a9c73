// Stand-in for Minecraft 1.21.1 (client input): written from galroro's call sites.
package net.minecraft.client;

/** A key binding: whether it is held, and presses not yet consumed. */
public class KeyMapping {
    private final String name, category;
    private final int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public int getKey() { return key; }

    public boolean isDown() { return down; }

    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
