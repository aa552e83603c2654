// Stand-in for the game's MouseButtonEvent: position, button (0 left, 1 right, 2 middle) and GLFW modifier bits.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }

    public boolean hasControlDown() { return (modifiers & 2) != 0; }

    public boolean hasAltDown() { return (modifiers & 4) != 0; }
}
