// Stand-in for the game's MouseHandler: the mouse position and left button, and clicks, drags and wheel scrolls sent to
// the open screen.
package net.minecraft.client;

import net.minecraft.client.input.MouseButtonEvent;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean leftPressed;
    private double x, y;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public boolean isLeftPressed() { return leftPressed; }

    public double x() { return x; }

    public double y() { return y; }

    public void press(double px, double py, int button, int modifiers) {
        hover(px, py);
        if (button == 0) leftPressed = true;
        if (minecraft.gui.screen() != null) minecraft.gui.screen().mouseClicked(new MouseButtonEvent(px, py, button, modifiers), false);
    }

    public void release(double px, double py, int button, int modifiers) {
        hover(px, py);
        if (button == 0) leftPressed = false;
        if (minecraft.gui.screen() != null) minecraft.gui.screen().mouseReleased(new MouseButtonEvent(px, py, button, modifiers));
    }

    public void hover(double px, double py) {
        x = px;
        y = py;
    }

    /** Moves a held button to the position. */
    public void drag(double px, double py, int button, int modifiers) {
        double dx = px - x, dy = py - y;
        hover(px, py);
        if (minecraft.gui.screen() != null) minecraft.gui.screen().mouseDragged(new MouseButtonEvent(px, py, button, modifiers), dx, dy);
    }

    public void scroll(double px, double py, double amount) {
        hover(px, py);
        if (minecraft.gui.screen() != null) minecraft.gui.screen().mouseScrolled(px, py, 0, amount);
    }
}
