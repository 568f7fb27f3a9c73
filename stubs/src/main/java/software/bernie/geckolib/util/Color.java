// Stand-in for GeckoLib 4 (animation and rendering API): written from galroro's call sites.
package software.bernie.geckolib.util;

/** An ARGB colour. */
public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    public static Color ofARGB(int alpha, int red, int green, int blue) {
        return new Color((alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255);
    }

    public int getAlpha() { return argbInt >>> 24; }

    public int getRed() { return argbInt >> 16 & 255; }

    public int getGreen() { return argbInt >> 8 & 255; }

    public int getBlue() { return argbInt & 255; }
}
