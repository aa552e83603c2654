/*
 * A generic select box. The closed control shows the current option's label and an arrow, drawn by
 * extractWidgetRenderState. The open list is drawn separately by renderPopup, which the owning
 * screen has to call itself because nothing in the widget calls it. mouseClicked opens and closes
 * the list and turns a click on a row into an option index, then stores that value and calls
 * onSelect. mouseScrolled moves the visible window one row at a time. Hit-testing, scrolling and
 * drawing all use getPopupY and getPopupHeight, so they agree on where the popup sits. The
 * selection is kept as a value, not an index, and matched against options with Objects.equals.
 */
package dev.albera.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * Reusable custom dropdown/select box widget for Albera GUIs.
 *
 * <p>When closed, it draws as a clickable button showing the current selected option label.
 * When clicked, it expands to show a scrollable list of options.
 */
public class DropdownWidget<T> extends AbstractWidget {
    private final Font font;

    /**
     * One selectable entry. The shorter constructors set any missing description or badge to null
     * and any missing icon to ItemStack.EMPTY. The String forms wrap their text with
     * Component.literal, and a null description stays null.
     */
    public record Option<T>(
            T value,
            Component label,
            Component description,
            net.minecraft.world.item.ItemStack icon,
            String badge) {
        public Option(T value, Component label) {
            this(value, label, null, net.minecraft.world.item.ItemStack.EMPTY, null);
        }

        public Option(T value, Component label, Component description) {
            this(value, label, description, net.minecraft.world.item.ItemStack.EMPTY, null);
        }

        public Option(T value, Component label, net.minecraft.world.item.ItemStack icon) {
            this(value, label, null, icon, null);
        }

        public Option(T value, Component label, String badge) {
            this(value, label, null, net.minecraft.world.item.ItemStack.EMPTY, badge);
        }

        public Option(T value, String label) {
            this(value, Component.literal(label), null, net.minecraft.world.item.ItemStack.EMPTY, null);
        }

        public Option(T value, String label, String description) {
            this(
                    value,
                    Component.literal(label),
                    description != null ? Component.literal(description) : null,
                    net.minecraft.world.item.ItemStack.EMPTY,
                    null);
        }

        public Option(T value, String label, String description, net.minecraft.world.item.ItemStack icon) {
            this(
                    value,
                    Component.literal(label),
                    description != null ? Component.literal(description) : null,
                    icon,
                    null);
        }
    }

    private final List<Option<T>> options = new ArrayList<>();
    /**
     * May match no option at all, in which case getSelectedOption falls back to the first option
     * for display.
     */
    private T selectedValue;
    private final Consumer<T> onSelect;
    private boolean open = false;
    /**
     * Index of the first option shown in the popup. It is reset to 0 on opening and by setOptions,
     * and mouseScrolled keeps it between 0 and options.size() minus maxVisibleItems.
     */
    private int scrollOffset = 0;
    private int maxVisibleItems = 6;
    /**
     * Fixed row height in pixels, shared by popup height, click-to-index mapping, row layout and
     * the scrollbar.
     */
    private final int itemHeight = 18;

    /**
     * When set, the popup sits above the control instead of below it, and the arrow glyphs are
     * swapped.
     */
    private boolean openUpward = false;

    public DropdownWidget(
            int x, int y, int width, int height, Component title, Font font, T initialValue, Consumer<T> onSelect) {
        super(x, y, width, height, title);
        // A null font falls back to the client's default font.
        this.font = font != null ? font : net.minecraft.client.Minecraft.getInstance().font;
        this.selectedValue = initialValue;
        this.onSelect = onSelect;
    }

    /**
     * Uses an empty title, so with no options the closed control shows empty text. The given
     * list's entries are copied into the widget's own list, and a null list leaves it empty.
     */
    public DropdownWidget(
            int x, int y, int width, int height, List<Option<T>> options, T initialValue, Consumer<T> onSelect) {
        super(x, y, width, height, Component.empty());
        this.font = net.minecraft.client.Minecraft.getInstance().font;
        if (options != null) {
            this.options.addAll(options);
        }
        this.selectedValue = initialValue;
        this.onSelect = onSelect;
    }

    public void addOption(T value, Component label) {
        options.add(new Option<>(value, label));
    }

    public void addOption(T value, Component label, Component description) {
        options.add(new Option<>(value, label, description));
    }

    public void addOption(T value, Component label, net.minecraft.world.item.ItemStack icon) {
        options.add(new Option<>(value, label, icon));
    }

    public void addOption(T value, Component label, String badge) {
        options.add(new Option<>(value, label, badge));
    }

    public void addOption(Option<T> option) {
        options.add(option);
    }

    /**
     * Scroll is reset so an old offset cannot point past a shorter list. selectedValue is kept and
     * may no longer match any new option.
     */
    public void setOptions(List<Option<T>> newOptions) {
        this.options.clear();
        this.options.addAll(newOptions);
        this.scrollOffset = 0;
    }

    public void setSelectedValue(T value) {
        this.selectedValue = value;
    }

    public T getSelectedValue() {
        return selectedValue;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Opening through here also rewinds the list to the top, the same as a click does.
     */
    public void setOpen(boolean open) {
        this.open = open;
        if (open) {
            this.scrollOffset = 0;
        }
    }

    /**
     * Sets how many rows the popup shows at once; longer lists get a scrollbar and respond to the
     * wheel.
     */
    public void setMaxVisibleItems(int maxVisibleItems) {
        this.maxVisibleItems = maxVisibleItems;
    }

    public void setOpenUpward(boolean openUpward) {
        this.openUpward = openUpward;
    }

    /**
     * Linear scan that returns the first option whose value equals selectedValue. With no match it
     * returns the first option, and it returns null only when the list is empty.
     */
    public Option<T> getSelectedOption() {
        for (Option<T> opt : options) {
            if (Objects.equals(opt.value(), selectedValue)) {
                return opt;
            }
        }
        return options.isEmpty() ? null : options.getFirst();
    }

    /**
     * The extra 4 px is 2 px of padding above and below the rows. For example, 10 options with 6
     * visible gives 6 * 18 + 4 = 112.
     */
    public int getPopupHeight() {
        int visible = Math.min(options.size(), maxVisibleItems);
        return visible * itemHeight + 4;
    }

    public int getPopupY() {
        // Leaves a 2 px gap from the control. For a control at y=50 with height 20, the popup
        // starts at 72 when opening downward, or at 50 - 112 - 2 = -64 when opening upward with a
        // 112 px popup.
        return openUpward ? (getY() - getPopupHeight() - 2) : (getY() + getHeight() + 2);
    }

    public boolean isMouseOverPopup(double mouseX, double mouseY) {
        if (!open || options.isEmpty()) return false;
        int py = getPopupY();
        int ph = getPopupHeight();
        return mouseX >= getX() && mouseX <= getX() + getWidth() && mouseY >= py && mouseY <= py + ph;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Widens the hit area to the popup while open, so clicks and scrolls over the list reach
        // this widget even outside its own box.
        if (!this.visible) return false;
        if (super.isMouseOver(mouseX, mouseY)) return true;
        return open && isMouseOverPopup(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean isDouble) {
        if (!this.active || !this.visible) return false;
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        if (open) {
            if (isMouseOverPopup(mouseX, mouseY)) {
                if (button == 0) {
                    int py = getPopupY();
                    // relY is measured from the top of the first row, just below the 2 px padding.
                    // For example, with the popup at 72 and the mouse at 110, relY is 36 and 36 /
                    // 18 = 2; with scrollOffset 3 that selects index 5.
                    int relY = (int) mouseY - (py + 2);
                    int clickedIndex = scrollOffset + (relY / itemHeight);
                    // A click in the bottom padding can land past the last visible row; it selects
                    // nothing but is still consumed below.
                    if (clickedIndex >= 0 && clickedIndex < Math.min(options.size(), scrollOffset + maxVisibleItems)) {
                        Option<T> opt = options.get(clickedIndex);
                        this.selectedValue = opt.value();
                        this.open = false;
                        if (onSelect != null) {
                            onSelect.accept(opt.value());
                        }
                        return true;
                    }
                }
                // Non-left clicks inside the popup are consumed without changing anything.
                return true;
            } else {
                // While open, a click on the control itself is always consumed, and only a left
                // click closes the list.
                if (super.isMouseOver(mouseX, mouseY)) {
                    if (button == 0) {
                        this.open = false;
                    }
                    return true;
                }
                // A click anywhere else closes the list and returns false, so the click can still
                // reach whatever lies under it.
                this.open = false;
                return false;
            }
        } else {
            // Only a left click opens the list.
            if (super.isMouseOver(mouseX, mouseY) && button == 0) {
                this.open = true;
                this.scrollOffset = 0;
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (open && isMouseOverPopup(mouseX, mouseY)) {
            // For example, 10 options with 6 visible gives a maximum offset of 4. Positive scrollY
            // moves toward the first option, negative toward the last.
            int maxOffset = Math.max(0, options.size() - maxVisibleItems);
            if (maxOffset > 0) {
                if (scrollY > 0) {
                    scrollOffset = Math.max(0, scrollOffset - 1);
                } else if (scrollY < 0) {
                    scrollOffset = Math.min(maxOffset, scrollOffset + 1);
                }
            }
            // The scroll is consumed over the popup even when the list is too short to move.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        // Uses the control's own box only, so the control is not highlighted while the cursor is
        // over the popup.
        boolean hovered = super.isMouseOver(mouseX, mouseY);
        int bgColor = hovered ? 0xFF242C3C : 0xFF181E29;
        int borderColor = open ? 0xFF10B981 : (hovered ? 0xFF52D18A : 0xFF353E50);

        graphics.fill(x, y, x + w, y + h, bgColor);
        graphics.outline(x, y, w, h, borderColor);

        Option<T> current = getSelectedOption();
        // The title is shown only when there are no options, since getSelectedOption returns null
        // only then.
        String display = current != null ? current.label().getString() : getMessage().getString();

        int textX = x + 6;
        // The 16 px item icon plus a 2 px gap pushes the text 18 px to the right.
        if (current != null && current.icon() != null && !current.icon().isEmpty()) {
            graphics.item(current.icon(), textX, y + (h - 16) / 2);
            textX += 18;
        }

        // Keeps 16 px on the right free for the arrow. Truncated text is cut 6 px shorter than
        // that limit to leave room for the ellipsis.
        int maxTextWidth = w - (textX - x) - 16;
        if (this.font.width(display) > maxTextWidth) {
            display = this.font.plainSubstrByWidth(display, maxTextWidth - 6) + "…";
        }

        int textColor = active ? 0xFFEEEEEE : 0xFF777777;
        // (h - 9) / 2 centres a 9 px text line vertically, and the +1 nudges it down.
        graphics.text(font, Component.literal(display), textX, y + (h - 9) / 2 + 1, textColor, false);

        // When closed, the arrow points toward where the popup will open; when open, it points the
        // other way.
        String arrow = open ? (openUpward ? "▼" : "▲") : (openUpward ? "▲" : "▼");
        int arrowColor = open ? 0xFF10B981 : (hovered ? 0xFFFFFFFF : 0xFF8B9CB0);
        graphics.text(font, Component.literal(arrow), x + w - 12, y + (h - 9) / 2 + 1, arrowColor, false);
    }

    public void renderPopup(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!open || options.isEmpty()) return;

        int x = getX();
        int py = getPopupY();
        int w = getWidth();
        int ph = getPopupHeight();

        graphics.fill(x, py, x + w, py + ph, 0xF811151E);
        graphics.outline(x, py, w, ph, 0xFF3E4A62);

        int visibleCount = Math.min(options.size(), maxVisibleItems);
        int maxOffset = Math.max(0, options.size() - maxVisibleItems);

        // Each pass draws one row, whose index in options is scrollOffset plus the row number.
        for (int i = 0; i < visibleCount; i++) {
            int optIdx = scrollOffset + i;
            if (optIdx >= options.size()) break;

            Option<T> opt = options.get(optIdx);
            int itemY = py + 2 + i * itemHeight;

            boolean isOptHovered =
                    mouseX >= x + 2 && mouseX <= x + w - 2 && mouseY >= itemY && mouseY <= itemY + itemHeight;
            // The hover highlight takes priority over the selected-row background.
            boolean isSelected = Objects.equals(opt.value(), selectedValue);

            if (isOptHovered) {
                graphics.fill(x + 2, itemY, x + w - 2, itemY + itemHeight, 0xFF28354A);
            } else if (isSelected) {
                graphics.fill(x + 2, itemY, x + w - 2, itemY + itemHeight, 0xFF1E2838);
            }

            int itemTextX = x + 6;
            if (opt.icon() != null && !opt.icon().isEmpty()) {
                graphics.item(opt.icon(), itemTextX, itemY + 1);
                itemTextX += 18;
            }

            String optLabel = opt.label().getString();
            // The selected row keeps 18 px free on the right for the check mark; other rows keep 6
            // px.
            int maxOptW = w - (itemTextX - x) - (isSelected ? 18 : 6);
            if (font.width(optLabel) > maxOptW) {
                optLabel = font.plainSubstrByWidth(optLabel, maxOptW - 6) + "…";
            }

            int itemColor = isSelected ? 0xFF10B981 : (isOptHovered ? 0xFFFFFFFF : 0xFFCCD6E0);
            graphics.text(font, Component.literal(optLabel), itemTextX, itemY + 5, itemColor, false);

            if (isSelected) {
                graphics.text(
                        font,
                        Component.literal("✔").withStyle(ChatFormatting.GREEN),
                        x + w - 14,
                        itemY + 5,
                        0xFF10B981,
                        true);
            }
        }

        // A scrollbar is drawn only when there are more options than visible rows.
        if (maxOffset > 0) {
            int trackH = ph - 6;
            // The thumb size is proportional to the visible fraction, with a minimum of 8 px. For
            // example, with a 112 px popup the track is 106; with 10 options and 6 visible the
            // thumb is 106 * 6 / 10 = 63. At offset 2 of 4 its top is py + 3 + 2 * 43 / 4 = py +
            // 24.
            int thumbH = Math.max(8, trackH * visibleCount / options.size());
            int thumbY = py + 3 + scrollOffset * (trackH - thumbH) / maxOffset;
            graphics.fill(x + w - 4, py + 3, x + w - 2, py + 3 + trackH, 0xFF222B3A);
            graphics.fill(x + w - 4, thumbY, x + w - 2, thumbY + thumbH, 0xFF52D18A);
        }
    }

    @Override
    protected void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput narrationElementOutput) {
        // Narration reads the widget's message the same way a button would.
        this.defaultButtonNarrationText(narrationElementOutput);
    }
}
