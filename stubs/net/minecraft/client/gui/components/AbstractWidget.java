// Stand-in for the game's AbstractWidget: bounds, message, active/visible/focus, and left clicks inside the bounds.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    public boolean active = true;
    public boolean visible = true;
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        extractWidgetRenderState(graphics, mouseX, mouseY, delta);
        // Shows the tooltip only on hover, while the game also shows it for a widget focused by
        // keyboard.
        if (tooltip != null && isMouseOver(mouseX, mouseY)) {
            graphics.setComponentTooltipForNextFrame(net.minecraft.client.Minecraft.getInstance().font, java.util.List.of(tooltip.message), mouseX, mouseY);
        }
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);

    protected void updateWidgetNarration(NarrationElementOutput output) {}

    protected void defaultButtonNarrationText(NarrationElementOutput output) {}

    /** Called for a left click inside the bounds of an active, visible widget. */
    public void onClick(MouseButtonEvent event, boolean isDouble) {}

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        if (!active || !visible || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        // The game plays the button click sound before onClick, but this stub plays none.
        onClick(event, isDouble);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) { return event.button() == 0; }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) { return event.button() == 0; }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean isFocused() { return focused; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
}
