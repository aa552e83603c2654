// Stand-in for the game's Screen: size, widgets laid out by init/rebuildWidgets, and input routed to the widget under
// the mouse or the focused one (Esc closes, Tab moves the focus).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen implements GuiEventListener, Renderable {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    /** Called by Gui#setScreen each time the screen is shown. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<GuiEventListener> children() { return children; }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (Renderable r : List.copyOf(renderables)) r.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        // Only the first child under the mouse gets the click, and true is returned even if it
        // declines; the game's ContainerEventHandler offers the click to each child in turn until
        // one accepts.
        for (GuiEventListener child : List.copyOf(children)) {
            if (!child.isMouseOver(event.x(), event.y())) continue;
            if (child.mouseClicked(event, isDouble)) {
                setFocused(child);
                if (event.button() == 0) dragging = true;
            }
            return true;
        }
        setFocused(null);
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(event);
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY)) return child.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Esc always closes in this stub; the game first asks shouldCloseOnEsc, so a screen can
        // refuse.
        if (event.key() == 256) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) return true;
        // Tab only cycles the active, visible AbstractWidgets in list order (Shift reverses); the
        // game's focus navigation walks through nested containers.
        if (event.key() == 258) {
            List<GuiEventListener> focusable = children.stream()
                    .filter(c -> c instanceof AbstractWidget w && w.active && w.visible).toList();
            if (focusable.isEmpty()) return false;
            int step = (event.modifiers() & 1) != 0 ? -1 : 1;
            int i = focusable.indexOf(focused);
            setFocused(focusable.get(Math.floorMod(i < 0 ? Math.min(step, 0) : i + step, focusable.size())));
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char c) {
        return focused != null && focused.charTyped(c);
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void removed() {}

    public boolean isPauseScreen() { return true; }
}
