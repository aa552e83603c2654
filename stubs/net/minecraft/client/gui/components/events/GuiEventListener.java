// Stand-in for the game's GuiEventListener: the input a screen routes to its children (all default to "not handled").
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean isDouble) { return false; }

    default boolean mouseReleased(MouseButtonEvent event) { return false; }

    default boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) { return false; }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    default boolean keyPressed(KeyEvent event) { return false; }

    default boolean charTyped(char c) { return false; }

    default boolean isMouseOver(double mouseX, double mouseY) { return false; }

    /**
     * No-op here; the game's interface leaves setFocused and isFocused abstract.
     */
    default void setFocused(boolean focused) {}

    default boolean isFocused() { return false; }
}
