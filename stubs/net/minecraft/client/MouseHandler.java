// Stand-in for the game's MouseHandler: the mouse position and left button, and clicks, drags and wheel scrolls sent to
// the open screen.
package net.minecraft.client;

import net.minecraft.client.input.MouseButtonEvent;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean leftPressed;
    private double x, y;
    private long lastPress;
    private int lastButton = -1;
    private Object lastScreen;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public boolean isLeftPressed() { return leftPressed; }

    public double x() { return x; }

    public double y() { return y; }

    /** A press of the same button on the same screen within 250 ms of the last one is a double click, as in the game. */
    public void press(double px, double py, int button, int modifiers) {
        hover(px, py);
        if (button == 0) leftPressed = true;
        long now = System.currentTimeMillis();
        boolean isDouble = button == lastButton && minecraft.gui.screen() == lastScreen && now - lastPress < 250;
        lastPress = now;
        lastButton = button;
        lastScreen = minecraft.gui.screen();
        if (minecraft.gui.screen() != null) minecraft.gui.screen().mouseClicked(new MouseButtonEvent(px, py, button, modifiers), isDouble);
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
