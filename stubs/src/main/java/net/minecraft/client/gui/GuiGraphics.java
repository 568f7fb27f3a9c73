// Stand-in for Minecraft 1.21.1 (GUI): written from galroro's call sites.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Draws nothing; the texts, tooltips, textures and items asked for are kept so a caller can read what a frame showed. */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final float[] color = {1, 1, 1, 1};
    private final List<String> texts = new ArrayList<>(), tooltips = new ArrayList<>();
    private final List<ResourceLocation> blits = new ArrayList<>();
    private final List<ItemStack> items = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }

    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public PoseStack pose() { return pose; }

    public void setColor(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public float[] getColor() { return color.clone(); }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {}

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) { blits.add(texture); }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        blits.add(texture);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int textureWidth, int textureHeight) {
        blits.add(texture);
    }

    /** Returns the x after the text. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // Minecraft returns 0 for null text and adds 1 to the returned x when the shadow is drawn;
        // this stub records null too and returns x plus the plain width.
        texts.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) { tooltips.add(text.getString()); }

    public void renderItem(ItemStack stack, int x, int y) { items.add(stack.copy()); }

    public List<String> texts() { return texts; }

    public List<String> tooltips() { return tooltips; }

    public List<ResourceLocation> blits() { return blits; }

    public List<ItemStack> items() { return items; }
}
