// Stand-in for the game's MultiLineEditBox: a multi-line text area; its private `textField` holds the text and cursor.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private final boolean showBackground;
    private final MultilineTextField textField = new MultilineTextField();

    private MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message, boolean showBackground) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
        this.showBackground = showBackground;
    }

    public static Builder builder() { return new Builder(); }

    public String getValue() { return textField.value(); }

    public void setValue(String value) { textField.setValue(value); }

    public void setCharacterLimit(int limit) { textField.setCharacterLimit(limit); }

    public void setLineLimit(int limit) { textField.setLineLimit(limit); }

    @Override
    public boolean charTyped(char c) {
        if (!visible || !isFocused() || c < 32 || c == 127 || c == '§') return false;
        textField.insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) return false;
        textField.setSelecting((event.modifiers() & 1) != 0);
        try {
            switch (event.key()) {
                case 257, 335 -> textField.insertText("\n"); // enter
                case 259 -> textField.deleteText(-1); // backspace
                case 261 -> textField.deleteText(1); // delete
                case 263 -> textField.seekCursor(Whence.RELATIVE, -1); // left
                case 262 -> textField.seekCursor(Whence.RELATIVE, 1); // right
                case 268 -> textField.seekCursor(Whence.ABSOLUTE, 0); // home
                case 269 -> textField.seekCursor(Whence.END, 0); // end
                case 65 -> { // ctrl+A selects all
                    if ((event.modifiers() & 2) == 0) return false;
                    textField.selectAll();
                }
                // Up and down arrows, copy, paste, cut and word moves go unhandled here, while the
                // game's text field handles them.
                default -> { return false; }
            }
            return true;
        } finally {
            textField.setSelecting(false);
        }
    }

    /** Puts the cursor where the click lands, counting whole lines of lineHeight. */
    @Override
    public void onClick(MouseButtonEvent event, boolean isDouble) {
        // Rows are counted by '\n' lines, not by the wrapped lines drawn, while the game maps a
        // click through its wrapped display lines and scroll offset.
        String[] lines = textField.value().split("\n", -1);
        int row = Math.clamp(((int) event.y() - getY() - 4) / font.lineHeight, 0, lines.length - 1);
        int pos = 0;
        for (int i = 0; i < row; i++) pos += lines[i].length() + 1;
        textField.seekCursor(Whence.ABSOLUTE, pos + font.plainSubstrByWidth(lines[row], (int) event.x() - getX() - 4).length());
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (showBackground) {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
            graphics.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        }
        if (textField.value().isEmpty()) {
            graphics.text(font, placeholder, getX() + 4, getY() + 4, 0xFF808080, false);
            return;
        }
        // Draws all wrapped lines from the top with no scrolling, cursor or selection, all of
        // which the game's scrolling text area has.
        graphics.textWithWordWrap(font, Component.literal(textField.value()), getX() + 4, getY() + 4, width - 8, 0xFFE0E0E0);
    }

    public static class Builder {
        private int x, y;
        private Component placeholder = Component.empty();
        private boolean showBackground = true;

        public Builder setX(int x) { this.x = x; return this; }

        public Builder setY(int y) { this.y = y; return this; }

        public Builder setPlaceholder(Component placeholder) { this.placeholder = placeholder; return this; }

        public Builder setShowBackground(boolean show) { this.showBackground = show; return this; }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, x, y, width, height, placeholder, message, showBackground);
        }
    }
}
