// Stand-in for the game's GuiGraphicsExtractor: records the text, boxes, items and images drawn (after the pose
// transform, clipped by the scissor) so the launcher can print what a screen, the HUD or a toast shows.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** kind: text, fill, outline, item, image or tooltip; text holds the shown string (formatting codes removed). */
    public record Drawn(String kind, int x, int y, int w, int h, String text, int color) {}

    public final List<Drawn> drawn = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public Matrix3x2fStack pose() { return pose; }

    private void add(String kind, int x, int y, int w, int h, String text, int color) {
        Vector2f a = pose.transformPosition(new Vector2f(x, y));
        Vector2f b = pose.transformPosition(new Vector2f(x + w, y + h));
        int x0 = Math.round(Math.min(a.x, b.x)), y0 = Math.round(Math.min(a.y, b.y));
        int[] s = scissors.peek();
        // An entry wholly outside the scissor is dropped, and a partly visible one is kept whole,
        // whereas the game clips drawing to the scissor rectangle.
        if (s != null && (x0 >= s[2] || y0 >= s[3] || Math.max(a.x, b.x) <= s[0] || Math.max(a.y, b.y) <= s[1])) return;
        drawn.add(new Drawn(kind, x0, y0, Math.round(Math.abs(b.x - a.x)), Math.round(Math.abs(b.y - a.y)), text, color));
    }

    private void addText(Font font, String s, int x, int y, int color) {
        if (!s.isEmpty()) add("text", x, y, font.width(s), font.lineHeight, s.replaceAll("§.", ""), color);
    }

    public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }

    /**
     * The shadow flag is ignored here, while the game draws a drop shadow when it is true.
     */
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        addText(font, text.getString(), x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        addText(font, text.text(), x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        addText(font, text.getString(), x - font.width(text) / 2, y, color);
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        add("fill", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), "", color);
    }

    public void outline(int x, int y, int width, int height, int color) { add("outline", x, y, width, height, "", color); }

    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) add("item", x, y, 16, 16, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), 0);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
        String count = countText != null ? countText : stack.getCount() > 1 ? String.valueOf(stack.getCount()) : "";
        // Only the count text is recorded, while the game also draws the durability bar and
        // cooldown overlay.
        addText(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int texWidth, int texHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, texWidth, texHeight, 0xFFFFFFFF);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int texWidth, int texHeight, int color) {
        add("image", x, y, width, height, texture.toString(), color);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        // Records the tooltip in place at once, while the game holds it and draws it after the
        // rest of the frame.
        add("tooltip", x, y, 0, 0, String.join(" | ", lines.stream().map(c -> c.getString().replaceAll("§.", "")).toList()), 0);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(new Vector2f(x1, y1));
        Vector2f b = pose.transformPosition(new Vector2f(x2, y2));
        int[] r = {Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)), Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
        int[] s = scissors.peek();
        if (s != null) r = new int[] {Math.max(r[0], s[0]), Math.max(r[1], s[1]), Math.min(r[2], s[2]), Math.min(r[3], s[3])};
        scissors.push(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }
}
