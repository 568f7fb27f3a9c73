// Stand-in for Minecraft 1.21.1 (client window): written from galroro's call sites.
package com.mojang.blaze3d.platform;

/** The game window: a framebuffer size and a GUI scale (no real window is opened). */
public class Window {
    private int width, height;
    private double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setGuiScale(double guiScale) { this.guiScale = guiScale; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
