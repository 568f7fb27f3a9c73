// Stand-in for EMI (plugin API): written from galroro's call sites.
package dev.emi.emi.api.widget;

/** A screen rectangle. */
public record Bounds(int x, int y, int width, int height) {
    public boolean contains(int px, int py) { return px >= x && py >= y && px < x + width && py < y + height; }
}
