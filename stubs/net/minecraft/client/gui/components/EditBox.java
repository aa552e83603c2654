// Stand-in for the game's EditBox: a one-line text field with cursor, selection, max length, responder and hint.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean editable = true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = highlightPos = value.length();
        onValueChange();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursorPos = highlightPos = Math.min(cursorPos, maxLength);
            onValueChange();
        }
    }

    public void setEditable(boolean editable) { this.editable = editable; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setHint(Component hint) { this.hint = hint; }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() { return visible && isFocused() && editable; }

    /** Replaces the selection with the text, as far as the max length allows. */
    private void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (text.length() > room) text = text.substring(0, Math.max(0, room));
        value = value.substring(0, start) + text + value.substring(end);
        cursorPos = highlightPos = start + text.length();
        onValueChange();
    }

    @Override
    public boolean charTyped(char c) {
        if (!canConsumeInput() || c < 32 || c == 127 || c == '§') return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        boolean shift = (event.modifiers() & 1) != 0;
        int len = value.length();
        switch (event.key()) {
            case 259, 261 -> { // backspace, delete
                if (cursorPos == highlightPos) {
                    int other = event.key() == 259 ? cursorPos - 1 : cursorPos + 1;
                    if (other < 0 || other > len) return true;
                    highlightPos = other;
                }
                insertText("");
            }
            case 263 -> moveCursor(cursorPos - 1, shift); // left
            case 262 -> moveCursor(cursorPos + 1, shift); // right
            case 268 -> moveCursor(0, shift); // home
            case 269 -> moveCursor(len, shift); // end
            case 65 -> { // ctrl+A selects all
                if ((event.modifiers() & 2) == 0) return false;
                cursorPos = len;
                highlightPos = 0;
            }
            // The game's EditBox also handles copy, paste, cut and ctrl word moves and deletes
            // here, and this stub ignores them.
            default -> { return false; }
        }
        return true;
    }

    private void moveCursor(int pos, boolean select) {
        cursorPos = Math.clamp(pos, 0, value.length());
        if (!select) highlightPos = cursorPos;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDouble) {
        // Measures from the start of the value with no horizontal scroll, which the game adds.
        moveCursor(font.plainSubstrByWidth(value, (int) event.x() - getX() - 4).length(), false);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        graphics.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        int ty = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null) {
            graphics.text(font, hint, getX() + 4, ty, 0xFF808080, false);
        } else {
            // Shows only the text that fits from its start and draws no cursor or selection, while
            // the game scrolls to keep the cursor in view and draws both.
            graphics.text(font, Component.literal(font.plainSubstrByWidth(value, width - 8)), getX() + 4, ty, editable ? 0xFFE0E0E0 : 0xFF707070, true);
        }
    }
}
