// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.util;

/** Math helpers. */
public final class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

    private Mth() {}

    /**
     * Uses Math.sin and Math.cos directly; vanilla Mth reads a precomputed 65536-entry sine table,
     * so results can differ slightly from the game's.
     */
    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(double v) { return (int) Math.floor(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static float positiveModulo(float v, float m) { return (v % m + m) % m; }
    public static int positiveModulo(int v, int m) { return Math.floorMod(v, m); }
    public static double positiveModulo(double v, double m) { return (v % m + m) % m; }

    /** The angle in degrees wrapped into [-180, 180). */
    public static float wrapDegrees(float deg) { float w = deg % 360.0F; if (w >= 180.0F) w -= 360.0F; if (w < -180.0F) w += 360.0F; return w; }
    public static double wrapDegrees(double deg) { double w = deg % 360.0; if (w >= 180.0) w -= 360.0; if (w < -180.0) w += 360.0; return w; }

    public static float degreesDifference(float from, float to) { return wrapDegrees(to - from); }

    public static float rotLerp(float t, float from, float to) { return from + t * wrapDegrees(to - from); }

    /** Moves value toward target by at most step. */
    public static float approach(float value, float target, float step) {
        step = Math.abs(step);
        return value < target ? clamp(value + step, value, target) : clamp(value - step, target, value);
    }

    /** Moves an angle toward a target angle by at most step degrees, the short way round. */
    public static float approachDegrees(float value, float target, float step) {
        return approach(value, value + degreesDifference(value, target), step);
    }
}
