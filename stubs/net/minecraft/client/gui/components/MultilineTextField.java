// Stand-in for the game's MultilineTextField: the text, cursor and selection anchor behind a MultiLineEditBox.
package net.minecraft.client.gui.components;

public class MultilineTextField {
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = Integer.MAX_VALUE;
    private int lineLimit = Integer.MAX_VALUE;

    public String value() { return value; }

    public int cursor() { return cursor; }

    public void setCharacterLimit(int limit) { characterLimit = limit; }

    public void setLineLimit(int limit) { lineLimit = limit; }

    public void setSelecting(boolean selecting) { this.selecting = selecting; }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = selectCursor = value.length();
    }

    public void seekCursor(Whence whence, int position) {
        int pos = switch (whence) {
            case ABSOLUTE -> position;
            case RELATIVE -> cursor + position;
            case END -> value.length() + position;
        };
        cursor = Math.clamp(pos, 0, value.length());
        if (!selecting) selectCursor = cursor;
    }

    public void selectAll() {
        selectCursor = 0;
        cursor = value.length();
    }

    /** Replaces the selection with the text, within the character and line limits. */
    public void insertText(String text) {
        // No character filtering happens here; the game first strips characters not allowed in
        // text, keeping line breaks.
        int start = Math.min(cursor, selectCursor), end = Math.max(cursor, selectCursor);
        text = text.substring(0, Math.max(0, Math.min(text.length(), characterLimit - value.length() + (end - start))));
        String updated = value.substring(0, start) + text + value.substring(end);
        if (updated.split("\n", -1).length > lineLimit) return;
        value = updated;
        cursor = selectCursor = start + text.length();
    }

    public void deleteText(int offset) {
        if (cursor == selectCursor) selectCursor = Math.clamp(cursor + offset, 0, value.length());
        insertText("");
    }
}
